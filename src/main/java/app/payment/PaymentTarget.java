package app.payment;

/**
 * The party a request is dispatched for: the callback that owns the request. A DispatchTarget
 * among them also tells whether it is the primary one.
 */
public interface PaymentTarget {
}
