package errors;

import app.error.ErrorCodeException;

/**
 * Looks through an exception and its causes.
 */
public final class ErrorChains {

    private ErrorChains() {
    }

    /** Whether the exception or one of its causes is an ErrorCodeException with the given code. */
    public static boolean hasErrorCodeInChain(Throwable exception, int code) {
        for (Throwable t = exception; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof ErrorCodeException && ((ErrorCodeException) t).code == code) {
                return true;
            }
        }
        return false;
    }
}
