package codec.charset;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * OEM character encodings provider.
 */
public final class CodePageProvider extends CharsetProvider {

    /**
     * Implemented OEM code page character sets.
     */
    public final List<Charset> charsets = Arrays.asList(
        new CardReader("Cp437", CardReader.CP437_CODES, 0),
        new CardReader("Cp850", CardReader.CP850_CODES, 2),
        new CardReader("Cp860", CardReader.CP860_CODES, 7),
        new CardReader("Cp863", CardReader.CP863_CODES, 8),
        new CardReader("Cp865", CardReader.CP865_CODES, 9),
        new CardReader("Cp857", CardReader.CP857_CODES, 5),
        new CardReader("Cp737", CardReader.CP737_CODES, 1),
        new CardReader("Cp866", CardReader.CP866_CODES, 10),
        new CardReader("Cp852", CardReader.CP852_CODES, 3),
        new CardReader("Cp858", CardReader.CP858_CODES, 6),
        new CardReader("Cp855", CardReader.CP855_CODES, 4)
    );

    /**
     * Return the character set for the given encoding, which name is case-sensitive.
     * @param charset character set name
     * @return character set or <code>null</code> if there is none
     */
    @Override
    public Charset charsetForName(String charset) {
        // The match is exact and case-sensitive on the canonical name only. Aliases are not
        // checked here, so "cp437" returns null.
        for (Charset cs : charsets) if (cs.name().equals(charset)) return cs;
        return null;
    }

    /**
     * Returns a read-only iterator which iterates over the supported character encodings.
     * @return encoding iterator
     */
    @Override
    public Iterator charsets() {
        // The list comes from Arrays.asList, so its size is fixed. Calling remove on this iterator
        // throws UnsupportedOperationException.
        return charsets.iterator();
    }
}
