package app;

import android.os.PersistableBundle;

import logging.ExceptionLogger;

@SuppressWarnings({"LineLength", "MagicNumber", "DuplicateExpressions"})
public final class InvalidMessageException extends IllegalArgumentException {
    public final VersionNumber version;



    public InvalidMessageException(VersionNumber version, PersistableBundle data, String error, Throwable cause) {
        super("invalid message data: " + describeData(data, error));
        this.version = version;
        if (cause != null) {
            try {
                initCause(cause);
            } catch (Throwable ignored) {}
        }
    }

    private static String describeData(PersistableBundle data, String error) {
        String errorName = error;

        if (error == null || (errorName = ExceptionLogger.wrapWith("'", error, "'")) == null) {
            errorName = data != null ? data.toString() : null;

            if (errorName == null) {
                errorName = "no data";
            }
        }
        return errorName;
    }

    @Override
    public final String toString() {
        String value = (getMessage());
        return version +
                ": " + value
                ;
    }
}
