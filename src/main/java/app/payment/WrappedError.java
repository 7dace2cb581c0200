package app.payment;

/** An error value that is not a Throwable but carries the error that caused it. */
public final class WrappedError {

    public final Object cause;

    public WrappedError(Object cause) {
        this.cause = cause;
    }
}
