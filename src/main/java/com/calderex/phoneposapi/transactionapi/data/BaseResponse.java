/*
 * Carries a transaction's status with merchant and customer receipts; Lombok makes accessors, a
 * builder, and a setter only for the non-final status.
 */
package com.calderex.phoneposapi.transactionapi.data;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Builder(setterPrefix = "with", builderClassName = "BaseResponseBuilder")
@Data
@AllArgsConstructor
public class BaseResponse {
    private TransactionStatus transactionStatus;
    private final TransactionReceipt merchantReceipt;
    private final TransactionReceipt customerReceipt;
}
