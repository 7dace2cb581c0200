package concurrent;

/**
 * The work a start-up request runs once it has been accepted.
 */
public interface ActionRunnable extends Runnable {
}
