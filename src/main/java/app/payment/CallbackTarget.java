package app.payment;

import app.dispatch.ActionResult;

/**
 * The result of a call that goes to a callback: the value or, when the call failed, the error
 * record.
 */
public final class CallbackTarget {
    /** Thrown for a result that succeeded but carries no value. */
    public static final IllegalStateException MISSING_VALUE = new IllegalStateException("The result has no value.");

    public final Object value;
    public final ActionResult error;

    public CallbackTarget(Object value, ActionResult error) {
        this.value = value;
        this.error = error;
    }
}
