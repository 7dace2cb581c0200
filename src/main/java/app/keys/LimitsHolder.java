package app.keys;

public interface LimitsHolder {
    /**
     * Interface fields are implicitly static final, so this is one shared Limits instance.
     */
    Limits limits = Limits.DEFAULT;
}
