package eu.elnerex.mapi.core;

/**
 * Receives the cashier's answer to an input request of the terminal.
 */
public interface InputCallback {
    void abort();

    void passInput(CashierInputCallback input);
}
