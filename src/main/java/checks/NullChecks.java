package checks;

/**
 * Null checks.
 */
public final class NullChecks {
    private NullChecks() {
    }

    /** Throws NullPointerException when the value is null. */
    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
