/*
 * Checks the decoder direction of CodePageProvider's charsets. The decoder reads UTF-16LE bytes
 * and returns one char per page byte, with the char's value equal to that byte.
 */
package codec.charset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** OEM code pages for receipt printers: UTF-16LE text to the page's bytes, and the page's number. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CodePageTest {

    @Test
    public void decoderTakesUtf16LeTextToThePagesBytes() throws Exception {
        CodePageProvider provider = new CodePageProvider();
        CardReader cp850 = (CardReader) provider.charsetForName("Cp850");
        assertEquals(2, cp850.index);
        assertNull(provider.charsetForName("cp850"));
        // Starts with a byte order mark. The expected result has no char for it, so the decoder
        // drops it.
        byte[] utf16 = "\uFEFFA\u00C4\u00E9".getBytes(StandardCharsets.UTF_16LE);
        assertEquals("A\u008E\u0082", cp850.newDecoder().decode(ByteBuffer.wrap(utf16)).toString());
        byte[] euro = "\u20AC!".getBytes(StandardCharsets.UTF_16LE);
        assertEquals("\u00D5!", provider.charsetForName("Cp858").newDecoder().decode(ByteBuffer.wrap(euro)).toString());
    }
}
