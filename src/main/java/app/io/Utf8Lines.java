/*
 * Reads one UTF-8 line from a ParentSource when j is the number of bytes before its terminating
 * byte, then consumes the terminator. A carriage return just before that byte is dropped as well.
 * HEX_DIGITS holds the lowercase hexadecimal digit characters as UTF-8 bytes.
 */
package app.io;

import java.io.EOFException;

import java.nio.charset.StandardCharsets;
import bytes.ParentSource;
import support.types.ObjectUtils;

public abstract class Utf8Lines {
    public static final byte[] HEX_DIGITS;

    static {
        byte[] bytes = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        ObjectUtils.checkExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        HEX_DIGITS = bytes;
    }

    public static final String readUtf8Line(ParentSource parentSource, long j) throws EOFException {
        ObjectUtils.checkNotNullParameter(parentSource, "<this>");
        // When j is 0, there is no byte to check, so an empty string is read and one byte is
        // skipped.
        if (j > 0) {
            long j2 = j - 1;
            // A line ending in "\r\n" drops both characters.
            if (parentSource.getByte(j2) == (byte) 13) {
                // Example: for "ab\r\n" with j=3, byte 2 is 13, so "ab" is read and 2 bytes are
                // skipped.
                String readString = parentSource.readString(j2, StandardCharsets.UTF_8);
                parentSource.skip(2);
                return readString;
            }
        }
        // Example: for "ab\n" with j=2, byte 1 is not 13, so "ab" is read and one byte is skipped.
        String readString2 = parentSource.readString(j, StandardCharsets.UTF_8);
        parentSource.skip(1);
        return readString2;
    }
}
