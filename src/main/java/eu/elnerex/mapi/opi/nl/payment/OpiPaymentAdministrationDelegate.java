/*
 * Adapts the Delegate callbacks onto a core TerminalDelegate that handles payment administration.
 * Each overridden callback is posted to the shared AndroidMainLoopScheduler and then forwarded
 * one-to-one to the wrapped delegate. Cashier input and terminal menu requests take a second hop:
 * the main-loop task hands them to the supplied ExecutorService, so the wrapped call runs wherever
 * that executor runs it. Results arrive through onResult, which sorts them by their trimmed state
 * string into a success, failure, timeout or lost-connection report. The only state kept is the
 * three final fields set at construction.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Menu;
import eu.elnerex.mapi.core.MenuInputCallback;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.CashierInput;
import eu.elnerex.mapi.core.payment.DisplayTextRequest;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.MainTextRequest;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.nl.domain.Delegate;
import eu.elnerex.mapi.opi.nl.domain.Result;
import text.util.ValueChecks;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class OpiPaymentAdministrationDelegate<T, F> implements Delegate {

    /**
     * The core delegate that every callback is finally forwarded to; it is final, so all scheduled
     * tasks target the same instance.
     */
    private final TerminalDelegate paymentAdministrationDelegate;
    /**
     * Fetched from the scheduler's singleton accessor when this object is built; every overridden
     * callback enqueues its work here instead of calling the delegate on the caller's thread.
     */
    private final AndroidMainLoopScheduler androidMainLoopSchedulerInstance = AndroidMainLoopScheduler.instance();
    /**
     * Supplied by the caller and only ever submitted to; this class never shuts it down, so its
     * lifetime stays with whoever created it.
     */
    private final ExecutorService executorService;

    public OpiPaymentAdministrationDelegate(final TerminalDelegate paymentAdministrationDelegate, final ExecutorService executorService) {
        this.paymentAdministrationDelegate = paymentAdministrationDelegate;
        this.executorService = executorService;
    }

    @Override
    public void askCashierInput(final CashierInput cashierInput, final InputCallback cashierInputCallback) {
        // This path has two hops: the main-loop task does not call the delegate itself but
        // resubmits the call to the executor through askCashierInputAsync.
        androidMainLoopSchedulerInstance.execute( () -> askCashierInputAsync(cashierInput, cashierInputCallback) );
    }

    /**
     * Last step of the two-hop path, reached only through a task queued on the executor.
     */
    private void askCashierInputNow(CashierInput cashierInput, InputCallback cashierInputCallback) {
        paymentAdministrationDelegate.askCashierInput(cashierInput, cashierInputCallback);
    }

    // Runs the request on the executor service
    private void askCashierInputAsync(CashierInput cashierInput, InputCallback cashierInputCallback) {
        // execute only queues the call, so the main-loop task that reached this point returns
        // without waiting for the wrapped askCashierInput to finish.
        executorService.execute(() -> askCashierInputNow(cashierInput, cashierInputCallback));
    }

    @Override
    public void askCustomerIdentification(final Callback callback) {
        // Single hop: the wrapped call runs inside the main-loop task itself, and every forwarder
        // below follows this pattern except the menu request.
        androidMainLoopSchedulerInstance.execute( () -> askCustomerIdentificationNow(callback) );
    }

    private void askCustomerIdentificationNow(Callback callback) {
        paymentAdministrationDelegate.askCustomerIdentification(callback);
    }

    @Override
    public void askCustomerSignature(final Callback callback) {
        androidMainLoopSchedulerInstance.execute( () -> askCustomerSignatureNow(callback));
    }

    private void askCustomerSignatureNow(Callback callback) {
        paymentAdministrationDelegate.askCustomerSignature(callback);
    }

    @Override
    public void askMerchantSignature(final Callback callback) {

        androidMainLoopSchedulerInstance.execute( () -> askMerchantSignatureNow(callback) );
    }

    private void askMerchantSignatureNow(final Callback callback) {
        paymentAdministrationDelegate.askMerchantSignature(callback);
    }

    @Override
    public void cardUID(final String cardUID) {
        androidMainLoopSchedulerInstance.execute( () -> cardUIDNow(cardUID) );
    }

    private void cardUIDNow(final String cardUID) {
        paymentAdministrationDelegate.cardUID(cardUID);
    }

    @Override
    public void eReceipt(final EReceiptRequest eReceiptRequest) {
        androidMainLoopSchedulerInstance.execute( () -> eReceiptNow(eReceiptRequest) );
    }

    private void eReceiptNow(final EReceiptRequest eReceiptRequest) {
        paymentAdministrationDelegate.eReceipt(eReceiptRequest);
    }

    @Override
    public void onResult(final Result result) {
        // The result is classified inside the main-loop task, so every report that handleResult
        // makes reaches the wrapped delegate from that task.
        androidMainLoopSchedulerInstance.execute( () -> handleResult(result) );
    }

    private void handleResult(final Result result) {
        // A missing result or missing state is dropped silently; in that case the wrapped delegate
        // receives neither a success callback nor an error callback.
        if (result == null || result.state() == null) return;

        // States are compared with ResultState names case-insensitively after surrounding
        // whitespace is trimmed, so padding or letter case in the state string does not change
        // which branch runs.
        if (ResultState.SUCCESS.toString().equalsIgnoreCase(result.state().trim())) {
            // Report the last payment's result when one is present
            if (result.lastPaymentResult() != null) {
                // When the result carries the previous payment's outcome, that inner result is
                // wrapped as a successful PaymentResult and nested inside the administration
                // success; the outer response itself is not wrapped.
                final PaymentAdministrationResult paymentAdministrationResult = PaymentAdministrationResult.success(PaymentResult.success(new ConvertibleResultWrapper(result.lastPaymentResult())));
                paymentAdministrationDelegate.onPaymentAdministrationSuccess(paymentAdministrationResult);
            } else {
                // Without a last payment result, the whole response is wrapped directly and
                // reported as the administration success.
                final PaymentAdministrationResult paymentAdministrationResult = PaymentAdministrationResult.success(new ConvertibleResultWrapper(result));
                paymentAdministrationDelegate.onPaymentAdministrationSuccess(paymentAdministrationResult);
            }
        } else if (ResultState.FAILURE.toString().equalsIgnoreCase(result.state().trim())
                || ResultState.TERMINAL_ALREADY_ACTIVATED.toString().equalsIgnoreCase(result.state().trim())
                || ResultState.PRINT_LAST_TICKET.toString().equalsIgnoreCase(result.state().trim())
                || ResultState.ABORTED.toString().equalsIgnoreCase(result.state().trim())) {
            // All four states are reported as failures, including TERMINAL_ALREADY_ACTIVATED and
            // PRINT_LAST_TICKET. The delegate gets the typed administration failure first and the
            // generic error second.
            final PaymentAdministrationResult paymentAdministrationResult = PaymentAdministrationResult.failure(new ConvertibleResultWrapper(result));
            paymentAdministrationDelegate.onPaymentAdministrationError(paymentAdministrationResult);
            // The error code is the result's own error when ValueChecks.isPresent accepts it, and
            // PAYMENT_ADMINISTRATION_ERROR otherwise; the same failure result is attached so
            // onError handlers can inspect it.
            paymentAdministrationDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(ValueChecks.isPresent(result.error()) ?
                    result.error() : MAPIError.PAYMENT_ADMINISTRATION_ERROR,
                     paymentAdministrationResult));

        } else if (ResultState.TIMED_OUT.toString().equalsIgnoreCase(result.state().trim())) {
            // A timeout is reported through both onError overloads, first as the bare code and
            // then wrapped in an Error. No result is attached, because this path builds none.
            paymentAdministrationDelegate.onError(MAPIError.RESPONSE_TIMEOUT);
            paymentAdministrationDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.RESPONSE_TIMEOUT));
        } else {
            // Any state not matched above ends up here and is reported as a lost terminal
            // connection, again through both onError overloads.
            paymentAdministrationDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            paymentAdministrationDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    @Override
    public void printCustomerReceiptAndSignature(final PaymentReceipt paymentReceipt) {
        androidMainLoopSchedulerInstance.execute( () -> printCustomerReceiptAndSignatureNow(paymentReceipt) );
    }

    private void printCustomerReceiptAndSignatureNow(PaymentReceipt paymentReceipt) {
        paymentAdministrationDelegate.printCustomerReceiptAndSignature(paymentReceipt);
    }

    @Override
    public void printJournalReceipt(final PaymentReceipt paymentReceipt) {
        androidMainLoopSchedulerInstance.execute( () -> printJournalReceiptNow(paymentReceipt) );
    }

    private void printJournalReceiptNow(PaymentReceipt paymentReceipt) {
        paymentAdministrationDelegate.printJournalReceipt(paymentReceipt);
    }

    @Override
    public void printMerchantReceiptAndSignature(final PaymentReceipt paymentReceipt) {
        androidMainLoopSchedulerInstance.execute( () -> printMerchantReceiptAndSignatureNow(paymentReceipt) );
    }

    private void printMerchantReceiptAndSignatureNow(PaymentReceipt paymentReceipt) {
        paymentAdministrationDelegate.printMerchantReceiptAndSignature(paymentReceipt);
    }

    @Override
    public void showOnCustomerDisplay(final MainTextRequest mainTextRequest, final DisplayTextRequest displayTextRequest) {
        androidMainLoopSchedulerInstance.execute( () -> showOnCustomerDisplayNow(mainTextRequest, displayTextRequest) );
    }

    private void showOnCustomerDisplayNow(MainTextRequest mainTextRequest, DisplayTextRequest displayTextRequest) {
        paymentAdministrationDelegate.showOnCustomerDisplay(mainTextRequest, displayTextRequest);
    }

    @Override
    public void showTerminalOutput(final List<String> lines) {
        androidMainLoopSchedulerInstance.execute( () -> showTerminalOutputNow(lines) );
    }

    private void showTerminalOutputNow(List<String> lines) {
        paymentAdministrationDelegate.showTerminalOutput(lines);
    }

    @Override
    public void showTerminalOutputLines(List<TextLine> lines) {
        androidMainLoopSchedulerInstance.execute( () -> showTerminalOutputLinesNow(lines) );
    }

    private void showTerminalOutputLinesNow(List<TextLine> lines) {
        paymentAdministrationDelegate.showTerminalOutputLines(lines);
    }

    @Override
    public void showTerminalOutputMenu(final MenuInputCallback callback, final Menu menu) {
        // This is the second two-hop path: the main-loop task only hands the menu request to the
        // executor through showTerminalOutputMenuAsync.
        androidMainLoopSchedulerInstance.execute( () -> showTerminalOutputMenuAsync(callback, menu) );
    }

    private void showTerminalOutputMenuNow(MenuInputCallback callback, Menu menu) {
        paymentAdministrationDelegate.showTerminalOutputMenu(callback, menu);
    }

    // Runs the request on the executor service
    private void showTerminalOutputMenuAsync(MenuInputCallback callback, Menu menu) {
        // Queuing on the executor lets this main-loop task return while the wrapped
        // showTerminalOutputMenu is still pending or running.
        executorService.execute(() -> showTerminalOutputMenuNow(callback, menu));
    }

    @Override
    public void stopMenu() {
        // The method reference captures the final delegate field when the task is created.
        // stopMenu does not go through the executor, so it may run on the main loop while a menu
        // request is still running on an executor thread.
        androidMainLoopSchedulerInstance.execute(paymentAdministrationDelegate::stopMenu);
    }

    @Override
    public void storeEJournal(final String eJournal) {
        androidMainLoopSchedulerInstance.execute( () -> storeEJournalNow(eJournal) );
    }
    private void storeEJournalNow(String eJournal) {
        paymentAdministrationDelegate.storeEJournal(eJournal);
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static void i(OpiPaymentAdministrationDelegate delegate, CashierInput cashierInput, InputCallback cashierInputCallback) {
        // Calls askCashierInputAsync directly and skips the main-loop hop, so the wrapped call is
        // queued on the executor straight from the caller's thread.
        delegate.askCashierInputAsync(cashierInput, cashierInputCallback);
    }

    public static void p(OpiPaymentAdministrationDelegate delegate, MenuInputCallback callback, Menu menu) {
        // Same shortcut for menus: the request goes straight to the executor without first being
        // posted to the main loop.
        delegate.showTerminalOutputMenuAsync(callback, menu);
    }
}
