package eu.elnerex.mapi.opi.nl.domain;

import java.util.List;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.DeliveryBoxCallback;
import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.Menu;
import eu.elnerex.mapi.core.MenuInputCallback;
import eu.elnerex.mapi.core.payment.CashierInput;
import eu.elnerex.mapi.core.payment.DisplayTextRequest;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.payment.MainTextRequest;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.TextLine;

/**
 * What an OPI state machine hands to the POS side during a flow: questions to the cashier or
 * customer, texts and receipts to show or print, and the result. Errors come through ErrorDelegate.
 * The callbacks that only one kind of flow has do nothing unless implemented.
 */
public interface Delegate extends ErrorDelegate {

    void askCashierInput(CashierInput cashierInput, InputCallback callback);

    void askCustomerIdentification(Callback callback);

    void askCustomerSignature(Callback callback);

    void askMerchantSignature(Callback callback);

    void cardUID(String cardUID);

    void eReceipt(EReceiptRequest eReceiptRequest);

    void onResult(Result result);

    void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt);

    void printJournalReceipt(PaymentReceipt paymentReceipt);

    void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt);

    void showOnCustomerDisplay(MainTextRequest mainTextRequest, DisplayTextRequest displayTextRequest);

    void showTerminalOutput(List<String> lines);

    void showTerminalOutputLines(List<TextLine> lines);

    void storeEJournal(String eJournal);

    default void onDeliverGoodsOrServices(DeliveryBoxCallback callback) {
    }

    default void printDccOffer(PaymentReceipt paymentReceipt) {
    }

    default void showTerminalOutputMenu(MenuInputCallback callback, Menu menu) {
    }

    default void stopMenu() {
    }
}
