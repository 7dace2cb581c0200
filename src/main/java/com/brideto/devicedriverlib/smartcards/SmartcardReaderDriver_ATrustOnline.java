/*
 * Presents an online signing service as an ApduChannel with a fixed identity: a constant ATR, a
 * card that always counts as inserted, and a status word that is always success. No connection
 * state is kept, so shutdown has nothing to release.
 */
package com.brideto.devicedriverlib.smartcards;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.files2.Utility;

public class SmartcardReaderDriver_ATrustOnline extends DeviceDriver implements ApduChannel{
    /**
     * ATR is the platform-default encoding of a fixed marker string, and ATR_HEXSTRING exposes the
     * same bytes in hex form.
     */
    private static final byte[] ATR_ONLINE = "ATrustOnline".getBytes();
    public static final String ATR_HEXSTRING = Utility.bytesToHex(ATR_ONLINE);

    //SW1 SW2 = 0x9000 success
    private static int APDU_STATUS_SUCCESS = 0x9000;

    public SmartcardReaderDriver_ATrustOnline(String deviceAddress) {
        super(deviceAddress);
    }

    @Override
    public void shutdown() {
    }

    @Override
    public byte[] getATR() {
        return ATR_ONLINE;
    }

    @Override
    public byte[] writeReadApdu(byte[] apduCommand) {
        return null;
    }

    @Override
    public int getLastApduStatusWord() {
        // Always success, regardless of any earlier writeReadApdu call.
        return APDU_STATUS_SUCCESS;
    }

    @Override
    public boolean isCardInserted() {
        return true;
    }
}
