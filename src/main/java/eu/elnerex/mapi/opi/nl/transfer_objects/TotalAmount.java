/*
 * Pairs a currency code with a BigDecimal amount. With no XML annotations here, Tender maps it
 * through TotalAmountConverter.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import java.math.BigDecimal;

public class TotalAmount {
    private String currency;
    private BigDecimal amount;

    private TotalAmount() {

    }

    public BigDecimal amount() {
        return this.amount;
    }

    public String currency() {
        return this.currency;
    }

    public TotalAmount(String currency, BigDecimal amount) {
        this.currency = currency;
        this.amount = amount;
    }
}
