package qrcode;

/**
 * The data modes of a QR code segment (ISO/IEC 18004, table 2), in the order the decoder's
 * switch on ordinal expects, with the bit counts of their character count indicator for versions
 * 1-9, 10-26 and 27-40.
 */
public enum Mode {
    TERMINATOR(0, 0, 0),
    NUMERIC(10, 12, 14),
    ALPHANUMERIC(9, 11, 13),
    STRUCTURED_APPEND(0, 0, 0),
    BYTE(8, 16, 16),
    ECI(0, 0, 0),
    KANJI(8, 10, 12),
    FNC1_FIRST_POSITION(0, 0, 0),
    FNC1_SECOND_POSITION(0, 0, 0),
    HANZI(8, 10, 12);

    private final int[] characterCountBitsForVersions;

    Mode(int small, int medium, int large) {
        this.characterCountBitsForVersions = new int[]{small, medium, large};
    }

    public int getCharacterCountBits(Version version) {
        int number = version.versionNumber;
        int offset;
        if (number <= 9) {
            offset = 0;
        } else if (number <= 26) {
            offset = 1;
        } else {
            offset = 2;
        }
        return characterCountBitsForVersions[offset];
    }
}
