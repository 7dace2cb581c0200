package app.report2;

/**
 * Receives the actions of a report view; the listener class that implements it dispatches them by
 * its kind.
 */
public interface ActionListener {
}
