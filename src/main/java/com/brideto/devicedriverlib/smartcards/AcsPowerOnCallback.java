/*
 * Handles the power-on and notification-setup callbacks of an ACS Bluetooth reader for a
 * SmartcardReaderDriver_BluetoothAcs instance. When notifications are enabled, the reader gets a
 * master key chosen by its class. When an ATR arrives, the driver stores it, sets its card flags,
 * marks the reader as connected and wakes the thread waiting on its sync lock.
 */
package com.brideto.devicedriverlib.smartcards;

import android.bluetooth.BluetoothGatt;

import ble.smartcard.ApduSession;
import ble.smartcard.GattCardReader;
import app.log.AppLogger;
import app.files2.Message2;
import app.files2.Utility;

public final class AcsPowerOnCallback {
    public final SmartcardReaderDriver_BluetoothAcs reader;

    public AcsPowerOnCallback(SmartcardReaderDriver_BluetoothAcs reader) {
        this.reader = reader;
    }

    /**
     * An ATR counts only if it is present and the code is GATT_SUCCESS. The card is then marked
     * inserted and powered and not in power saving.
     */
    public void onAtrAvailable(int errorCode, byte[] atr) {
        if (atr != null && errorCode == BluetoothGatt.GATT_SUCCESS) {
            reader.deviceStatus = Message2.newInfo();
            SmartcardReaderDriver_BluetoothAcs.setAtrResponse(reader, atr);
            SmartcardReaderDriver_BluetoothAcs.setCardInserted(reader, true);
            SmartcardReaderDriver_BluetoothAcs.setCardPowered(reader, true);
            SmartcardReaderDriver_BluetoothAcs.setCardInPowerSavingMode(reader, false);
            AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onAtrAvailable: successfully powered-on the card and received ATR = ".concat(Utility.bytesToHex(atr)));
            // The connected flag is set and notify() is called under the driver's sync lock, so a
            // thread waiting there sees the reader connected when it wakes.
            synchronized (SmartcardReaderDriver_BluetoothAcs.getSyncLock(reader)) {
                reader.deviceStatus = Message2.newInfo();
                SmartcardReaderDriver_BluetoothAcs.setReaderConnected(reader);
                AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onAtrAvailable: notify...");

                SmartcardReaderDriver_BluetoothAcs.getSyncLock(reader).notify();
            }
        } else {
            // On failure the error is only logged: no status is set and no thread waiting on the
            // lock is woken here.
            AppLogger.wtfTagged("Speedy",
                    "SmartcardReaderDriver_BluetoothAcs.onAtrAvailable: error receiving ATR. errorCode=" + errorCode);
        }
    }

    public void onEnableNotificationComplete(int result) {
        if (result == BluetoothGatt.GATT_SUCCESS) {
            // The key depends on the reader object's class: GattCardReader gets the ACR1255 key
            // and ApduSession gets the ACR3901 key. A reader of neither class gets no key.
            if (SmartcardReaderDriver_BluetoothAcs.getAcsReader(reader) instanceof GattCardReader) {
                AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onEnableNotificationComplete: success. Call authenticate (ACR1255)...");
                SmartcardReaderDriver_BluetoothAcs.getAcsReader(reader).setMasterKey(SmartcardReaderDriver_BluetoothAcs.getAcr1255AuthenticationKey());
            } else if (SmartcardReaderDriver_BluetoothAcs.getAcsReader(reader) instanceof ApduSession) {
                AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onEnableNotificationComplete: success. Call authenticate (ACR3901)...");
                SmartcardReaderDriver_BluetoothAcs.getAcsReader(reader).setMasterKey(SmartcardReaderDriver_BluetoothAcs.getAcr3901AuthenticationKey());
            }
        } else {
            AppLogger.wtfTagged("Speedy",
                    "SmartcardReaderDriver_BluetoothAcs.onEnableNotificationComplete: error. result="
                            + result);
        }
    }
}
