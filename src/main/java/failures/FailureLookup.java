package failures;

import app.payment.ResultException;

/** Finds the result record that an exception carries somewhere in its chain of causes. */
public final class FailureLookup {

    private FailureLookup() {
    }

    /** The record of the first ResultException among the error's causes, or null when none has one. */
    public static Object findRecord(Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof ResultException && ((ResultException) cause).detail != null) {
                return ((ResultException) cause).detail;
            }
            if (cause.getCause() == cause) {
                break;
            }
        }
        return null;
    }
}
