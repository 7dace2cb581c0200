/*
 * Response that adds a TransactionResult to the status and the two receipts kept by BaseResponse;
 * the result is fixed at construction and is read only through its getter.
 */
package com.calderex.phoneposapi.transactionapi.data;

/**
 * Represents the response of a transaction initiated with the transaction API.
 */
public class TransactionResponse extends BaseResponse {
    private final TransactionResult transactionResult;

    public TransactionResponse(TransactionStatus transactionStatus, TransactionReceipt receipt, TransactionReceipt cardHolderReceipt, TransactionResult transactionResult) {
        super(transactionStatus, receipt, cardHolderReceipt);
        this.transactionResult = transactionResult;
    }

    public TransactionResult getTransactionResult() {
        return transactionResult;
    }
}
