package eu.elnerex.mapi.core.machine;

/**
 * Receives the text the cashier entered for a terminal command, or the abort.
 */
public interface InputCommandCallback {
    void abort();

    void input(String input);
}
