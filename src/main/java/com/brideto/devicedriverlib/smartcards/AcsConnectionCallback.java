package com.brideto.devicedriverlib.smartcards;

/**
 * Ties the Bluetooth GATT callback of an ACS reader to the driver whose connection it reports.
 */
public final class AcsConnectionCallback {
    public final SmartcardReaderDriver_BluetoothAcs driver;

    public AcsConnectionCallback(SmartcardReaderDriver_BluetoothAcs driver) {
        this.driver = driver;
    }
}
