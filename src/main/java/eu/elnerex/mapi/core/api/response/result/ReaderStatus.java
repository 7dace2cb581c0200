/*
 * Lists card-reader states, each with a text description, and maps description strings back to
 * constants.
 */
package eu.elnerex.mapi.core.api.response.result;

public enum ReaderStatus {

    ENABLED("Enabled"),
    DISABLED("Disabled"),
    UNKNOWN("Unknown");

    private String description;

    ReaderStatus(String description) {
        this.description = description;
    }

    public String description() {
        return this.description;
    }

    /**
     * Never returns null or empty: any unmatched text, including null, falls back to UNKNOWN, so
     * "Unknown" and "foo" give the same result.
     */
    public static ReaderStatus findByValue(String description) {
        for (ReaderStatus type : values()) {
            if (type.description().equals(description)){
                return type;
            }
        }
        return ReaderStatus.UNKNOWN;
    }
}
