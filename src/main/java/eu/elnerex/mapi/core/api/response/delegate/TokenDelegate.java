package eu.elnerex.mapi.core.api.response.delegate;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.TerminalOutputDelegate;

/**
 * Receives the outcome of a token flow (card UID read, card validation, pre-authorisation,
 * financial advice ...), and the terminal output and receipts that come up on the way. Only the
 * outcome must be handled; the other callbacks are no-ops by default.
 */
public interface TokenDelegate extends TerminalOutputDelegate {

    /** The flow has ended with a token result. */
    void onTokenSuccess(TokenResult result);

    /** The flow has failed. */
    void onError(Error error);

    /** The flow has failed with the given error code. */
    default void onError(MAPIError error) {
    }

    default void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt) {
    }

    default void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt) {
    }

    default void printJournalReceipt(PaymentReceipt paymentReceipt) {
    }

    default void storeEJournal(String eJournal) {
    }

    default void eReceipt(EReceiptRequest eReceiptRequest) {
    }
}
