/*
 * Runs a startup exchange with the payment terminal as a state machine. startup(TerminalDelegate)
 * registers the machine with OpiService and moves to CONNECT_TO_TERMINAL, connected() moves on to
 * SEND_STARTUP_MESSAGE, and runState hands each state to one handler. The send blocks on a
 * one-shot latch; received() parses a service response or records an unknown-message error, then
 * releases it. handleMessageReceived picks success or failure from the overall result, every
 * outcome ends in FINALISING, which disconnects and unregisters, and error and failure reports
 * reach the delegate through a queued StartUpTask.
 */
package eu.elnerex.mapi.opi.de.payment.administration.startup;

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

public class StartUpStateMachine
        extends PaymentAdministrationStateMachine<TerminalDelegate, PaymentResult, Void>
        implements Channel0Client.Delegate {

    /**
     * Set by received() only when the reply is a service response; the success, failure and
     * logging steps read it.
     */
    private ServiceResponse serviceResponse;

    public StartUpStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal externalTerminal) {
        super(xmlSerializer, opiService, externalTerminal);
    }

    /**
     * Logs the error as a completed startup action, queues StartUpTask step 0 for the error
     * report, then finalises; error must be non-null here.
     */
    private void communicateErrorState() {
        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder().terminal_action_type("startup");
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, builder)
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, logger);
        androidMainLoopSchedulerInstance.execute(new StartUpTask(this, 0));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Queues step 1, whose failure report reads serviceResponse.
     */
    private void communicateFailureState() {
        androidMainLoopSchedulerInstance.execute(new StartUpTask(this, 1));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * The overall result is converted by name into a ResultState: SUCCESS wraps the response as a
     * previous-payment success, anything else as a previous-payment failure. This callback runs
     * directly, not through StartUpTask.
     */
    private void communicateSuccessState() {
        successCallback(PaymentAdministrationResult.success(
                ResultState.SUCCESS.equals(ResultState.from(serviceResponse.overallResult().name()))
                        ? PaymentResult.previousPaymentSuccess(serviceResponse)
                        : PaymentResult.previousPaymentFailure(serviceResponse)));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    public static void runErrorCallback(StartUpStateMachine machine) {
        machine.errorCallback();
    }

    public static void runFailureCallback(StartUpStateMachine machine) {
        machine.failureCallback();
    }

    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void errorCallback() {
        delegate.onError(error);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
    }

    /**
     * The failure carries only the overall result and is reported under the
     * FAILED_TO_CONNECT_TO_TERMINAL code.
     */
    private void failureCallback() {
        final PaymentAdministrationResult result = PaymentAdministrationResult.failure(serviceResponse.overallResult());
        delegate.onPaymentAdministrationError(result);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL,
                result));
    }

    /**
     * Same blocking exchange as the service menu: send, wait on a fresh latch, then continue in
     * handleMessageReceived if no error was set, otherwise go to the error state; an interrupt
     * counts as a lost connection.
     */
    private void send(String xmlMessage) {
        opiService.sendToTerminal(xmlMessage);
        CountDownLatch latch = this.latch = new CountDownLatch(1);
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

    private void startup() {
        send(toXml(ServiceRequest.startup(workstationId, SocketMode.SINGLE, terminal)));
    }

    @Override
    public void connected() {
        moveTo(OpiStateMachine.State.SEND_STARTUP_MESSAGE);
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    /**
     * After a timeout the connection drop is ignored, so RESPONSE_TIMEOUT stays the reported error
     * and the error state is entered once.
     */
    @Override
    public void connectionLost() {
        if (!MAPIError.RESPONSE_TIMEOUT.equals(this.error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    /**
     * Reached from send only when the latch opened without an error, so serviceResponse has just
     * been parsed; logs the overall result and takes the success state only for
     * ResultState.SUCCESS.
     */
    @Override
    public void handleMessageReceived() {
        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder().terminal_action_type("startup");
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, builder)
                .terminal_action_result(serviceResponse.overallResult().toString())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, logger);
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_FAILURE_STATE);
        }
    }

    @Override
    public void received(String response) {
        this.response = response;
        if (isServiceResponse(response)) {
            serviceResponse = fromXml(response, ServiceResponse.class);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
        }
        latchCountdown();
    }

    /**
     * States without a case here fall through the switch and do nothing.
     */
    @Override
    public void runState() {
        MPALogging.log("Handling state: " + state);
        switch (state) {
            case CONNECT_TO_TERMINAL -> connectToTerminal();
            case SEND_STARTUP_MESSAGE -> startup();
            case COMMUNICATE_SUCCESS_STATE -> communicateSuccessState();
            case COMMUNICATE_ERROR_STATE -> communicateErrorState();
            case COMMUNICATE_FAILURE_STATE -> communicateFailureState();
            case FINALISING -> finalising();
        }
    }

    /**
     * Registering as delegate before connecting lets the connection callbacks reach this machine.
     */
    public void startup(TerminalDelegate terminalDelegate) {
        MPALogging.log("Repeat last payment started");
        this.delegate = terminalDelegate;
        opiService.addDelegate(this);
        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    @Override
    public void t2Timeout() {
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }
}
