package app.dispatch2;

/**
 * How the payment app is called and answers: an explicit component, an intent or a broadcast.
 */
public enum CallbackTarget {
    COMPONENT,
    intent,
    broadcast
}
