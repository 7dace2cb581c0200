package app.payment;

/**
 * The state of a request as the dispatcher reads it: whether the request has come to an end. A
 * ProcessingStatus is one.
 */
public interface RequestState {
    boolean isTerminal();
}
