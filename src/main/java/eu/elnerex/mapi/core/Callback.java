package eu.elnerex.mapi.core;

/**
 * Given to the delegate when the terminal waits for the cashier (customer identification or a
 * signature); proceed lets the terminal go on.
 */
public interface Callback {
    void proceed();
}
