package eu.elnerex.mapi.opi.core.token;

@Deprecated
public enum TokenPurpose {
    TRACKING("Tracking"),
    WEB("Web"),
    TRANSACTION("Transaction"),
    UNKNOWN("UNKNOWN");

    private String value;

    TokenPurpose(String value) {
        this.value = value;
    }

    /**
     * Returns {@link TokenPurpose} for a given {@link String}.
     *
     * @param value of the token purpose.
     * @return {@link TokenPurpose}
     */
    public static TokenPurpose byValue(String value) {
        // Exact, case-sensitive match on the display value; null or unmatched input gives UNKNOWN.
        for (final TokenPurpose tokenPurpose : TokenPurpose.values()) {
            if (tokenPurpose.value.equals(value)) {
                return tokenPurpose;
            }
        }
        return TokenPurpose.UNKNOWN;
    }

    public String getValue() {
        return this.value;
    }
}
