/*
 * Lists printer states, each tied to the exact string used to represent it, with a lookup from
 * that string back to the constant.
 */
package eu.elnerex.mapi.core.api.response.result;

import java.util.Optional;

public enum PrinterStatusType {

    AVAILABLE("Available"),
    UNAVAILABLE("Unavailable"),
    PAPER_EMPTY("PaperEmpty"),
    PAPER_LOW("PaperLow");

    private String value;

    PrinterStatusType(String value) {
        this.value = value;
    }

    public String value() {
        return this.value;
    }

    /**
     * The match is exact and case-sensitive, so "PaperLow" finds PAPER_LOW, while "paperlow" or
     * null yields an empty Optional.
     */
    public static Optional<PrinterStatusType> findByValue(String value) {
        for (PrinterStatusType type : PrinterStatusType.values()) {
            if (type.value().equals(value)) {
                return Optional.of(type);
            }
        }

        return Optional.empty();
    }

}
