package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character sets the app reads and writes with; DEFAULT is UTF-8.
 */
public final class Charsets {
    public static final Charset UTF8 = StandardCharsets.UTF_8;
    public static final Charset DEFAULT = UTF8;
    public static final Charset ISO_8859_1 = StandardCharsets.ISO_8859_1;

    private Charsets() {
    }
}
