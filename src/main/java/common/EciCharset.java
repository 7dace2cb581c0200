package common;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * The character sets that an Extended Channel Interpretation (ECI) designator can select in a 2D
 * code, with the ECI values and the Java charset names of each.
 */
public enum EciCharset {
    Cp437(new int[]{0, 2}),
    ISO8859_1(new int[]{1, 3}, "ISO-8859-1"),
    ISO8859_2(4, "ISO-8859-2"),
    ISO8859_3(5, "ISO-8859-3"),
    ISO8859_4(6, "ISO-8859-4"),
    ISO8859_5(7, "ISO-8859-5"),
    ISO8859_6(8, "ISO-8859-6"),
    ISO8859_7(9, "ISO-8859-7"),
    ISO8859_8(10, "ISO-8859-8"),
    ISO8859_9(11, "ISO-8859-9"),
    ISO8859_10(12, "ISO-8859-10"),
    ISO8859_11(13, "ISO-8859-11"),
    ISO8859_13(15, "ISO-8859-13"),
    ISO8859_14(16, "ISO-8859-14"),
    ISO8859_15(17, "ISO-8859-15"),
    ISO8859_16(18, "ISO-8859-16"),
    SJIS(20, "Shift_JIS"),
    Cp1250(21, "windows-1250"),
    Cp1251(22, "windows-1251"),
    Cp1252(23, "windows-1252"),
    Cp1256(24, "windows-1256"),
    UnicodeBigUnmarked(25, "UTF-16BE", "UnicodeBig"),
    UTF8(26, "UTF-8"),
    ASCII(new int[]{27, 170}, "US-ASCII"),
    Big5(28),
    GB18030(29, "GB2312", "EUC_CN", "GBK"),
    EUC_KR(30, "EUC-KR");

    /** The character set of each ECI value. */
    public static final Map<Integer, EciCharset> VALUE_TO_ECI = new HashMap<>();
    /** The character set of each charset name. */
    public static final Map<String, EciCharset> NAME_TO_ECI = new HashMap<>();

    static {
        for (EciCharset eci : values()) {
            for (int value : eci.values) {
                VALUE_TO_ECI.put(value, eci);
            }
            NAME_TO_ECI.put(eci.name(), eci);
            for (String name : eci.otherEncodingNames) {
                NAME_TO_ECI.put(name, eci);
            }
        }
    }

    public final int[] values;
    public final String[] otherEncodingNames;

    EciCharset(int value) {
        this(new int[]{value});
    }

    EciCharset(int value, String... otherEncodingNames) {
        this(new int[]{value}, otherEncodingNames);
    }

    EciCharset(int[] values, String... otherEncodingNames) {
        this.values = values;
        this.otherEncodingNames = otherEncodingNames;
    }

    public int getValue() {
        return values[0];
    }

    /** The Java charset of this character set (its first other name, or its own name). */
    public Charset getCharset() {
        return Charset.forName(otherEncodingNames.length > 0 ? otherEncodingNames[0] : name());
    }

    public static EciCharset getCharacterSetECIByValue(int value) {
        return VALUE_TO_ECI.get(value);
    }
}
