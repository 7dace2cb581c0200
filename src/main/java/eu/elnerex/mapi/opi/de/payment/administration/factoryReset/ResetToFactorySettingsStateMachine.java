/*
 * Drives a factory reset of an external payment terminal as a chain of states that runState
 * dispatches, with each transition requested through moveTo. factoryReset registers the machine as
 * a service delegate and asks to connect; connected then leads to REQUEST_FACTORY_RESET, whose
 * send blocks on a latch until received stores the terminal's reply and calls latchCountdown.
 * Device requests for input reach the delegate with a callback, and its answer is kept in the
 * input, command and abort fields until SEND_DEVICE_RESPONSE sends a reply. Connection callbacks
 * record an error and go to COMMUNICATE_ERROR_STATE, and error and failure notifications are
 * handed to a ResetToFactorySettingsTask on the main-loop scheduler before FINALISING disconnects
 * and unregisters.
 */
package eu.elnerex.mapi.opi.de.payment.administration.factoryReset;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.InputCommandCallback;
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

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ResetToFactorySettingsStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void> implements Channel0Client.Delegate {

    /**
     * Command of the last input request, set only when the delegate supplies a value and cleared
     * once it has been sent in a device response.
     */
    private String command;
    /**
     * Value the delegate entered for the current input request; inputCommand resets it to null
     * before each prompt.
     */
    private String input;
    private boolean abort;
    private CardServiceRequest request;

    public ResetToFactorySettingsStateMachine(XmlSerializer serializer, OpiService service, ExternalTerminal terminal) {
        super(serializer, service, terminal);
    }

    /**
     * Registers as a service delegate before asking to connect, so the connected and
     * connection-failure callbacks reach this machine.
     */
    public void factoryReset(TerminalDelegate delegate) {
        MPALogging.log("FactoryReset started");
        this.delegate = delegate;
        opiService.addDelegate(this);

        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    @Override
    public void received(String message) {
        // The reply is stored in the shared response field before the latch is released, so the
        // thread waiting in sendToTerminal finds it when it resumes.
        response = message;
        latchCountdown();
    }

    @Override
    public void runState() {
        MPALogging.log("Handling state: " + state);
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                break;
            case REQUEST_FACTORY_RESET:
                requestResetToFactorySettings();
                break;
            case DEVICE_REQUEST_RECEIVED:
                deviceRequestReceived();
                break;
            case INPUT_COMMAND:
                inputCommand();
                break;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
                break;
            case DISPLAY_OUTPUT:
                displayOutput();
                break;
            case SERVICE_RESPONSE_RECEIVED:
                serviceResponseReceived();
                break;
            case COMMUNICATE_SUCCESS_STATE:
                communicateSuccessState();
                break;
            case COMMUNICATE_FAILURE_STATE:
                communicateFailureState();
                break;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                break;
            case FINALISING:
                finalising();
                break;
            default:
                break;
        }
    }

    /**
     * Forwards a terminal input prompt to the delegate. If the request has no text lines or no
     * command, it returns without calling the delegate and without moving to another state.
     */
    private void inputCommand() {
        List<String> textLines = deviceRequest.output().textLines();
        String command = deviceRequest.input().command();
        input = null;
        abort = false;
        if (textLines == null || textLines.isEmpty() || command == null || command.isEmpty())
            return;

        ((TerminalDelegate)delegate).inputCommand(textLines, command, deviceRequest.input().length(), new InputCommandCallback() {
            @Override
            public void input(String value) {
                setInput(ResetToFactorySettingsStateMachine.this, value);
                setCommand(ResetToFactorySettingsStateMachine.this, command);
                moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
            }

            @Override
            public void abort() {
                setAbort(ResetToFactorySettingsStateMachine.this);
                moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
            }
        });
    }

    public static void setAbort(ResetToFactorySettingsStateMachine machine) {
        machine.abort = true;
    }

    public static void setCommand(ResetToFactorySettingsStateMachine machine, String command) {
        machine.command = command;
    }

    public static void setInput(ResetToFactorySettingsStateMachine machine, String value) {
        machine.input = value;
    }

    /**
     * Input requests are checked before display requests, so a request flagged as both is treated
     * as input; any other kind stops the machine with RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL.
     */
    private void deviceRequestReceived() {
        if (deviceRequest.isInput()) {
            moveTo(OpiStateMachine.State.INPUT_COMMAND);
        } else if (deviceRequest.isDisplayOut()) {
            moveTo(OpiStateMachine.State.DISPLAY_OUTPUT);
        } else {
            stopMachineWithError(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL);
        }
    }

    private void requestResetToFactorySettings() {
        // Builds a single-socket reset request for this workstation; the call does not return
        // until the terminal replies or the wait is interrupted.
        sendToTerminal(toXml(ServiceRequest.resetToFactorySettings(workstationId, SocketMode.SINGLE)));
    }

    /**
     * Sends the XML, then creates a fresh one-count latch and blocks until received counts it
     * down. After waking, a null error passes the reply on to handleMessageReceived, and any
     * recorded error sends the machine to COMMUNICATE_ERROR_STATE instead.
     */
    public void sendToTerminal(String xmlRequest) {
        opiService.sendToTerminal(xmlRequest);

        latch = new CountDownLatch(1);
        try {
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch " + e);
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }

        // The error is read after the wait, so an error recorded before or during it skips
        // handling of the reply.
        if (error == null) {
            handleMessageReceived();
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    private void sendDeviceResponse() {
        // Builds the answer from the current device request plus the stored input and command,
        // then clears both so a later device request cannot reuse them. For example, if the
        // delegate enters 1234 for command C, the response carries 1234 and C, and both fields are
        // null afterwards.
        DeviceResponse deviceResponse = DeviceResponse.from(this.deviceRequest, this.input, false, this.command, workstationId);
        this.input = null;
        this.command = null;

        sendToTerminal(toXml(deviceResponse));
    }

    /**
     * Logs the overall result as a completed factory-reset terminal action, then chooses the
     * outcome: SUCCESS goes to COMMUNICATE_SUCCESS_STATE and every other result goes to
     * COMMUNICATE_FAILURE_STATE.
     */
    private void serviceResponseReceived() {
        final ElkLogger log = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal,
                        LogRequest.builder().terminal_action_type("factory reset"))
                .terminal_action_result(this.serviceResponse.overallResult().toString())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, log);

        if (ResultState.SUCCESS.equals(this.serviceResponse.overallResult())) {
            moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_FAILURE_STATE);
        }
    }

    private void communicateSuccessState() {
        // Unlike the error and failure paths, the success result goes to successCallback directly
        // from this state rather than through the scheduler.
        successCallback(PaymentAdministrationResult.success(serviceResponse.overallResult()));
        moveTo(OpiStateMachine.State.FINALISING);
    }


    /**
     * Logs the error's description, so error must be set here; each path into this state in this
     * class sets it first.
     */
    private void communicateErrorState() {
        final ElkLogger log = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal,
                        LogRequest.builder().terminal_action_type("factory reset"))
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, log);

        // Kind 0 makes the task run notifyErrorCallbacks on the main loop; FINALISING is requested
        // right after scheduling.
        androidMainLoopSchedulerInstance.execute(new ResetToFactorySettingsTask(this, 0));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    private void communicateFailureState() {
        androidMainLoopSchedulerInstance.execute(new ResetToFactorySettingsTask(this, 1));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    /**
     * Reports the same error twice: once as the raw MAPIError and once wrapped in an Error result
     * object.
     */
    private void notifyErrorCallbacks() {
        delegate.onError(error);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
    }

    /**
     * Builds a failure result from the whole service response, passes it to
     * onPaymentAdministrationError, and also reports it wrapped as REQUEST_TERMINAL_STATUS_FAILED.
     */
    private void notifyFailureCallbacks() {
        PaymentAdministrationResult result = PaymentAdministrationResult.failure(serviceResponse);
        delegate.onPaymentAdministrationError(result);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.REQUEST_TERMINAL_STATUS_FAILED, result));
    }

    private void stopMachineWithError(MAPIError error) {
        this.error = error;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connected() {
        moveTo(OpiStateMachine.State.REQUEST_FACTORY_RESET);
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // A lost connection after a RESPONSE_TIMEOUT is ignored, so the timeout stays the reported
        // error and the error state is not requested again.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void t2Timeout() {
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    /**
     * Static entry points that ResetToFactorySettingsTask calls on the main loop to reach the
     * private notification methods.
     */
    public static void runCommunicateErrorCallback(ResetToFactorySettingsStateMachine machine) {
        machine.notifyErrorCallbacks();
    }

    public static void runCommunicateFailureCallback(ResetToFactorySettingsStateMachine machine) {
        machine.notifyFailureCallbacks();
    }
}
