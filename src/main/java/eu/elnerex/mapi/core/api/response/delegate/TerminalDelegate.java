package eu.elnerex.mapi.core.api.response.delegate;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.ConfigData;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.machine.InputCommandCallback;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.SignatureDelegate;
import eu.elnerex.mapi.core.payment.TerminalOutputDelegate;

import java.util.List;

/**
 * Receives the outcome of a terminal administration flow (startup, status, closing, reprint ...)
 * and the receipts, journals and questions that come up on the way. Only the outcome must be
 * handled; every other callback is a no-op by default, like those of {@link TerminalOutputDelegate}.
 */
public interface TerminalDelegate extends TerminalOutputDelegate {

    /** The flow has ended successfully. */
    void onPaymentAdministrationSuccess(PaymentAdministrationResult result);

    /** The flow has failed; the error may carry the administration result. */
    void onError(Error error);

    /** The flow has failed with the given error code. */
    default void onError(MAPIError error) {
    }

    /** The terminal answered the flow with a failure result. */
    default void onPaymentAdministrationError(PaymentAdministrationResult result) {
    }

    default void askCustomerIdentification(Callback callback) {
    }

    default void askCustomerSignature(Callback callback) {
    }

    default void askCustomerSignature(SignatureDelegate.SignatureAsked signatureAsked) {
    }

    default void askMerchantSignature(Callback callback) {
    }

    default void eReceipt(EReceiptRequest eReceiptRequest) {
    }

    default void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt) {
    }

    default void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt) {
    }

    default void printJournalReceipt(PaymentReceipt paymentReceipt) {
    }

    default void printDccOffer(PaymentReceipt paymentReceipt) {
    }

    default void storeEJournal(String eJournal) {
    }

    /**
     * The terminal asks for an input of at most maxLength characters for the command, showing the
     * lines. The answer (or an abort) goes to the callback.
     */
    default void inputCommand(List<?> lines, String command, int maxLength, InputCommandCallback callback) {
    }

    /**
     * Receives the terminal's configuration data read by a terminal operation.
     */
    default void configData(ConfigData configData) {
    }
}
