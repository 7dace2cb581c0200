package qrcode;

/**
 * Marks a QR decoding result that was read from the mirrored symbol (the second attempt).
 */
public final class ExtraInfo {

    public final boolean mirrored;

    public ExtraInfo() {
        this.mirrored = true;
    }
}
