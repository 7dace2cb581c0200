/*
 * Maps the strings "Valid", "Invalid" and "Unknown" to constants, and lookups fall back to
 * UNKNOWN.
 */
package eu.elnerex.mapi.core.api;

public enum PasswordCheck {
    VALID("Valid"),
    INVALID("Invalid"),
    UNKNOWN("Unknown");

    private final String value;

    private PasswordCheck(String value) {
        this.value = value;
    }

    /**
     * Matching is exact and case-sensitive: "Valid" gives VALID, while "valid" or null gives
     * UNKNOWN.
     */
    public static PasswordCheck findByValue(String value) {
        for (PasswordCheck passwordCheck : PasswordCheck.values())
            if (passwordCheck.value().equals(value))
                return passwordCheck;
        return UNKNOWN;
    }

    public String toString() {
        return this.value;
    }

    public String value() {
        return value;
    }
}
