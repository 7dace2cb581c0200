package qrcode;

/**
 * The error correction levels of a QR code (ISO/IEC 18004, table 12), in the order the version
 * tables list their blocks; bits is the level's value in the format information.
 */
public enum EcLevel {
    /** About 7 % of the codewords can be restored. */
    L(0x01),
    /** About 15 %. */
    M(0x00),
    /** About 25 %. */
    Q(0x03),
    /** About 30 %. */
    H(0x02);

    private static final EcLevel[] FOR_BITS = {M, L, H, Q};

    public final int bits;

    EcLevel(int bits) {
        this.bits = bits;
    }

    public static EcLevel forBits(int bits) {
        if (bits < 0 || bits >= FOR_BITS.length) {
            throw new IllegalArgumentException();
        }
        return FOR_BITS[bits];
    }
}
