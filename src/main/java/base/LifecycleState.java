package base;

/**
 * The single "nothing to return" value of a finished step. DONE, UNIT and NONE are the same
 * instance as INSTANCE.
 */
public enum LifecycleState {
    INSTANCE;

    public static final LifecycleState DONE = INSTANCE;
    public static final LifecycleState UNIT = INSTANCE;
    public static final LifecycleState NONE = INSTANCE;
}
