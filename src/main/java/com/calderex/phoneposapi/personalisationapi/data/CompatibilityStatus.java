package com.calderex.phoneposapi.personalisationapi.data;

/**
 * Enumeration to define status for compatibility check.
 * Used for the DeviceCompatibilityReport.
 * @see DeviceCompatibilityReport
 */
public enum CompatibilityStatus {

    SUCCESS(0),
    FAILURE(1),
    UNKNOWN(2),
;

    /**
     * Fixed numeric code per constant: SUCCESS 0, FAILURE 1, UNKNOWN 2.
     */
    public final int value;

    CompatibilityStatus(int i) {
        this.value = i;
    }

}
