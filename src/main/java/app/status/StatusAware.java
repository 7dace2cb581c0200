package app.status;

/**
 * Marks a type whose state (expired, cancelled) the dispatcher may ask about; Abortable declares
 * the questions.
 */
public interface StatusAware {
}
