package com.calderex.phoneposapi.transactionapi.data;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * An amount with its currency as the transaction API sends it in a request (money and tip).
 */
@AllArgsConstructor
@Data
public class Money {

    @SerializedName("amount")
    private final BigDecimal amount;

    @SerializedName("currency")
    private final String currency;
}
