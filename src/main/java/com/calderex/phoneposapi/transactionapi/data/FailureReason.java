/*
 * Lists the reasons an operation can fail, with NONE for no failure.
 */
package com.calderex.phoneposapi.transactionapi.data;

public enum FailureReason {
    ANOTHER_OPERATION_IN_PROGRESS,
    RECOVERY_REQUIRED,
    TERMINAL_NOT_OPERATIONAL,
    INCORRECT_PAYMENT_DATA,
    FEATURE_DEACTIVATED,
    NONE
}
