package app.async;

/**
 * Receives the result that NfcCallbackTask computed from a ResultCallable, on the handler's
 * thread (null when the call threw).
 */
public interface ResultHolder {
    void accept(Object result);
}
