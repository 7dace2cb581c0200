package app.payment;

/**
 * Receives an error whose type is left open as Object.
 */
public interface ErrorHandler extends FailureHandler {
    void handleError(Object obj);
}
