/*
 * Extends BaseResponse, which takes a status and two receipts, with the TransactionResult of the
 * call, fixed at construction and readable only through its getter.
 */
package com.calderex.phoneposapi.transactionapi.data;

public class TransactionApiErrorResponse extends BaseResponse {

    private final TransactionResult transactionResult;

    public TransactionApiErrorResponse(TransactionStatus status, TransactionReceipt merchantReceipt, TransactionReceipt customerReceipt,
                                       TransactionResult transactionResult) {
        super(status, merchantReceipt, customerReceipt);
        this.transactionResult = transactionResult;
    }

    public TransactionResult getTransactionResult() {
        return this.transactionResult;
    }

}
