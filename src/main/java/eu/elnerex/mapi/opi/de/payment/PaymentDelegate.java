package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.machine.InputCommandCallback;

import java.util.List;

/**
 * The payment delegate of the OPI-DE protocol. The terminal may ask the cashier for an input
 * while a payment runs.
 */
public interface PaymentDelegate extends eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate {

    /**
     * Shows the terminal's lines and asks for the input of the given command and length. A
     * delegate that cannot ask the cashier aborts the input, so the payment does not wait for it.
     */
    default void inputCommand(List<String> displayLines, String command, int length, InputCommandCallback callback) {
        callback.abort();
    }
}
