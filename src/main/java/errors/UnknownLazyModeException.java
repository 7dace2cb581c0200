package errors;

/** A lazy mode that no lazy value implementation handles. */
public class UnknownLazyModeException extends RuntimeException {

    public UnknownLazyModeException() {
        super("Unknown lazy mode");
    }
}
