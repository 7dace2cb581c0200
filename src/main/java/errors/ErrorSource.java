package errors;

/**
 * Where a service error comes from: this device (LOCAL) or the remote service (REMOTE). INSTANCE
 * is the error source that message tables consult for error code names.
 */
public final class ErrorSource {
    public static final ErrorSource LOCAL = new ErrorSource("local");
    public static final ErrorSource REMOTE = new ErrorSource("remote");
    public static final ErrorSource INSTANCE = new ErrorSource("errors");

    public final String name;

    private ErrorSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
