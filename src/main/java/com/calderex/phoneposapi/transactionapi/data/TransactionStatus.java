package com.calderex.phoneposapi.transactionapi.data;

/**
 * Status represent the result of the transaction operation.
 */
public enum TransactionStatus {
    /** The operation failed. */
    FAILURE,

    /** The operation was successful. */
    SUCCESS,

    /** The operation result is unknown. */
    UNKNOWN,

    /** Another operation is in progress. */ @Deprecated
    ANOTHER_OPERATION_IN_PROGRESS,

    /** A recovery is required. */ @Deprecated
    RECOVERY_REQUIRED;

    private FailureReason reason = FailureReason.NONE;

    public FailureReason getReason() {
        return reason;
    }

    /**
     * Each constant is one shared instance, so a reason set here replaces it for every holder of
     * that constant.
     */
    public void setReason(FailureReason reason) {
        this.reason = reason;
    }
}
