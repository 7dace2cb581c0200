package app.async;

/**
 * Work whose result NfcCallbackTask computes and hands to a ResultHolder; a thrown exception gives
 * a null result.
 */
public interface ResultCallable {
    Object call() throws Exception;
}
