package app.callbacks;

/**
 * A periodic job run by BackgroundTask; check does one round and tells whether the task is to be
 * posted again.
 */
public interface RepeatCondition {
    boolean check(Object task);
}
