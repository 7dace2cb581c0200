package parsing;

/**
 * A number with an optional prefix character, as in "x123"; prefix is null for a plain number.
 */
public final class PrefixedNumber {
    public final Character prefix;
    public final int number;

    public PrefixedNumber(Character prefix, int number) {
        this.prefix = prefix;
        this.number = number;
    }

    @Override
    public String toString() {
        return prefix == null ? Integer.toString(number) : prefix + Integer.toString(number);
    }
}
