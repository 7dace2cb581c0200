/*
 * Maps token purpose strings to constants.
 */
package eu.elnerex.mapi.core.api.request;

import java.util.Arrays;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum TokenPurpose {
    TRACKING("Tracking"),
    WEB("Web"),
    TRANSACTION("Transaction"),
    UNKNOWN("UNKNOWN");

    private String value;

    /**
     * The match on value is exact and case-sensitive, so null or unmatched input such as "web"
     * falls back to UNKNOWN instead of throwing.
     */
    public static TokenPurpose byValue(String value) {
        return Arrays.stream(TokenPurpose.values())
            .filter(e -> e.value.equals(value))
            .findFirst()
            .orElse(UNKNOWN);
    }

    public String getValue() {
        return this.value;
    }
}
