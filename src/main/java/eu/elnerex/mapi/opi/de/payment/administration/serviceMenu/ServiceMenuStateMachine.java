/*
 * Drives one service-menu session with the payment terminal as a state machine. serviceMenu
 * registers the machine as an OpiService delegate and moves to CONNECT_TO_TERMINAL, connected()
 * moves on to START_SERVICE_MENU, and runState hands each state to one handler. Sending blocks on
 * a one-shot CountDownLatch that received() releases; then handleMessageReceived continues the
 * flow, or the machine goes to the error state if the shared error field was set meanwhile.
 * Outcomes meet in the success, failure or error states, all three end in FINALISING, and failure
 * and error reports reach the delegate through a queued ServiceMenuTask.
 */
package eu.elnerex.mapi.opi.de.payment.administration.serviceMenu;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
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
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

import java.util.concurrent.CountDownLatch;

public class ServiceMenuStateMachine
        extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void>
        implements Channel0Client.Delegate {

    private CardServiceRequest request;

    public ServiceMenuStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal externalTerminal) {
        super(xmlSerializer, opiService, externalTerminal);
    }

    /**
     * Logs the error description as a completed terminal action, queues ServiceMenuTask step 0 so
     * errorCallback runs on the scheduler rather than in this handler, then finalises; error must
     * already be set, since its description is read here.
     */
    private void communicateErrorState() {
        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder().terminal_action_type("service menu");
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, builder)
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, logger);
        androidMainLoopSchedulerInstance.execute(new ServiceMenuTask(this, 0));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Queues step 1 for failureCallback; nothing is logged here because serviceResponseReceived
     * already logged the overall result.
     */
    private void communicateFailureState() {
        androidMainLoopSchedulerInstance.execute(new ServiceMenuTask(this, 1));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Unlike the other outcomes, the success callback is called directly on the current thread,
     * carrying the terminal's overall result.
     */
    private void communicateSuccessState() {
        successCallback(PaymentAdministrationResult.success(serviceResponse.overallResult()));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Static entry point that lets ServiceMenuTask reach the private errorCallback.
     */
    public static void runErrorCallback(ServiceMenuStateMachine machine) {
        machine.errorCallback();
    }

    /**
     * Only a display-output request is handled; any other device request ends the session with
     * RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL.
     */
    private void deviceRequestReceived() {
        if (deviceRequest.isDisplayOut()) {
            moveTo(OpiStateMachine.State.DISPLAY_OUTPUT);
        } else {
            stopMachineWithError(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL);
        }
    }

    public static void runFailureCallback(ServiceMenuStateMachine machine) {
        machine.failureCallback();
    }

    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    /**
     * The same error goes to the delegate twice: once as the raw MAPIError and once wrapped in an
     * Error result.
     */
    private void errorCallback() {
        delegate.onError(error);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
    }

    /**
     * Builds a failure result from the whole service response and passes it to
     * onPaymentAdministrationError, then to onError wrapped with OPENING_SERVICE_MENU_FAILED.
     */
    private void failureCallback() {
        final PaymentAdministrationResult result = PaymentAdministrationResult.failure(serviceResponse);
        delegate.onPaymentAdministrationError(result);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.OPENING_SERVICE_MENU_FAILED,
                result));
    }

    /**
     * Answers the pending device request by echoing it through DeviceResponse.from, with null and
     * false as its other arguments, and waits for the next reply.
     */
    private void sendDeviceResponse() {
        sendToTerminal(toXml(DeviceResponse.from(deviceRequest, null, false, workstationId)));
    }

    private void serviceResponseReceived() {
        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder().terminal_action_type("service menu");
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, builder)
                .terminal_action_result(serviceResponse.overallResult().toString())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, logger);
        // Only an overall result equal to ResultState.SUCCESS takes the success path; any other
        // value goes to the failure path.
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_FAILURE_STATE);
        }
    }

    private void startServiceMenu() {
        sendToTerminal(toXml(ServiceRequest.serviceMenu(workstationId, SocketMode.SINGLE, terminal)));
    }

    /**
     * The error is stored before the move so communicateErrorState has a description to log.
     */
    private void stopMachineWithError(MAPIError error) {
        this.error = error;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connected() {
        moveTo(OpiStateMachine.State.START_SERVICE_MENU);
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    /**
     * A timeout already moved the machine to the error state in t2Timeout; if the connection then
     * drops, RESPONSE_TIMEOUT stays the reported error and no second transition happens.
     */
    @Override
    public void connectionLost() {
        if (!MAPIError.RESPONSE_TIMEOUT.equals(this.error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void received(String response) {
        // Only the raw reply is stored before the latch is released; the sender blocked in
        // sendToTerminal then continues.
        this.response = response;
        latchCountdown();
    }

    /**
     * Each state maps to exactly one handler; FINALISING is the last and moves nowhere further.
     */
    @Override
    public void runState() {
        MPALogging.log("Handling state: " + state);
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                return;
            case START_SERVICE_MENU:
                startServiceMenu();
                return;
            case SERVICE_RESPONSE_RECEIVED:
                serviceResponseReceived();
                return;
            case COMMUNICATE_SUCCESS_STATE:
                communicateSuccessState();
                return;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
                return;
            case DISPLAY_OUTPUT:
                displayOutput();
                return;
            case COMMUNICATE_FAILURE_STATE:
                communicateFailureState();
                return;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                return;
            case DEVICE_REQUEST_RECEIVED:
                deviceRequestReceived();
                return;
            case FINALISING:
                finalising();
        }
    }

    /**
     * Sends, then blocks the calling thread on a fresh one-shot latch until received() counts it
     * down. An interrupt is treated as a lost connection. Afterwards a null error means a reply
     * arrived and handleMessageReceived continues; any error set meanwhile, for example by
     * t2Timeout or connectionLost, sends the machine to the error state.
     */
    public void sendToTerminal(String xmlMessage) {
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

    /**
     * The machine is registered as delegate before connecting, so the connection callbacks reach
     * it.
     */
    public void serviceMenu(TerminalDelegate terminalDelegate) {
        MPALogging.log("ServiceMenu started");
        this.delegate = terminalDelegate;
        opiService.addDelegate(this);
        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    /**
     * RESPONSE_TIMEOUT is the value connectionLost checks, so a drop after the timeout is not
     * reported again.
     */
    @Override
    public void t2Timeout() {
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }
}
