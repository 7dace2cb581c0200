package tasks;

/**
 * Handle of a task that was scheduled to run later (MainDispatcher.create); null stands for "not
 * scheduled".
 */
public interface Cancellable {
}
