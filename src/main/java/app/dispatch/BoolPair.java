package app.dispatch;

public final class BoolPair {
    public final boolean value;
    public final boolean partial;

    public BoolPair(boolean value, boolean partial) {
        this.value= value;
        this.partial = partial;
    }

    @Override
    public final String toString() {
        // Partial values print with a ":?" suffix, for example "true:?".
        return partial
            ? (value + ":?") : String.valueOf(value);
    }
}
