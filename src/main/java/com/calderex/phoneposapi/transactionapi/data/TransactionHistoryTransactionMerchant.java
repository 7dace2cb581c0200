/*
 * Merchant identification inside a transaction history entry: an institution and a merchant id,
 * each mapped from JSON keys of the same name, with a Lombok builder, accessors, equality and
 * toString.
 */
package com.calderex.phoneposapi.transactionapi.data;

import com.google.gson.annotations.SerializedName;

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
        builderClassName = "TransactionHistoryTransactionMerchantBuilder",
        setterPrefix = "with")
@ToString
public class TransactionHistoryTransactionMerchant {
    @SerializedName("institution")
    @Getter
    @Setter
    private String institution;

    @SerializedName("merchantId")
    @Getter
    @Setter
    private String merchantId;
}
