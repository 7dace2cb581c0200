package app.dispatch;

import app.payment.TransactionType;

/**
 * A leaf of a filter: one transaction type, which collectTerms gathers as its value.
 */
public abstract class FilterTerm implements FilterExpression {
    public final TransactionType value;

    public FilterTerm(TransactionType value) {
        this.value = value;
    }
}
