package qrcode;

/**
 * The format information of a QR code: its error correction level and the number of the data
 * mask, read from the five format bits.
 */
public final class FormatInfo {
    public final EcLevel errorCorrectionLevel;
    public final byte dataMask;

    public FormatInfo(int formatInfo) {
        // bits 4 and 3 are the error correction level, bits 2 to 0 the data mask
        this.errorCorrectionLevel = EcLevel.forBits((formatInfo >> 3) & 0x03);
        this.dataMask = (byte) (formatInfo & 0x07);
    }

    @Override
    public int hashCode() {
        return (errorCorrectionLevel.ordinal() << 3) | dataMask;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FormatInfo)) {
            return false;
        }
        FormatInfo other = (FormatInfo) o;
        return errorCorrectionLevel == other.errorCorrectionLevel && dataMask == other.dataMask;
    }
}
