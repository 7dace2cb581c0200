package payment;

/**
 * A failed outcome that carries the exception it failed with.
 */
public final class ErrorWrapper {

    public final Throwable cause;

    public ErrorWrapper(Throwable cause) {
        this.cause = cause;
    }

    @Override
    public String toString() {
        return "Failure(" + cause + ")";
    }
}
