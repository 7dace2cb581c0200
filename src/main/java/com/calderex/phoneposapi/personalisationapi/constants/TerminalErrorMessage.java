/*
 * Holds a terminal error code and an update-reminder flag. The constructor turns the code into an
 * InternalError reason.
 */
package com.calderex.phoneposapi.personalisationapi.constants;

/**
 * Maps a terminal error code to the type of error that occurred
 */
public class TerminalErrorMessage {
    private final boolean updateReminder;
    private final int errorCode;
    private final InternalError internalError;

    public enum InternalError {
        BATTERY_LOW,

        INIT_FAILED,

        TERMINAL_CONNECTION_FAILURE,

        UNKNOWN,
        NONE, ;
    }

    public TerminalErrorMessage(int errorCode) {
        // With one argument, updateReminder defaults to false.
        this(errorCode, false);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public InternalError getReason() {
        return internalError;
    }

    public boolean isUpdateReminder() {
        return updateReminder;
    }

    public TerminalErrorMessage(int errorCode, boolean updateReminder) {
        this.updateReminder = updateReminder;
        this.errorCode = errorCode;

        // For example, 2311 maps to INIT_FAILED and -1 maps to NONE. Any other code, such as 0 or
        // 2313, maps to UNKNOWN.
        switch (errorCode) {
            case 2310:
                internalError = InternalError.BATTERY_LOW;
                break;
            case 2311:
                internalError = InternalError.INIT_FAILED;
                break;
            case 2312:
                internalError = InternalError.TERMINAL_CONNECTION_FAILURE;
                break;
            case -1:
                internalError = InternalError.NONE;
                break;
            default:
                internalError = InternalError.UNKNOWN;
        }
    }
}
