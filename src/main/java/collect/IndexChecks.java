package collect;

/**
 * Checks on collection indices.
 */
public final class IndexChecks {
    private IndexChecks() {
    }

    /** Thrown when counting the elements of an iteration overflows the int index. */
    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }
}
