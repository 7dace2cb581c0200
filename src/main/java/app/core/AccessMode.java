package app.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The charset part of a CFF font that TypedHolder.readCharset fills: its supplement entries and
 * the glyph names they give to codes.
 */
public class AccessMode {
    public AccessToken[] supplements = new AccessToken[0];
    public final Map<Integer, String> codeToName = new LinkedHashMap<>();

    /** Names code; a later supplement for the same code replaces the earlier name. */
    public void addSupplement(int code, String name) {
        codeToName.put(code, name);
    }
}
