package com.calderex.phoneposapi.transactionapi.data;

/**
 * Different transaction types that can be initiated.
 */
public enum TransactionType {
    /** Payment transaction */
    PAYMENT,

    /** Reversal transaction */
    REVERSAL,

    /** Refund transaction */
    REFUND
}
