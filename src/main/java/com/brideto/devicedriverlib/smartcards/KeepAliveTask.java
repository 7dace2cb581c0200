package com.brideto.devicedriverlib.smartcards;

import java.util.TimerTask;

import app.log.AppLogger;

// periodic task that runs while the Feitian reader is connected
public final class KeepAliveTask extends TimerTask {

    public final SmartcardReaderDriver_BluetoothFeitian driver;

    public KeepAliveTask(SmartcardReaderDriver_BluetoothFeitian driver) {
        this.driver = driver;
    }

    @Override
    public final void run() {
        AppLogger.debugSpeedy("SmartcardReaderDriver_BluetoothFeitian: ping reader to keep it alive...");

        // stop the timer once the reader is gone or in error state
        if (driver.feitianReader == null || driver.deviceStatus.isError()) {
            SmartcardReaderDriver_BluetoothFeitian.getWakeUpTimer(driver).cancel();
        }
    }
}
