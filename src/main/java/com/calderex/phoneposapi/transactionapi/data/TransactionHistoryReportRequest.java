/*
 * Request body carrying the single calendar day for which a transaction history report is wanted;
 * Gson writes it under "date", and Lombok supplies the withDate builder, accessors, equality and
 * toString.
 */
package com.calderex.phoneposapi.transactionapi.data;

import com.google.gson.annotations.SerializedName;

import java.time.LocalDate;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@EqualsAndHashCode
@Builder(
        builderClassName = "TransactionHistoryReportRequestBuilder",
        setterPrefix = "with")
@ToString
public class TransactionHistoryReportRequest {
    @SerializedName("date")
    @Getter
    @Setter
    private LocalDate date;
}
