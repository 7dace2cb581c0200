/*
 * Builds a table, when the class loads, that maps each CFF DICT operator key to one named operator
 * object, so a DICT parser turns the bytes it reads into an operator with a map lookup. One-byte
 * keys and two-byte keys that start with 12 share the one map, because FontNav compares its whole
 * byte array.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

/**
 * A CFF DICT operator (Top DICT and Private DICT, after the CFF specification), found by its key
 * in BY_KEY.
 */
public final class HexUtil {
    /**
     * Filled only by the static block. Keys are compared by content, so a newly built FontNav(12,
     * 7) finds FontMatrix; a key that is not registered gives null from get.
     */
    public static final Map<FontNav, HexUtil> BY_KEY = new HashMap<>();

    static {
        // The order of registration does not matter; registering an equal key again would replace
        // the earlier entry in the HashMap.
        register(new FontNav(0), "version");
        register(new FontNav(1), "Notice");
        register(new FontNav(12, 0), "Copyright");
        register(new FontNav(2), "FullName");
        register(new FontNav(3), "FamilyName");
        register(new FontNav(4), "Weight");
        register(new FontNav(12, 1), "isFixedPitch");
        register(new FontNav(12, 2), "ItalicAngle");
        register(new FontNav(12, 3), "UnderlinePosition");
        register(new FontNav(12, 4), "UnderlineThickness");
        register(new FontNav(12, 5), "PaintType");
        register(new FontNav(12, 6), "CharstringType");
        register(new FontNav(12, 7), "FontMatrix");
        register(new FontNav(13), "UniqueID");
        register(new FontNav(5), "FontBBox");
        register(new FontNav(12, 8), "StrokeWidth");
        register(new FontNav(14), "XUID");
        register(new FontNav(15), "charset");
        register(new FontNav(16), "Encoding");
        register(new FontNav(17), "CharStrings");
        register(new FontNav(18), "Private");
        register(new FontNav(12, 20), "SyntheticBase");
        register(new FontNav(12, 21), "PostScript");
        register(new FontNav(12, 22), "BaseFontName");
        register(new FontNav(12, 23), "BaseFontBlend");
        register(new FontNav(12, 30), "ROS");
        register(new FontNav(12, 31), "CIDFontVersion");
        register(new FontNav(12, 32), "CIDFontRevision");
        register(new FontNav(12, 33), "CIDFontType");
        register(new FontNav(12, 34), "CIDCount");
        register(new FontNav(12, 35), "UIDBase");
        register(new FontNav(12, 36), "FDArray");
        register(new FontNav(12, 37), "FDSelect");
        register(new FontNav(12, 38), "FontName");
        register(new FontNav(6), "BlueValues");
        register(new FontNav(7), "OtherBlues");
        register(new FontNav(8), "FamilyBlues");
        register(new FontNav(9), "FamilyOtherBlues");
        register(new FontNav(12, 9), "BlueScale");
        register(new FontNav(12, 10), "BlueShift");
        register(new FontNav(12, 11), "BlueFuzz");
        register(new FontNav(10), "StdHW");
        register(new FontNav(11), "StdVW");
        register(new FontNav(12, 12), "StemSnapH");
        register(new FontNav(12, 13), "StemSnapV");
        register(new FontNav(12, 14), "ForceBold");
        register(new FontNav(12, 17), "LanguageGroup");
        register(new FontNav(12, 18), "ExpansionFactor");
        register(new FontNav(12, 19), "initialRandomSeed");
        register(new FontNav(19), "Subrs");
        register(new FontNav(20), "defaultWidthX");
        register(new FontNav(21), "nominalWidthX");
    }

    /**
     * Kept so the key can be read back from the operator itself.
     */
    public final FontNav key;
    public final String name;

    private HexUtil(FontNav key, String name) {
        this.key = key;
        this.name = name;
    }

    /**
     * The constructor is private, so this is the only place instances are made, and each key maps
     * to exactly one shared instance.
     */
    private static void register(FontNav key, String name) {
        BY_KEY.put(key, new HexUtil(key, name));
    }

    /**
     * Gives the bare operator name, e.g. FontMatrix, which is what FeatureVersion.toString shows
     * for the operator.
     */
    @Override
    public String toString() {
        return name;
    }
}
