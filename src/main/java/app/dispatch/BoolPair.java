package app.dispatch;

public final class BoolPair {
    public final boolean value;
    public final boolean partial;
    // The same values as a backoff reads them: enabled is value, wrapped is partial.
    public final boolean enabled;
    public final boolean wrapped;

    public BoolPair(boolean value, boolean partial) {
        this.value= value;
        this.partial = partial;
        this.enabled = value;
        this.wrapped = partial;
    }

    @Override
    public final String toString() {
        // Partial values print with a ":?" suffix, for example "true:?".
        return partial
            ? (value + ":?") : String.valueOf(value);
    }
}
