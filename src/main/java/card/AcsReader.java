package card;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.card.DecodeException;

/**
 * An ACS smartcard reader on USB, as the ACS reader library drives it: open the device, power the
 * card in a slot (giving its ATR), select the protocol, exchange APDUs, read the slot state.
 *
 * Stand-in: the ACS reader library is not part of this build, so a reader cannot be opened.
 * open throws, isOpened stays false, and the card operations report that no reader is open.
 */
public final class AcsReader {
    public final UsbManager usbManager;
    private UsbDevice device;

    public AcsReader(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    public boolean isOpened() {
        return device != null;
    }

    public void open(UsbDevice device) {
        throw new IllegalStateException("ACS reader library not available for " + (device != null ? device.getDeviceName() : "no device"));
    }

    public void close() {
        device = null;
    }

    /** The slot state; bit 2 is set while a card is present. No reader: 0. */
    public int getState() {
        return 0;
    }

    public byte[] power(int slot, int action) throws DecodeException {
        throw new DecodeException("no ACS reader open");
    }

    public int setProtocol() throws DecodeException {
        throw new DecodeException("no ACS reader open");
    }

    public int transmit(int length, byte[] apdu, byte[] response) throws DecodeException {
        throw new DecodeException("no ACS reader open");
    }
}
