/*
 * Checks CodePageProvider's charsets from the encoding side. Text is turned into one byte per
 * character of the named OEM page. A character the page lacks makes the encode fail, and names are
 * looked up with exact case.
 */
package codec.charset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** OEM code pages for receipt printers: text to the printer's bytes, and the page's number. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CodePageEncodeTest {

    /**
     * CharsetEncoder.encode reports unmappable input as a CharacterCodingException instead of
     * replacing it. That is why the helper passes the exception on.
     */
    private static byte[] encode(Charset charset, String text) throws CharacterCodingException {
        ByteBuffer buffer = charset.newEncoder().encode(CharBuffer.wrap(text));
        // Copies exactly the remaining bytes, because the encoder's buffer may be larger than what
        // it wrote.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @Test
    public void textIsEncodedToThePagesBytesAndUnmappableTextIsRefused() throws Exception {
        CodePageProvider provider = new CodePageProvider();
        CardReader cp850 = (CardReader) provider.charsetForName("Cp850");
        // The provider's Cp850 charset is a CardReader whose index field is expected to be 2.
        assertEquals(2, cp850.index);
        assertArrayEquals(new byte[]{'A', (byte) 0x8E, (byte) 0x82}, encode(cp850, "A\u00C4\u00E9"));
        assertArrayEquals(new byte[]{(byte) 0xD5}, encode(provider.charsetForName("Cp858"), "\u20AC"));
        assertArrayEquals(new byte[]{(byte) 0x86}, encode(provider.charsetForName("Cp866"), "\u0416"));
        // Cp437 has no euro sign, so this encode throws instead of writing a replacement byte.
        assertThrows(CharacterCodingException.class, () -> encode(provider.charsetForName("Cp437"), "\u20AC"));
        // Names are case-sensitive: "cp850" finds no charset.
        assertNull(provider.charsetForName("cp850"));
    }
}
