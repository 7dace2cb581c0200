package eu.elnerex.mapi.core.api.response.delegate;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.DeliveryBoxCallback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.machine.CustomerSignatureCallback;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.TerminalOutputDelegate;

/**
 * Receives the outcome of a payment flow and the receipts, journals and questions that come up on
 * the way. Only the outcome must be handled; every other callback is a no-op by default.
 */
public interface PaymentDelegate extends TerminalOutputDelegate {

    /** The payment has been approved. */
    void onPaymentSuccess(PaymentResult result);

    /** The payment has failed; the error may carry the payment result. */
    void onError(Error error);

    /** The payment has failed with the given error code. */
    default void onError(MAPIError error) {
    }

    /** The terminal answered the payment with a failure result. */
    default void onPaymentError(PaymentResult result) {
    }

    default void askCustomerIdentification(Callback callback) {
    }

    default void askCustomerSignature(Callback callback) {
    }

    default void askMerchantSignature(Callback callback) {
    }

    default void eReceipt(EReceiptRequest eReceiptRequest) {
    }

    default void onDeliverGoodsOrServices(DeliveryBoxCallback callback) {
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
     * Asks for the customer's signature to be drawn; the drawing is handed back through the
     * callback. Without an override nothing is drawn, and the payment times out waiting for it.
     */
    default void drawCustomerSignature(CustomerSignatureCallback callback) {
    }
}
