package app.notification;

/**
 * Listens to the events of the cashbox keyboard; the keyboard keeps it with setEventListener and
 * declares no calls of its own.
 */
public interface KeyboardEventListener {
}
