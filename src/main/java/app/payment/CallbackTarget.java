package app.payment;

import app.dispatch.RequestRecord;

/**
 * The result of a call that goes to a callback: the value (source) or, when the call failed, the
 * error record.
 */
public final class CallbackTarget {
    public final Object source;
    public final RequestRecord error;

    public CallbackTarget(Object source, RequestRecord error) {
        this.source = source;
        this.error = error;
    }
}
