/*
 * Maps the strings "Cashier", "Manager", "Technician" and "Unknown" to constants, and toString
 * gives back the same string.
 */
package eu.elnerex.mapi.core.api;

public enum PasswordLevel {
    CASHIER("Cashier"),
    MANAGER("Manager"),
    TECHNICIAN("Technician"),
    UNKNOWN("Unknown");

    private final String value;

    private PasswordLevel(String value) {
        this.value = value;
    }

    /**
     * Scans all constants in order using exact, case-sensitive equals, and any miss returns
     * UNKNOWN, including null or "manager".
     */
    public static PasswordLevel findByValue(String value) {
        for (PasswordLevel passwordLevel : PasswordLevel.values())
            if (passwordLevel.value().equals(value))
                return passwordLevel;
        return UNKNOWN;
    }

    public String toString() {
        return this.value;
    }

    public String value() {
        return value;
    }
}
