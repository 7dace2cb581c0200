/*
 * Adapts the Delegate callbacks onto a core PaymentDelegate that handles payment transactions,
 * using the same scheduling scheme as the administration adapter. Each overridden callback is
 * posted to the AndroidMainLoopScheduler singleton and forwarded unchanged. Cashier input and
 * goods-or-services delivery take a second hop onto the supplied ExecutorService. onResult splits
 * results in two by their trimmed state: only a success state produces onPaymentSuccess, and every
 * other non-null state becomes a payment error.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.DeliveryBoxCallback;
import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.CashierInput;
import eu.elnerex.mapi.core.payment.DisplayTextRequest;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.MainTextRequest;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.opi.nl.domain.Delegate;
import eu.elnerex.mapi.opi.nl.domain.Result;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class OpiPaymentDelegate implements Delegate {

    /**
     * The transaction delegate that receives every forwarded call; it is final, so all queued
     * tasks reach the same instance.
     */
    private final eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate paymentDelegate;
    /**
     * Obtained from the singleton accessor at construction; every overridden callback enqueues its
     * work through it.
     */
    private final AndroidMainLoopScheduler androidMainLoopSchedulerInstance = AndroidMainLoopScheduler.instance();
    /**
     * Used only by the two-hop paths; it is neither created nor shut down here.
     */
    private final ExecutorService executorService;

    public OpiPaymentDelegate(final eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate paymentDelegate, final ExecutorService executorService) {
        this.paymentDelegate = paymentDelegate;
        this.executorService = executorService;
    }

    @Override
    public void askCashierInput(final CashierInput cashierInput, final InputCallback cashierInputCallback) {
        // This path has two hops: the main-loop task only resubmits the call to the executor
        // through askCashierInputAsync.
        androidMainLoopSchedulerInstance.execute( () -> askCashierInputAsync(cashierInput, cashierInputCallback) );
    }

    private void askCashierInputNow(CashierInput cashierInput, InputCallback cashierInputCallback) {
        paymentDelegate.askCashierInput(cashierInput, cashierInputCallback);
    }

    // Runs the request on the executor service
    private void askCashierInputAsync(CashierInput cashierInput, InputCallback cashierInputCallback) {
        // execute only queues the call, so the main-loop task returns without waiting for the
        // wrapped askCashierInput.
        executorService.execute(() -> askCashierInputNow(cashierInput, cashierInputCallback));
    }

    @Override
    public void askCustomerIdentification(final Callback callback) {
        // Single hop: the wrapped call runs inside the main-loop task, and the other forwarders
        // here follow this pattern except delivery.
        androidMainLoopSchedulerInstance.execute( () -> askCustomerIdentificationNow(callback) );
    }

    private void askCustomerIdentificationNow(Callback callback) {
        paymentDelegate.askCustomerIdentification(callback);
    }

    @Override
    public void askCustomerSignature(final Callback callback) {
        androidMainLoopSchedulerInstance.execute( () -> askCustomerSignatureNow(callback));
    }

    private void askCustomerSignatureNow(Callback callback) {
        paymentDelegate.askCustomerSignature(callback);
    }

    @Override
    public void askMerchantSignature(final Callback callback) {

        androidMainLoopSchedulerInstance.execute( () -> askMerchantSignatureNow(callback) );
    }

    private void askMerchantSignatureNow(final Callback callback) {
        paymentDelegate.askMerchantSignature(callback);
    }

    @Override
    public void cardUID(final String cardUID) {
        androidMainLoopSchedulerInstance.execute( () -> cardUIDNow(cardUID) );
    }

    private void cardUIDNow(final String cardUID) {
        paymentDelegate.cardUID(cardUID);
    }

    @Override
    public void eReceipt(final EReceiptRequest eReceiptRequest) {
        androidMainLoopSchedulerInstance.execute( () -> eReceiptNow(eReceiptRequest) );
    }

    private void eReceiptNow(final EReceiptRequest eReceiptRequest) {
        paymentDelegate.eReceipt(eReceiptRequest);
    }

    @Override
    public void onDeliverGoodsOrServices(DeliveryBoxCallback callback) {
        // Delivery also goes through the executor, so the wrapped onDeliverGoodsOrServices runs
        // off the main-loop task, which returns once the call is queued.
        androidMainLoopSchedulerInstance.execute( () -> onDeliverGoodsOrServicesAsync(callback) );
    }

    private void onDeliverGoodsOrServicesNow(DeliveryBoxCallback callback) {
        paymentDelegate.onDeliverGoodsOrServices(callback);
    }

    // Runs the request on the executor service
    private void onDeliverGoodsOrServicesAsync(DeliveryBoxCallback callback) {
        executorService.execute(() -> onDeliverGoodsOrServicesNow(callback));
    }

    @Override
    public void onResult(final Result result) {
        // The result is classified inside the main-loop task, so both the success report and the
        // error reports come from that task.
        androidMainLoopSchedulerInstance.execute( () -> handleResult(result) );
    }

    private void handleResult(final Result result) {
        // A null result or null state is ignored, and the wrapped delegate is told nothing about
        // it.
        if (result == null || result.state() == null) return;

        // Only the literal Success matches, with letter case and surrounding whitespace ignored: "
        // SUCCESS " trims to "SUCCESS" and takes this branch, while "Successful" does not and is
        // treated as a failure.
        if ("Success".equalsIgnoreCase(result.state().trim())) {
            // The whole response is wrapped as the payment result; unlike the administration
            // adapter, there is no nested last-payment result.
            PaymentResult paymentResult = PaymentResult.success(new ConvertibleResultWrapper(result));
            paymentDelegate.onPaymentSuccess(paymentResult);
        } else {
            // Every other non-null state, whatever its value, is treated as a failed payment;
            // there are no separate timeout or lost-connection branches.
            final PaymentResult paymentResult = PaymentResult.failure(new ConvertibleResultWrapper(result));
            // The typed onPaymentError comes first, followed by onError with the fixed
            // PAYMENT_ERROR code and the same failure result attached.
            paymentDelegate.onPaymentError(paymentResult);
            paymentDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.PAYMENT_ERROR, paymentResult));
        }
    }

    @Override
    public void printCustomerReceiptAndSignature(final PaymentReceipt paymentReceipt) {
        androidMainLoopSchedulerInstance.execute( () -> printCustomerReceiptAndSignatureNow(paymentReceipt) );
    }

    private void printCustomerReceiptAndSignatureNow(PaymentReceipt paymentReceipt) {
        paymentDelegate.printCustomerReceiptAndSignature(paymentReceipt);
    }

    @Override
    public void printDccOffer(PaymentReceipt paymentReceipt) {
        // Posted to the main loop like the other forwarders; this callback exists only on the
        // transaction delegate.
        androidMainLoopSchedulerInstance.execute( () -> printDccOfferNow(paymentReceipt) );
    }

    private void printDccOfferNow(PaymentReceipt paymentReceipt) {
        paymentDelegate.printDccOffer(paymentReceipt);
    }

    @Override
    public void printJournalReceipt(final PaymentReceipt paymentReceipt) {
        androidMainLoopSchedulerInstance.execute( () -> printJournalReceiptNow(paymentReceipt) );
    }

    private void printJournalReceiptNow(PaymentReceipt paymentReceipt) {
        paymentDelegate.printJournalReceipt(paymentReceipt);
    }

    @Override
    public void printMerchantReceiptAndSignature(final PaymentReceipt paymentReceipt) {
        androidMainLoopSchedulerInstance.execute( () -> printMerchantReceiptAndSignatureNow(paymentReceipt) );
    }

    private void printMerchantReceiptAndSignatureNow(PaymentReceipt paymentReceipt) {
        paymentDelegate.printMerchantReceiptAndSignature(paymentReceipt);
    }

    @Override
    public void showOnCustomerDisplay(final MainTextRequest mainTextRequest, final DisplayTextRequest displayTextRequest) {
        androidMainLoopSchedulerInstance.execute( () -> showOnCustomerDisplayNow(mainTextRequest, displayTextRequest) );
    }

    private void showOnCustomerDisplayNow(MainTextRequest mainTextRequest, DisplayTextRequest displayTextRequest) {
        paymentDelegate.showOnCustomerDisplay(mainTextRequest, displayTextRequest);
    }

    @Override
    public void showTerminalOutput(final List<String> lines) {
        androidMainLoopSchedulerInstance.execute( () -> showTerminalOutputNow(lines) );
    }

    private void showTerminalOutputNow(List<String> lines) {
        paymentDelegate.showTerminalOutput(lines);
    }

    @Override
    public void showTerminalOutputLines(List<TextLine> lines) {
        androidMainLoopSchedulerInstance.execute( () -> showTerminalOutputLinesNow(lines) );
    }

    private void showTerminalOutputLinesNow(List<TextLine> lines) {
        paymentDelegate.showTerminalOutputLines(lines);
    }

    @Override
    public void storeEJournal(final String eJournal) {
        androidMainLoopSchedulerInstance.execute( () -> storeEJournalNow(eJournal) );
    }

    private void storeEJournalNow(String eJournal) {
        paymentDelegate.storeEJournal(eJournal);
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static void d(OpiPaymentDelegate delegate, CashierInput cashierInput, InputCallback cashierInputCallback) {
        // Calls askCashierInputAsync directly and skips the main-loop hop, so the wrapped call is
        // queued on the executor straight from the caller's thread.
        delegate.askCashierInputAsync(cashierInput, cashierInputCallback);
    }
}
