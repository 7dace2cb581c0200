package eu.elnerex.mapi.core.api.response;

import java.util.Objects;

/**
 * The card status that the terminal reports with a tunnel response, as it names it.
 */
public final class CardStatus {
    private final String value;

    private CardStatus(String value) {
        this.value = value;
    }

    /** The status of the given name; null for none. */
    public static CardStatus findByValue(String value) {
        return value == null ? null : new CardStatus(value);
    }

    public String value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CardStatus && Objects.equals(value, ((CardStatus) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
