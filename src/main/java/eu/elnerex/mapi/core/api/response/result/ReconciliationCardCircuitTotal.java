/*
 * Holds one reconciliation total: a Money amount, its card circuit, a payment-type string and a
 * payment count, all set once by the constructor. The fields are private and have no setters, so
 * the only way to get a different total is to build a new object. No value is checked: nulls and
 * negative counts are kept as given.
 */
package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.Money;

public class ReconciliationCardCircuitTotal {

    private Money amount;
    private CardCircuit cardCircuit;
    private String PaymentType;
    private int numberPayments;

    public ReconciliationCardCircuitTotal(Money amount, CardCircuit cardCircuit, String paymentType, int numberPayments) {
        this.amount = amount;
        this.cardCircuit = cardCircuit;
        this.PaymentType = paymentType;
        this.numberPayments = numberPayments;
    }

    /**
     * Each field has two readers that return the same reference, a fluent one such as amount() and
     * a get-prefixed one such as getAmount(), so either style can be used.
     */
    public String PaymentType() {
        return PaymentType;
    }

    public Money amount() {
        return amount;
    }

    public CardCircuit cardCircuit() {
        return cardCircuit;
    }

    public Money getAmount() {
        return amount;
    }

    public CardCircuit getCardCircuit() {
        return cardCircuit;
    }

    public int getNumberPayments() {
        return numberPayments;
    }

    public String getPaymentType() {
        return PaymentType;
    }

    public int numberPayments() {
        return numberPayments;
    }

    /**
     * Builds the text from the fluent readers, so a null field prints as "null".
     */
    @Override
    public String toString() {
        Money money = this.amount();
        return "ReconciliationCardCircuitTotal(amount=" + money + ", cardCircuit=" + this.cardCircuit() + ", PaymentType=" + this.PaymentType() + ", numberPayments=" + this.numberPayments() + ")";
    }
}
