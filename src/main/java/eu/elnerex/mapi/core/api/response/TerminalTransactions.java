/*
 * Read-only row of a card circuit, payment count, acquirer and Money amount, created only through
 * the all-arguments constructor.
 */
package eu.elnerex.mapi.core.api.response;

import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.Money;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@AllArgsConstructor
@ToString
@Accessors(fluent = true)
@Getter
public class TerminalTransactions {
    private CardCircuit cardCircuit;
    private int numberOfPayments;
    private String acquirer;
    private Money amount;

    /**
     * These get-prefixed methods return the same fields as the Lombok fluent accessors, so both
     * acquirer() and getAcquirer() work.
     */
    public String getAcquirer() {
        return acquirer;
    }

    public Money getAmount() {
        return amount;
    }

    public CardCircuit getCardCircuit() {
        return cardCircuit;
    }

    public int getNumberOfPayments() {
        return numberOfPayments;
    }
}
