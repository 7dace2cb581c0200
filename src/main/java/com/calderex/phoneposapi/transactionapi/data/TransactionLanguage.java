/*
 * Pairs each language with a two-letter code and a three-letter ISO 639 code. Either code is
 * resolved back to a constant by a case-insensitive scan over values(), falling back to UNKNOWN.
 */
package com.calderex.phoneposapi.transactionapi.data;

import java.util.Arrays;

public enum TransactionLanguage {
    CA("ca", "cat"),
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
    /**
     * NONE matches the literal text NONE in both lookups and stays distinct from UNKNOWN, which is
     * also the fallback.
     */
    NONE("NONE", "NONE"),
    UNKNOWN("unknown", "unknown")
    ;

    private final String value;

    private final String iso639Value;

    TransactionLanguage(String value, String iso639Value) {
        this.value = value;
        this.iso639Value = iso639Value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Checks only the given constant's two-letter value; a null isoLine gives false because
     * equalsIgnoreCase returns false for null.
     */
    public static boolean matchesValue(String isoLine, TransactionLanguage language) {
        return isValueMatch(isoLine, language);
    }

    public static boolean matchesIso639Value(String isoLine, TransactionLanguage language) {
        return isIso639ValueMatch(isoLine, language);
    }

    /**
     * Null or unmatched input yields UNKNOWN. For example "DE" finds DE because case is ignored,
     * and "unknown" resolves to UNKNOWN through a real match.
     */
    public static TransactionLanguage fromIso(String value) {
        return value != null ? Arrays.stream(TransactionLanguage.values()).filter((TransactionLanguage language) -> isValueMatch(value, language)).findFirst().orElse(UNKNOWN) : UNKNOWN;
    }

    public static TransactionLanguage fromIso639Value(String value) {
        return value != null ? Arrays.stream(TransactionLanguage.values()).filter((TransactionLanguage language) -> isIso639ValueMatch(value, language)).findFirst().orElse(UNKNOWN) : UNKNOWN;
    }

    private static boolean isValueMatch(String value, TransactionLanguage language) {
        return language.value.equalsIgnoreCase(value);
    }

    private static boolean isIso639ValueMatch(String value, TransactionLanguage language) {
        return language.iso639Value.equalsIgnoreCase(value);
    }
}
