/*
 * Request data with final fields that Gson writes under the JSON keys given in SerializedName.
 * Lombok generates an all-arguments constructor, getters, equals, hashCode, toString and a
 * TransactionRequestBuilder whose methods carry the prefix with, such as withMoney.
 */
package com.calderex.phoneposapi.transactionapi.data;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * Represents a request to initiate a transaction using the transaction API.
 */
@Builder(builderClassName = "TransactionRequestBuilder", setterPrefix = "with")
@AllArgsConstructor
@Data
public class TransactionRequest {

    @SerializedName("transactionType")
    private final TransactionType transactionType;

    @SerializedName("money")
    private final Money money;

    @SerializedName("language")
    private final String language;

    @SerializedName("additionalHostData")
    private final String additionalHostData;

    @SerializedName("transactionId")
    private final String transactionId;

    @SerializedName("tip")
    private final Money tip;

    /**
     * @deprecated Use {@link #getTransactionType()} instead.
     */
    @Deprecated(forRemoval = true)
    public TransactionType getPaymentType() {
        // Returns the same field as getTransactionType, so both getters always agree.
        return transactionType;
    }
}
