package dispatch;

/**
 * What tracks the tasks that a worker runs.
 */
public interface Dispatcher {
}
