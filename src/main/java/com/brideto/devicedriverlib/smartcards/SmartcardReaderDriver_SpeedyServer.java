/*
 * Hardware-free ApduChannel that reports a fixed ATR made of the bytes of a text constant, always
 * claims a card is present, and returns null for every APDU together with a success status word.
 */
package com.brideto.devicedriverlib.smartcards;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.files2.Utility;

public class SmartcardReaderDriver_SpeedyServer extends DeviceDriver implements ApduChannel {
    private static final byte[] ATR_ONLINE = "SpeedyServer".getBytes();
    /**
     * Hex form of the same bytes that getATR returns.
     */
    public static final String ATR_HEXSTRING = Utility.bytesToHex(ATR_ONLINE);

    @SuppressWarnings("FieldCanBeLocal")
    private static int APDU_STATUS_SUCCESS = 0x9000;         // Bytes 0x9000 indicate successful end of APDU



    public SmartcardReaderDriver_SpeedyServer(String deviceName) {
        super(deviceName);
    }

    @Override
    public byte[] getATR() {
        return ATR_ONLINE;
    }

    @Override
    public boolean isCardInserted() {
        return true;
    }

    @Override
    public byte[] writeReadApdu(byte[] apdu) {
        return null;
    }

    @Override
    public int getLastApduStatusWord() {
        return APDU_STATUS_SUCCESS;
    }

    @Override
    public void shutdown() {
    }
}
