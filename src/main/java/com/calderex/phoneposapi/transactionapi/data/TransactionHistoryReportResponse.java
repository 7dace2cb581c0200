/*
 * Gson-mapped result of a transaction history report, with a status, an error message field, and
 * three string-keyed maps for charges, refunds and net totals. The date is held as epoch
 * milliseconds and read back either as a UTC calendar day or raw.
 */
package com.calderex.phoneposapi.transactionapi.data;

import com.google.gson.annotations.SerializedName;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import java.util.Map;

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
        builderClassName = "TransactionHistoryReportResponseBuilder",
        setterPrefix = "with")
@ToString
public class TransactionHistoryReportResponse {

    // Epoch milliseconds; exposed as a UTC date through getDate()
    @SerializedName("date")
    @Setter
    private Long date;
    @SerializedName("status")
    @Getter
    @Setter
    private String status;
    @SerializedName("msgKO")
    @Getter
    @Setter
    private String msgKO;
    @SerializedName("charges")
    @Getter
    @Setter
    private Map<String,String> charges;
    @SerializedName("refunds")
    @Getter
    @Setter
    private Map<String,String> refunds;
    @SerializedName("netTotal")
    @Getter
    @Setter
    private Map<String,String> netTotal;

    /**
     * Converts the stored milliseconds to the UTC day, whatever the JVM's default zone is; for
     * example 86400000 gives 1970-01-02. Unboxing an unset date throws NullPointerException.
     */
    public LocalDate getDate() {
        return Instant.ofEpochMilli(date).atZone(ZoneId.of("UTC")).toLocalDate();
    }

    /**
     * Returns the raw epoch milliseconds unchanged, or null when the date is unset.
     */
    public Long getDateAsEpoch() {
        return date;
    }
}
