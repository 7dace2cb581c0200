/*
 * Runs a single call-TMS request against a payment terminal as a chain of states and reports the
 * outcome to a TerminalDelegate. The public callTMS registers the machine with OpiService and
 * moves to connecting; the connected callback then leads to building and sending the request. The
 * sending thread blocks until received parses the reply and counts the latch down. The reply's
 * overall result, or an error that a connection, timeout or parse callback stored in the shared
 * error field, selects the success, failure or error state. Each of these queues a CallTMSOutcome
 * with the scheduler and moves to finalising, which disconnects and unregisters.
 */
package eu.elnerex.mapi.opi.de.payment.administration.callTMS;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentResult;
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
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.ServiceResponse;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

import java.util.concurrent.CountDownLatch;

public class CallTMSStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, PaymentResult, Void> implements Channel0Client.Delegate {

    /**
     * Parsed reply, assigned only in received. handleMessageReceived and the success and failure
     * notifications read it, so they depend on a service response having arrived.
     */
    private ServiceResponse serviceResponse;
    /**
     * Initialisation parameter from the constructor, passed unchanged into the call-TMS service
     * request.
     */
    private String callTMS;

    public CallTMSStateMachine(XmlSerializer xmlSerializer, OpiService opiService, String initialisationParameter, ExternalTerminal externalTerminal) {
        super(xmlSerializer, opiService, externalTerminal);
        this.callTMS = initialisationParameter;
    }

    /**
     * Logs the action with the description of the stored error, so error must not be null here.
     * Within this class, every path into the error state assigns error first. Code 2 makes the
     * outcome run onCommunicateErrorState.
     */
    private void communicateErrorState() {
        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder().terminal_action_type("call tms");
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal,
                                                                        builder)
                                                   .terminal_action_result(error.description())
                                                   .terminal_action_status(LogStatus.COMPLETED),
                                       LogType.TERMINAL_ACTION,
                                       logger);
        androidMainLoopSchedulerInstance.execute(new CallTMSOutcome(this, 2));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Code 1 maps to onCommunicateFailureState. The delegate is told when the scheduler runs the
     * outcome, not here, and the machine moves to finalising either way.
     */
    private void communicateFailureState() {
        androidMainLoopSchedulerInstance.execute(new CallTMSOutcome(this, 1));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Code 0 maps to onCommunicateSuccessState.
     */
    private void communicateSuccessState() {
        androidMainLoopSchedulerInstance.execute(new CallTMSOutcome(this, 0));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * These public static bridges let CallTMSOutcome reach the private notification methods.
     */
    public static void runCommunicateFailureState(CallTMSStateMachine callTMSStateMachine) {
        callTMSStateMachine.onCommunicateFailureState();
    }

    public static void runCommunicateErrorState(CallTMSStateMachine callTMSStateMachine) {
        callTMSStateMachine.onCommunicateErrorState();
    }

    public static void runCommunicateSuccessState(CallTMSStateMachine callTMSStateMachine) {
        callTMSStateMachine.onCommunicateSuccessState();
    }

    /**
     * Undoes the connection and the addDelegate registration made in callTMS.
     */
    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    /**
     * Reports the same stored error twice: once as the bare MAPIError and once wrapped in an Error
     * result.
     */
    private void onCommunicateErrorState() {
        delegate.onError(error);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
    }

    /**
     * Builds a failure result from the reply's overall result and reports it as an administration
     * error. It then reports the same result again, wrapped in an Error with
     * FAILED_TO_CONNECT_TO_TERMINAL.
     */
    private void onCommunicateFailureState() {
        PaymentAdministrationResult paymentAdministrationResult = PaymentAdministrationResult.failure(serviceResponse.overallResult());
        delegate.onPaymentAdministrationError(paymentAdministrationResult);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL, paymentAdministrationResult));
    }

    private void onCommunicateSuccessState() {
        delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(serviceResponse));
    }

    /**
     * Sends the message, then blocks the calling thread on a new one-count latch kept in the
     * shared latch field. received releases it through latchCountdown.
     */
    private void sendToTerminal(String toSend) {
        opiService.sendToTerminal(toSend);
        CountDownLatch latch = this.latch = new CountDownLatch(1);
        try {
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch " + e);
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
        // If received set an error for a non-service reply, or the catch above set one, the
        // machine goes to the error state. Otherwise the parsed reply decides between success and
        // failure.
        if (error != null) {
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        } else {
            handleMessageReceived();
        }
    }

    /**
     * Entry point. It must run first, because every notification method uses the delegate set
     * here.
     */
    public void callTMS(TerminalDelegate terminalDelegate) {
        MPALogging.log("CallTMS started");
        this.delegate = terminalDelegate;
        opiService.addDelegate(this);
        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    @Override
    public void connected() {
        moveTo(OpiStateMachine.State.SEND_CALLTMS_MESSAGE);
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    /**
     * Skipped once a response timeout has been recorded, so RESPONSE_TIMEOUT stays the reported
     * error and the move to the error state is not repeated.
     */
    @Override
    public void connectionLost() {
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void handleMessageReceived() {
        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder().terminal_action_type("call tms");
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal,
                                                                        builder)
                                                   .terminal_action_result(serviceResponse.overallResult().toString())
                                                   .terminal_action_status(LogStatus.COMPLETED),
                                       LogType.TERMINAL_ACTION,
                                       logger);
        // Only an overall result equal to SUCCESS leads to the success state. Any other
        // ResultState goes to the failure state.
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_FAILURE_STATE);
        }
    }

    @Override
    public void received(String received) {
        response = received;
        if (isServiceResponse(received)) {
            serviceResponse = fromXml(received, ServiceResponse.class);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
        }
        // Runs on both branches and pairs with the latch awaited in sendToTerminal. When that wait
        // returns, either serviceResponse or error has been set.
        latchCountdown();
    }

    @Override
    public void runState() {
        MPALogging.log("Handling state: " + state);
        // Each handled state maps to one step. Any state without a case here does nothing.
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                break;
            case SEND_CALLTMS_MESSAGE:
                callTMS();
                break;
            case COMMUNICATE_SUCCESS_STATE:
                communicateSuccessState();
                break;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                break;
            case COMMUNICATE_FAILURE_STATE:
                communicateFailureState();
                break;
            case FINALISING:
                finalising();
                break;
            default:
                break;
        }
    }

    @Override
    public void t2Timeout() {
        // Storing RESPONSE_TIMEOUT here also makes a later connectionLost call do nothing.
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    private void callTMS() {
        // The request carries the inherited workstation id and terminal, single-socket mode and
        // the initialisation parameter.
        String callTMSXmlMessage = toXml(ServiceRequest.callTMS(workstationId, SocketMode.SINGLE, terminal, callTMS));
        sendToTerminal(callTMSXmlMessage);
    }

}
