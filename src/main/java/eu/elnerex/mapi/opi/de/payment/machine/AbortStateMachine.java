/*
 * Sends an OPI card-service abort over the existing terminal connection and reports the outcome to
 * a TerminalDelegate. abort stores the delegate and enters START_ABORT. runState there sends the
 * request and blocks on a latch that received releases when a response with the same request id
 * arrives. FINALIZING_ABORT logs the result and picks a success, abort-error or general-error
 * state, each of which hands an AbortStateMachineAction with code 2, 1 or 0 to the main-loop
 * scheduler. Connection callbacks and t2Timeout record an error and jump straight to the general
 * error state. The machine registers as an OPI delegate when built and unregisters in
 * FINALIZING_ABORT.
 */
package eu.elnerex.mapi.opi.de.payment.machine;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.CardServiceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiOutputStateMachine;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AbortStateMachine extends OpiOutputStateMachine<TerminalDelegate> implements Channel0Client.Delegate {
    /**
     * Seconds START_ABORT waits for the matching response before it calls opiService.t2Timeout.
     */
    protected static final long T2_TIMEOUT_IN_SECONDS = 6;
    /**
     * Null means no failure has been recorded. Callbacks and runState set it, and FINALIZING_ABORT
     * branches on it.
     */
    private MAPIError error;
    private CountDownLatch latch;
    private CardServiceRequest request;
    private CardServiceResponse response;


    public AbortStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal externalTerminal) {
        super(xmlSerializer, opiService, externalTerminal);
        // Registered at construction so that received and the connection callbacks reach this
        // machine when the abort is sent.
        opiService.addDelegate(this);
    }


    /**
     * Static entry points that forward to the private deliver methods, which all report through
     * the delegate set by abort.
     */
    public static void notifyPaymentAdministrationSuccess(AbortStateMachine stateMachine) {
        stateMachine.deliverPaymentAdministrationSuccess();
    }

    public static void notifyPaymentAdministrationFailure(AbortStateMachine stateMachine) {
        stateMachine.deliverPaymentAdministrationFailure();
    }

    public static void notifyDelegateError(AbortStateMachine stateMachine) {
        stateMachine.deliverError();
    }


    private void deliverError() {
        delegate.onError(error);
        delegate.onError(new Error(error));
    }

    private void deliverPaymentAdministrationFailure() {
        // Relies on response having been stored. The failure is reported twice: as a
        // payment-administration error and as an ABORT_ERROR Error that carries the same result.
        PaymentAdministrationResult errorResult = PaymentAdministrationResult.failure(response.overallResult());
        delegate.onPaymentAdministrationError(errorResult);
        delegate.onError(new Error(MAPIError.ABORT_ERROR, errorResult));
    }

    private void deliverPaymentAdministrationSuccess() {
        delegate.onPaymentAdministrationSuccess(
                PaymentAdministrationResult.success(response.overallResult())
        );
    }

    public void abort(TerminalDelegate delegate) {
        MPALogging.log("Aborting");
        // The delegate must be stored before the state change, because every deliver method
        // reports through it.
        this.delegate = delegate;

        moveTo(OpiStateMachine.State.START_ABORT);
    }

    /**
     * Delegated functions
     */

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // An existing RESPONSE_TIMEOUT is kept, so a connection drop that follows a timeout still
        // reports the timeout as the cause.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void received(String xml) {
        CardServiceResponse response = fromXml(xml, CardServiceResponse.class);

        // A response with a different request id is ignored, and the latch stays closed.
        if (response != null && request.requestId().equals(response.requestId())) {
            this.response = response;
            latch.countDown();
        }
    }

    @Override
    public void runState() {
        switch (state) {

            case START_ABORT:
                // A new latch per abort ensures that only a response to this request can release
                // the wait below.
                latch = new CountDownLatch(1);
                request = CardServiceRequest.abort(workstationId, SocketMode.SINGLE, terminal);
                if (opiService != null && opiService.isConnected()) {
                    opiService.sendToTerminal(toXml(request));

                    try {
                        // await returns false when six seconds pass without a matching response.
                        if (!latch.await(T2_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)) {
                            MPALogging.log("T2 timeout while waiting for terminal response");
                            opiService.t2Timeout();
                        }
                    } catch (InterruptedException e) {
                        // An interrupted wait is recorded as a lost connection.
                        error = MAPIError.TERMINAL_CONNECTION_LOST;
                    }
                } else {
                    error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
                }
                moveTo(OpiStateMachine.State.FINALIZING_ABORT);
                return;

            case FINALIZING_ABORT:
                OpiStateMachine.State nextState;
                // With no error recorded, the stored response's overall result is logged and
                // chooses the next state.
                if (error == null) {
                    ElkLogger elkLogger = ElkLogger.instance();
                    LogRequest.LogRequestBuilder logRequestBuilder = OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                                    .terminal_action_type("abort on same connection"))
                            .terminal_action_result(response.overallResult().toString())
                            .terminal_action_status(LogStatus.COMPLETED);

                    OpiChHelpers.logTerminalAction(logRequestBuilder, LogType.TERMINAL_ACTION, elkLogger);
                    // ABORTED counts as success as well as SUCCESS, because the terminal reporting
                    // the transaction as aborted is the aim of this request; any other result
                    // leads to the abort-error state.
                    if (ResultState.SUCCESS.equals(response.overallResult()) || ResultState.ABORTED.equals(response.overallResult())) {
                        nextState = OpiStateMachine.State.COMMUNICATE_ABORT_SUCCESS_STATE;
                    } else {
                        nextState = OpiStateMachine.State.COMMUNICATE_ABORT_ERROR_STATE;
                    }
                } else {
                    nextState = OpiStateMachine.State.COMMUNICATE_ERROR_STATE;
                }
                moveTo(nextState);
                // Unregistering after the move means later terminal messages no longer reach this
                // machine.
                opiService.removeDelegate(this);
                return;

            case COMMUNICATE_ERROR_STATE:
                ElkLogger elkLogger = ElkLogger.instance();
                // The recorded error's description becomes the logged action result, so error must
                // be set before this state is entered.
                LogRequest.LogRequestBuilder logRequestBuilder = OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                                .terminal_action_type("abort on same connection"))
                        .terminal_action_result(this.error.description())
                        .terminal_action_status(LogStatus.COMPLETED);

                OpiChHelpers.logTerminalAction(logRequestBuilder, LogType.TERMINAL_ACTION, elkLogger);
                // Code 0 marks the general error path, 1 the abort-error path and 2 the success
                // path.
                androidMainLoopSchedulerInstance.execute(new AbortStateMachineAction(this, 0));
                return;

            case COMMUNICATE_ABORT_ERROR_STATE:
                androidMainLoopSchedulerInstance.execute(new AbortStateMachineAction(this, 1));
                return;

            case COMMUNICATE_ABORT_SUCCESS_STATE:
                androidMainLoopSchedulerInstance.execute(new AbortStateMachineAction(this, 2));
        }
    }

    @Override
    public void t2Timeout() {
        // Marking the timeout here also stops connectionLost from overwriting it afterwards.
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connected() {
    }


}
