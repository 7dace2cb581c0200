package codec;

import java.util.TimeZone;

/**
 * Constants and small helpers for encoding and decoding: the UTC zone, an empty byte array and the
 * value of a hex digit.
 */
public final class CodecUtils {
    public static final TimeZone UTC = TimeZone.getTimeZone("GMT");
    public static final byte[] EMPTY_BYTES = new byte[0];

    private CodecUtils() {
    }

    /** The value of the hex digit (0-9, a-f, A-F), -1 for any other character. */
    public static int parseHexDigit(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }
}
