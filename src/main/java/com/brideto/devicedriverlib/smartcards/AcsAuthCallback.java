/*
 * Turns callbacks from an ACS Bluetooth reader into state on the
 * SmartcardReaderDriver_BluetoothAcs instance it holds. A successful authentication asks the
 * reader for its status, and the status callbacks then update that instance's inserted, powered
 * and power-saving flags. When an APDU response arrives, it is stored with a status, then the
 * received flag is set, and any thread waiting on the driver's sync lock is woken.
 */
package com.brideto.devicedriverlib.smartcards;

import android.bluetooth.BluetoothGatt;
import com.pepperm.cashbox.demo.R;

import app.log.AppLogger;
import app.files2.Message2;

public final class AcsAuthCallback {
    /**
     * This is the driver whose fields every callback updates through its static accessors.
     */
    public final SmartcardReaderDriver_BluetoothAcs reader;

    public AcsAuthCallback(SmartcardReaderDriver_BluetoothAcs reader) {
        this.reader = reader;
    }

    /**
     * Only GATT_SUCCESS moves on to a status request. Any other code is just logged, so nothing
     * further happens after a failed authentication.
     */
    public void onAuthenticationComplete(int errorCode) {
        if (errorCode == BluetoothGatt.GATT_SUCCESS) {
            AppLogger.warnTagged("Speedy",
                    "SmartcardReaderDriver_BluetoothAcs.onAuthenticationComplete: successfully connected. Now powerOnCard...");
            SmartcardReaderDriver_BluetoothAcs.getAcsReader(reader).requestStatus();
        } else {
            AppLogger.wtfTagged("Speedy",
                    "SmartcardReaderDriver_BluetoothAcs.onAuthenticationComplete: error. errorCode="
                            + errorCode);
        }
    }

    /**
     * The flags are updated one by one. When a card is absent all three are cleared, while the
     * powered status sets powered and clears power saving but leaves the inserted flag alone.
     */
    public void onCardStatusChange(int status) {
        switch (status) {
            case 2: // CARD_STATUS_PRESENT
                SmartcardReaderDriver_BluetoothAcs.setCardInserted(reader, true);
                AppLogger.warnTagged("Speedy",
                        "SmartcardReaderDriver_BluetoothAcs.onCardStatusChange: CARD_STATUS_PRESENT");
                break;

            case 1: // CARD_STATUS_ABSENT
                SmartcardReaderDriver_BluetoothAcs.setCardInserted(reader, false);
                SmartcardReaderDriver_BluetoothAcs.setCardPowered(reader, false);
                SmartcardReaderDriver_BluetoothAcs.setCardInPowerSavingMode(reader,false);
                AppLogger.warnTagged("Speedy",
                        "SmartcardReaderDriver_BluetoothAcs.onCardStatusChange: CARD_STATUS_ABSENT");
                break;

            case 3: // CARD_STATUS_POWERED
                SmartcardReaderDriver_BluetoothAcs.setCardPowered(reader, true);
                SmartcardReaderDriver_BluetoothAcs.setCardInPowerSavingMode(reader,false);
                AppLogger.warnTagged("Speedy",
                        "SmartcardReaderDriver_BluetoothAcs.onCardStatusChange: CARD_STATUS_POWERED");
                break;

            case 255: // CARD_STATUS_POWER_SAVING_MODE
                SmartcardReaderDriver_BluetoothAcs.setCardInPowerSavingMode(reader,true);
                AppLogger.warnTagged("Speedy",
                        "SmartcardReaderDriver_BluetoothAcs.onCardStatusChange: CARD_STATUS_POWER_SAVING_MODE");

                break;
            // An unknown status code is logged and changes no flags.
            default:
                AppLogger.errorTagged("Speedy",
                        "SmartcardReaderDriver_BluetoothAcs.onCardStatusChange: unknown card status "
                                + status);
                break;
        }
    }

    /**
     * Stores the response, or null on failure, and a matching status before waking the waiter, so
     * the woken thread sees both.
     */
    public void onResponseApduAvailable(int errorCode, byte[] response) {
        if (errorCode == BluetoothGatt.GATT_SUCCESS) {
            AppLogger.warnTagged("Speedy",
                    "SmartcardReaderDriver_BluetoothAcs.writeReadApdu.onResponseApduAvailable: successfully received APDU response "
                            + response.length + " bytes");
            SmartcardReaderDriver_BluetoothAcs.setApduResponse(reader, response);
            reader.deviceStatus = Message2.newInfo();
        } else {
            AppLogger.wtfTagged("Speedy",
                    "SmartcardReaderDriver_BluetoothAcs.writeReadApdu.onResponseApduAvailable: error receiving APDU response. errorCode = "
                            + errorCode);
            // On failure the response is cleared and the status text gets the GATT error code
            // added after the resource message.
            SmartcardReaderDriver_BluetoothAcs.setApduResponse(reader, null);
            Message2 errorStatus = Message2.newError();
            errorStatus.setResource(R.string.txt_smartcardStatusError);
            errorStatus.appendText(Integer.toString(errorCode));
            reader.deviceStatus = errorStatus;
        }

        // The received flag is set and notify() is called while holding the same lock, so a waiter
        // that checks the flag under that lock cannot miss the signal.
        synchronized (SmartcardReaderDriver_BluetoothAcs.getSyncLock(reader)) {
            SmartcardReaderDriver_BluetoothAcs.setResponseReceived(reader);
            SmartcardReaderDriver_BluetoothAcs.getSyncLock(reader).notify();
        }
    }
}
