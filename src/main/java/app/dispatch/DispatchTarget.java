package app.dispatch;

import app.payment.PaymentTarget;

/**
 * A payment target that says whether its requests go to the primary connection.
 */
public interface DispatchTarget extends PaymentTarget {
    boolean isPrimary();
}
