package codec.charset;

import java.nio.charset.Charset;
import java.util.HashMap;

/** An abstract class for OEM code pages. */
public abstract class CodePageCharset extends Charset {

    /**
     * Decoding map.
     */
    public final HashMap<Integer, Integer> codeMap = new HashMap<>();

    /**
     * Creates the charset with its canonical name and aliases.
     */
    public CodePageCharset(String canonicalName, String[] aliases) {
        super(canonicalName, aliases);
    }

    /**
     * Fills the decoding map: each code is mapped to its position in the given table.
     */
    public final void mapCodes(int[] codes) {
        // Positions start at 0. A code listed twice keeps its last position, so {7, 9, 7} maps 7
        // to 2.
        int pos = 0;
        for (int code : codes)
            codeMap.put(code, pos++);
    }
}
