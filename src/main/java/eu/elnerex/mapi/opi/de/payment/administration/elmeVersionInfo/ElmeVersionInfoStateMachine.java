/*
 * Runs an "elme version info" request against an external terminal as a state machine.
 * elmeVersionInfo(delegate) registers with the OPI service and moves to CONNECT_TO_TERMINAL, and
 * connected() then moves to ELME_VERSION_INFO. That state sends a service request and blocks on a
 * latch until received() parses the reply and counts the latch down. handleMessageReceived then
 * logs the overall result and picks the success or failure state. Connection failure, connection
 * loss and a T2 timeout set error and move to the error state. Success is reported directly, error
 * and failure are posted to the main-loop scheduler through ElmeVersionInfoTask, and each of these
 * three states ends in FINALISING.
 */
package eu.elnerex.mapi.opi.de.payment.administration.elmeVersionInfo;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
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

public class ElmeVersionInfoStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, PaymentResult, Void> implements Channel0Client.Delegate {

    /**
     * Set by received() only when the reply is a service response; otherwise error is set instead,
     * so handleMessageReceived is reached only when this was parsed.
     */
    private ServiceResponse serviceResponse;

    public ElmeVersionInfoStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal terminal) {
        super(xmlSerializer, opiService, terminal);
    }

    /**
     * Calls description() on error, so error must already be set. Code 0 makes ElmeVersionInfoTask
     * call runErrorCallback on the main loop.
     */
    private void communicateErrorState() {
        ElkLogger elkLogger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("elme version info"))
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, elkLogger);
        androidMainLoopSchedulerInstance.execute(new ElmeVersionInfoTask(this, 0));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Code 1, or any non-zero code, makes the task call runFailureCallback. That callback reads
     * serviceResponse, which is set on this path because it comes after a parsed reply whose
     * result was not SUCCESS.
     */
    private void communicateFailureState() {
        androidMainLoopSchedulerInstance.execute(new ElmeVersionInfoTask(this, 1));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Runs on the state-running thread rather than through the scheduler, and passes the whole
     * parsed response.
     */
    private void communicateSuccessState() {
        successCallback(PaymentAdministrationResult.success(serviceResponse));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Static entry points let ElmeVersionInfoTask reach the private callbacks.
     */
    public static void runFailureCallback(ElmeVersionInfoStateMachine elmeVersionInfoStateMachine) {
        elmeVersionInfoStateMachine.failureCallback();
    }

    public static void runErrorCallback(ElmeVersionInfoStateMachine elmeVersionInfoStateMachine) {
        elmeVersionInfoStateMachine.errorCallback();
    }

    /**
     * Closes the terminal connection and unregisters this machine, so later OPI events no longer
     * reach it.
     */
    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void errorCallback() {
        delegate.onError(new Error(error));
    }

    /**
     * Wraps the terminal's overall result in a failure result and reports it under
     * FAILED_TO_CONNECT_TO_TERMINAL.
     */
    private void failureCallback() {
        PaymentAdministrationResult paymentAdministrationResult = PaymentAdministrationResult.failure(serviceResponse.overallResult());
        delegate.onError(new Error(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL, paymentAdministrationResult));
    }

    /**
     * Blocks the calling thread until received() calls latchCountdown. Afterwards, a null error
     * means a parsed reply. A set error, for example the unknown-message error from received(),
     * leads to the error state.
     */
    private void sendToTerminal(String xml) {

        opiService.sendToTerminal(xml);
        latch = new CountDownLatch(1);
        try {
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch " + e);
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);

        }
        if (error == null) {
            handleMessageReceived();
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void connected() {
        moveTo(OpiStateMachine.State.ELME_VERSION_INFO);
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    /**
     * A RESPONSE_TIMEOUT already set by t2Timeout is kept. A connection lost after the timeout
     * therefore neither overwrites it nor moves to the error state again.
     */
    @Override
    public void connectionLost() {

        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    /**
     * Sets the delegate and registers before connecting, so the connection callbacks reach this
     * machine and the final callbacks have a delegate.
     */
    public void elmeVersionInfo(TerminalDelegate terminalDelegate) {
        MPALogging.log("Elme Version Info started");
        this.delegate = terminalDelegate;
        opiService.addDelegate(this);
        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    /**
     * Example: an overall result of SUCCESS leads to COMMUNICATE_SUCCESS_STATE, and any other
     * ResultState leads to COMMUNICATE_FAILURE_STATE.
     */
    @Override
    public void handleMessageReceived() {
        ElkLogger elkLogger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder()
                .terminal_action_type("elme version info"))
                .terminal_action_result(serviceResponse.overallResult().toString())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, elkLogger);

        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_FAILURE_STATE);
        }
    }

    /**
     * The latch is counted down whether or not the XML parsed, so sendToTerminal wakes even for an
     * unknown message and sees the error.
     */
    @Override
    public void received(String xml) {
        this.response = xml;

        if (isServiceResponse(xml)) {
            serviceResponse = fromXml(xml, ServiceResponse.class);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
        }

        latchCountdown();
    }

    /**
     * States without a case here do nothing.
     */
    @Override
    public void runState() {
        MPALogging.log("Handling state: " + state);
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                break;
            case ELME_VERSION_INFO:
                elmeVersionInfo();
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
        }
    }

    @Override
    public void t2Timeout() {
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    /**
     * Builds the version-info request for this workstation in single-socket mode and sends it with
     * the blocking send.
     */
    private void elmeVersionInfo() {
        sendToTerminal(toXml(ServiceRequest.elmeVersionInfo(workstationId, SocketMode.SINGLE, terminal)));
    }
}
