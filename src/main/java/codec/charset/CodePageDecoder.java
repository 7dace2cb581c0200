/*
 * Decodes little-endian two-byte codes into chars by looking each code up in the charset's shared
 * codeMap, skipping any 0xFF 0xFE pair and stopping at the first code the map lacks.
 */
package codec.charset;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * Decoder for the two-byte code page values of a {@link CodePageCharset}.
 */
public final class CodePageDecoder extends CharsetDecoder {

    public final CodePageCharset charset;

    public CodePageDecoder(CodePageCharset charset, Charset casCharset) {
        super(casCharset, 1f, 1f);
        this.charset = charset;
    }

    @Override
    public final CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
        while (in.hasRemaining()) {
            byte b1 = in.get(); byte b2 = in.get();
            if (b1 == (byte) 0xFF && b2 == (byte) 0xFE)
                continue;
            // The first byte is the low byte, so the bytes 0x41 0x00 give code 65.
            int code = (0xFF & b2) * 256 + (0xFF & b1);
            if (!charset.codeMap.containsKey(code)) {
                Log.w("ENCODE", "No corresponding char: " + code);
                break;
            }
            // The map gives a table position, and only its low 8 bits become the char, so position
            // 300 yields char 44.
            out.put((char)(0xFF & charset.codeMap.get(code)));
        }
        return CoderResult.UNDERFLOW;
    }
}
