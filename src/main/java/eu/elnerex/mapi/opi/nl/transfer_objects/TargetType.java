/*
 * Maps the two XML target texts, Local and Extern, to enum constants.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import java.util.Optional;

public enum TargetType {

    LOCAL("Local"),
    EXTERN("Extern");

    private String value;

    TargetType(String value) {
        this.value = value;
    }

    /**
     * Scans the constants and compares exact, case-sensitive text. A null or unmatched value such
     * as "local" returns Optional.empty().
     */
    public static Optional<TargetType> findByValue(String val) {
        for (TargetType type : values()) {
            if (type.value().equals(val)) {
                return Optional.of(type);
            }
        }

        return Optional.empty();
    }

    public String value() {
        return this.value;
    }
}
