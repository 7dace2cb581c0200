/*
 * Callback for a user dialog that returns the typed text and a yes/no answer.
 */
package app.receipt.position;

public interface ConfirmationListener {
    void onUserConfirmation(String input, boolean confirmed);
}
