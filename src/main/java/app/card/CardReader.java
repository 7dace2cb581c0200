package app.card;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the ACS USB smartcard reader SDK (NfcSensorDriver_USBAcs). The reader's SDK and
 * device are absent here: open() fails with an exception, so the reader never counts as opened and
 * every card operation fails as with a reader that is not connected.
 */
public class CardReader {

    private final UsbManager usbManager;
    private boolean opened = false;

    public CardReader(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(UsbDevice device) {
        opened = false;
        throw new IllegalStateException("ACS reader SDK not available");
    }

    public void close() {
        opened = false;
    }

    /** The slot status bits (bit 2: card present). */
    public int getState() {
        throw new IllegalStateException("ACS reader not opened");
    }

    /** Powers up the card in the slot and returns its ATR. */
    public byte[] power(int slot, int action) {
        throw new IllegalStateException("ACS reader not opened");
    }

    public void setProtocol() {
        throw new IllegalStateException("ACS reader not opened");
    }

    /** Sends the APDU and writes the response into response; returns its length. */
    public int transmit(int length, byte[] apdu, byte[] response) throws DecodeException {
        throw new DecodeException("ACS reader not opened");
    }
}
