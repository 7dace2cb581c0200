/*
 * Delivers successful payment administration results to the terminal delegate. A success result
 * does not reach the delegate directly: successCallback wraps it in a scheduled callback on the
 * inherited main loop scheduler. The static notifySuccess and c let code outside the class reach
 * the private method that hands the result to the delegate.
 */
package eu.elnerex.mapi.opi.de.payment.administration;

import com.brideto.cashbox.model.devices.printer.ScheduledCallback;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.OpiOutputStateMachine;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;

/**
 * R is the payload type of the PaymentAdministrationResult passed on success.
 */
public abstract class PaymentAdministrationStateMachine<D extends TerminalDelegate, R, F>
    extends OpiOutputStateMachine<D> {

    public
    PaymentAdministrationStateMachine(
        final XmlSerializer             aSerializer,
        final OpiService                anOpiService,
        final ExternalTerminal          aTerminal
        ) {
        super(aSerializer, anOpiService, aTerminal);
    }

    public 
    void successCallback(final PaymentAdministrationResult<R> anOutputResult) {
        // Passes this machine, the result and the number 5 to a ScheduledCallback, and submits it
        // to the scheduler instead of calling the delegate itself.
        androidMainLoopSchedulerInstance.execute(new ScheduledCallback(this, anOutputResult, 5) );
    }

    private void
    notifyDelegateSuccess(
        final PaymentAdministrationResult<R> anOutputResult
        ) {
        delegate.onPaymentAdministrationSuccess(anOutputResult);
    }

    /**
     * Raw parameter types let callers that hold untyped references pass any machine and result.
     * The call can reach the private method because it runs inside the same class.
     */
    public static void
    notifySuccess(
        final PaymentAdministrationStateMachine aStateMachine,
        final PaymentAdministrationResult       aResult
        ) {
        aStateMachine.notifyDelegateSuccess(aResult);
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static void c(PaymentAdministrationStateMachine aStateMachine, PaymentAdministrationResult aResult) {
        notifySuccess(aStateMachine, aResult);
    }
}
