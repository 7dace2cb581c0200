package app.payment;

import app.dispatch.ActionResult;

/**
 * A dispatched result: the key and the record that DispatchTask10 hands to a ProcessCallback or
 * MultiPurposeCallback.
 */
public final class PaymentEntry {
    public final Object key;
    public final ActionResult value;

    public PaymentEntry(Object key, ActionResult value) {
        this.key = key;
        this.value = value;
    }
}
