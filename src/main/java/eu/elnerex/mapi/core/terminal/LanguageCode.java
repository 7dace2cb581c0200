/*
 * Maps each supported language to a short lowercase code and a three-letter ISO 639 code, with
 * UNKNOWN as the fallback. fromIso639Value turns an incoming string into a constant, and
 * matchesIso639Value tests one string against one constant.
 */
package eu.elnerex.mapi.core.terminal;

import com.calderex.phoneposapi.transactionapi.data.LanguageMatcher;

import java.util.Arrays;

public enum LanguageCode {
    CS("cs", "ces"),
    DA("da", "dan"),
    DE("de", "deu"),
    EL("el", "ell"),
    EN("en", "eng"),
    ES("es", "spa"),
    FI("fi", "fin"),
    FR("fr", "fra"),
    HU("hu", "hun"),
    IT("it", "ita"),
    NL("nl", "nld"),
    NO("no", "nor"),
    PL("pl", "pol"),
    PT("pt", "por"),
    SK("sk", "slk"),
    SL("sl", "slv"),
    SV("sv", "swe"),
    TR("tr", "tur"),
    CA("ca", "cat"),
    BG("bg", "bul"),
    BS("bs", "bos"),
    ET("et", "est"),
    FY("fy", "fry"),
    GA("ga", "gle"),
    HR("hr", "hrv"),
    IS("is", "isl"),
    LV("lv", "lav"),
    LT("lt", "lit"),
    MK("mk", "mkd"),
    MT("mt", "mlt"),
    RO("ro", "ron"),
    RU("ru", "rus"),
    SR("sr", "srp"),
    UNKNOWN("unknown", "unknown")
    ;

    private String value;
    private String iso639Value;

    LanguageCode(String value, String iso639Code) {
        this.value = value;
        this.iso639Value = iso639Code;
    }

    public String iso639Value() {
        return iso639Value;
    }

    public String value() {
        return value;
    }

    /**
     * Case-insensitive: a null value gives false, but a null code throws. UNKNOWN matches the text
     * "unknown" in any case.
     */
    public static boolean matchesIso639Value(String value, LanguageCode code) {
        return code.iso639Value.equalsIgnoreCase(value);
    }

    /**
     * Null returns UNKNOWN at once. Otherwise the constants are tried in declaration order with
     * LanguageMatcher, the first match wins, and no match also gives UNKNOWN.
     */
    public static LanguageCode fromIso639Value(String value) {
        if (value == null) return UNKNOWN;

        return (LanguageCode) Arrays.stream(LanguageCode.values())
                .filter(new LanguageMatcher(value, 2))
                .findFirst()
                .orElse(UNKNOWN);
    }
}
