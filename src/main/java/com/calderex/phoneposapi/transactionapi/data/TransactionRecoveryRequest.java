/*
 * Holds one payment request id for a transaction recovery call; Lombok provides both constructors,
 * the with-prefixed builder, accessors, equality and toString.
 */
package com.calderex.phoneposapi.transactionapi.data;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@Builder(
        builderClassName = "TransactionRecoveryRequestBuilder",
        setterPrefix = "with")
@ToString
public class TransactionRecoveryRequest {
    @Getter
    @Setter
    private String paymentRequestId;
}
