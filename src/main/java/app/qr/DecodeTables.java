package app.qr;

/**
 * The character sets of the Data Matrix C40 and Text encodations (ISO/IEC 16022, 5.2.5 and 5.2.6)
 * and the helpers that unpack their values and the Base 256 encodation.
 */
public final class DecodeTables {

    public static final char[] c40BasicChars = {
            '*', '*', '*', ' ', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
            'U', 'V', 'W', 'X', 'Y', 'Z'
    };

    public static final char[] c40Shift2Chars = {
            '!', '"', '#', '$', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.',
            '/', ':', ';', '<', '=', '>', '?', '@', '[', '\\', ']', '^', '_'
    };

    public static final char[] textBasicChars = {
            '*', '*', '*', ' ', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
            'u', 'v', 'w', 'x', 'y', 'z'
    };

    /** Shift 2 of the Text encodation is the same set as C40's. */
    public static final char[] textShift2Chars = c40Shift2Chars;

    public static final char[] textShift3Chars = {
            '`', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
            'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '{', '|', '}', '~', (char) 127
    };

    private DecodeTables() {
    }

    /** Unpacks the three C40/Text values held by two bytes: (first * 256 + second) - 1 = 1600 v1 + 40 v2 + v3. */
    public static void parseTwoBytes(int firstByte, int[] result, int secondByte) {
        int fullBitValue = (firstByte << 8) + secondByte - 1;
        int temp = fullBitValue / 1600;
        result[0] = temp;
        fullBitValue -= temp * 1600;
        temp = fullBitValue / 40;
        result[1] = temp;
        result[2] = fullBitValue - temp * 40;
    }

    /** Undoes the 255-state randomising of a Base 256 codeword at the given (1-based) position. */
    public static int unrandomize255State(int randomizedCodeword, int codewordPosition) {
        int pseudoRandomNumber = ((149 * codewordPosition) % 255) + 1;
        int value = randomizedCodeword - pseudoRandomNumber;
        return value >= 0 ? value : value + 256;
    }
}
