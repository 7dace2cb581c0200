package eu.elnerex.mapi.core.payment;

import java.util.Objects;

/**
 * The state of the card reader that the terminal reports, as it names it.
 */
public final class CardReadingState {
    private final String value;

    private CardReadingState(String value) {
        this.value = value;
    }

    /** The state of the given name; null for none. */
    public static CardReadingState from(String value) {
        return value == null ? null : new CardReadingState(value);
    }

    public String value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CardReadingState && Objects.equals(value, ((CardReadingState) o).value);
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
