package app.dispatch2;

/**
 * Result codes for the outcome of an operation.
 */
public enum ResultCode {
    /**
     * Operation completed successfully.
     */
    SUCCESS,

    /**
     * Operation failed.
     */
    FAILURE,

    /**
     * Invalid input parameters were provided.
     */
    INVALID_INPUT,

    /**
     * Not ready.
     */
    NOT_READY,

    /**
     * No connection.
     */
    NO_CONNECTION,

    /**
     * App version too low.
     */
    APP_VERSION_TOO_LOW,

    /**
     * Library version too low.
     */
    LIB_VERSION_TOO_LOW,

    /**
     * Process is already running.
     */
    PROCESS_RUNNING,

    /**
     * Operation was cancelled.
     */
    CANCEL,

    /**
     * Communication with the payment app failed.
     */
    COMMUNICATION_FAILED,

    /**
     * The terminal is not onboarded.
     */
    NOT_ONBOARDED,

    /**
     * The minimum version of the payment app is not available.
     */
    MINIMUM_VERSION_NOT_AVAILABLE,

    /**
     * The payment app returned an unknown error code.
     */
    UNKNOWN_ERROR_CODE
}
