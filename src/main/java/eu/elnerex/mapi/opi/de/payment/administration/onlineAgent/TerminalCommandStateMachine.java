/*
 * Runs an online agent command on a payment terminal and passes the terminal's device requests to
 * the delegate until a final service response arrives. onlineAgent(delegate) registers for
 * Channel0Client callbacks and connects, and connected() sends the agent request. Every outgoing
 * message goes through send, which blocks until received() stores the reply and then hands it to
 * handleMessageReceived. Device requests are routed by kind to input, display or printer states;
 * the input and printer states answer through SEND_DEVICE_RESPONSE, which replies and waits for
 * the next message. Receipt lines gathered on the way are delivered when the service response is
 * handled, followed by success or failure reporting and FINALISING.
 */
package eu.elnerex.mapi.opi.de.payment.administration.onlineAgent;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.InputCommandCallback;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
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
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;
import text.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_ERROR_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_FAILURE_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.CONNECT_TO_TERMINAL;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.DISPLAY_OUTPUT;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.FINALISING;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.INPUT_COMMAND;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.PRINTER_OUT;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.PRINTER_RECEIPT_OUT;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.REQUEST_ONLINE_AGENT;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.SEND_DEVICE_RESPONSE;

public class TerminalCommandStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void> implements Channel0Client.Delegate {

    /**
     * True when the user cancelled the last input request; reset only at the start of each input
     * request.
     */
    private boolean abort;
    /**
     * Set only when the user supplies input, and cleared again after each device response is
     * built.
     */
    private String command;
    private String input;
    private Agent agent;
    private TerminalCommandRequest terminalCommandRequest;
    /**
     * Lines from every PRINTER_OUT request in the run accumulate here, while customerReceipt is
     * replaced by the latest receipt output; both are delivered in serviceResponseReceived.
     */
    private List<String> merchantReceipt = new ArrayList<>();
    private List<String> customerReceipt = new ArrayList<>();

    public TerminalCommandStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal terminal, TerminalCommandRequest terminalCommandRequest, Agent agent) {
        super(xmlSerializer, opiService, terminal);
        this.agent = agent;
        this.terminalCommandRequest = terminalCommandRequest;
    }

    /**
     * Reports a non-success result on the main loop; it does not move to FINALISING itself, which
     * serviceResponseReceived does right after.
     */
    private void communicateFailure() {
        androidMainLoopSchedulerInstance.execute(() -> {
            var errorDetail = PaymentAdministrationResult.failure(serviceResponse);
            delegate.onPaymentAdministrationError(errorDetail);
            delegate.onError(new Error(MAPIError.PAYMENT_ADMINISTRATION_ERROR, errorDetail));
        });
    }

    /**
     * Handles errors from the connection, timeout and send paths: logs them under a label built
     * from the agent description, reports them through both onError overloads on the main loop,
     * then finalises.
     */
    private void communicateMPAErrorState() {
        var elkLogger = ElkLogger.instance();
        var logRequestBuilderPrepared = LogRequest.builder()
                .terminal_action_type(StringUtils.joinWithSpaces(StringUtils.splitByCharType(agent.description())));
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, logRequestBuilderPrepared)
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, elkLogger);

        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onError(error);
            delegate.onError(new Error(error));
        });
        moveTo(FINALISING);
    }

    /**
     * Like communicateFailure, it leaves FINALISING to serviceResponseReceived.
     */
    private void communicateSuccess() {
        androidMainLoopSchedulerInstance.execute(() -> delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(serviceResponse.overallResult())));
    }

    /**
     * Checks run in this order, so the first match wins; a request matching none of them causes no
     * transition.
     */
    private void deviceRequestReceived() {
        if (deviceRequest.isInput()) {
            moveTo(INPUT_COMMAND);
        } else if (deviceRequest.isDisplayOut()) {
            moveTo(DISPLAY_OUTPUT);
        } else if (deviceRequest.isPrinterOut()) {
            moveTo(PRINTER_OUT);
        } else if (deviceRequest.isPrinterReceiptOutput()) {
            moveTo(PRINTER_RECEIPT_OUT);
        }
    }

    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    /**
     * Asks the delegate for input only when the request has both text lines and a command;
     * otherwise no callback is registered and nothing moves the machine on from here.
     */
    private void inputCommand() {
        var textLines = deviceRequest.output().textLines();
        // This local shadows the command field, so the callback writes the field through
        // TerminalCommandStateMachine.this.
        var command = deviceRequest.input().command();
        input = null;
        abort = false;
        if (textLines != null && !textLines.isEmpty() && command != null && !command.isEmpty()) {
            delegate.inputCommand(textLines, command, deviceRequest.input().length(), new InputCommandCallback() {
                @Override
                public void abort() {
                    // Cancelling sends a device response with abort set and no input.
                    abort = true;
                    moveTo(SEND_DEVICE_RESPONSE);
                }

                @Override
                public void input(String theInput) {
                    input = theInput;
                    TerminalCommandStateMachine.this.command = command;
                    moveTo(SEND_DEVICE_RESPONSE);
                }
            });
        }
    }

    /**
     * Lines are appended, so several printer outputs in one run build one merchant receipt; a null
     * or empty list adds nothing but is still answered.
     */
    private void printerOut() {
        var thePlainTextLines = deviceRequest.output().textLines();
        if (thePlainTextLines != null && !thePlainTextLines.isEmpty()) {
            merchantReceipt.addAll(thePlainTextLines);
        }
        moveTo(SEND_DEVICE_RESPONSE);
    }

    /**
     * The latest non-empty receipt output replaces any earlier one instead of adding to it.
     */
    private void printerReceiptOut() {
        var thePlainTextLines = deviceRequest.output().textLines();
        if (thePlainTextLines != null && !thePlainTextLines.isEmpty()) {
            customerReceipt = thePlainTextLines;
        }
        moveTo(SEND_DEVICE_RESPONSE);
    }

    private void sendDeviceResponse() {
        var message = toXml(DeviceResponse.from(deviceRequest, input, abort, command, workstationId));
        // Clearing input and command after the message is built keeps a later device response,
        // such as one for printer output, from repeating them.
        input = null;
        command = null;
        send(message);
    }

    /**
     * Each non-empty receipt goes to printMerchantReceiptAndSignature and configuration data is
     * forwarded when present, all on the main loop, before the result is logged.
     */
    private void serviceResponseReceived() {
        if (!merchantReceipt.isEmpty()) {
            PaymentReceipt paymentReceipt = PaymentReceipt.builder().plainTextLines(merchantReceipt).build();
            androidMainLoopSchedulerInstance.execute(() -> delegate.printMerchantReceiptAndSignature(paymentReceipt));
        }
        if (!customerReceipt.isEmpty()) {
            PaymentReceipt paymentReceipt = PaymentReceipt.builder().plainTextLines(customerReceipt).build();
            androidMainLoopSchedulerInstance.execute(() -> delegate.printMerchantReceiptAndSignature(paymentReceipt));
        }
        if (serviceResponse != null && serviceResponse.configData() != null) {
            androidMainLoopSchedulerInstance.execute(() -> delegate.configData(serviceResponse.configData()));
        }
        {
            var elkLogger = ElkLogger.instance();
            var logRequestBuilderPrepared = LogRequest.builder()
                    .terminal_action_type(StringUtils.joinWithSpaces(StringUtils.splitByCharType(agent.description())));
            OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, logRequestBuilderPrepared)
                    .terminal_action_result(serviceResponse.overallResult().toString())
                    .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, elkLogger);
        }

        // The success and failure states only post callbacks, so FINALISING is requested here
        // right after either of them.
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(COMMUNICATE_FAILURE_STATE);
        }

        moveTo(FINALISING);
    }

    @Override
    public void connected() {
        moveTo(REQUEST_ONLINE_AGENT);
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // A recorded RESPONSE_TIMEOUT is kept, so a later drop neither overwrites it nor reports a
        // second error.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(COMMUNICATE_ERROR_STATE);
        }
    }

    /**
     * Stores the delegate and registers for terminal callbacks before connecting, so connected()
     * reaches this machine.
     */
    public void onlineAgent(TerminalDelegate delegate) {
        MPALogging.log(agent.description() + " started");
        this.delegate = delegate;
        opiService.addDelegate(this);
        moveTo(CONNECT_TO_TERMINAL);
    }

    @Override
    public void received(String response) {
        this.response = response;
        latch.countDown();
    }

    @Override
    public void runState() {
        switch (state) {
            case CONNECT_TO_TERMINAL -> connectToTerminal();
            case REQUEST_ONLINE_AGENT -> onlineAgent();
            case DEVICE_REQUEST_RECEIVED -> deviceRequestReceived();
            case DISPLAY_OUTPUT -> displayOutput();
            case SEND_DEVICE_RESPONSE -> sendDeviceResponse();
            case PRINTER_OUT -> printerOut();
            case PRINTER_RECEIPT_OUT -> printerReceiptOut();
            case SERVICE_RESPONSE_RECEIVED -> serviceResponseReceived();
            case COMMUNICATE_SUCCESS_STATE -> communicateSuccess();
            case COMMUNICATE_FAILURE_STATE -> communicateFailure();
            case COMMUNICATE_ERROR_STATE -> communicateMPAErrorState();
            case INPUT_COMMAND -> inputCommand();
            case FINALISING -> finalising();
        }
    }

    /**
     * Used for the agent request and for every device response: sends, blocks on a fresh latch
     * until received() counts it down, then hands the reply on when no error is set.
     */
    public void send(String message) {
        opiService.sendToTerminal(message);
        // Blocks until received() counts the latch down
        latch = new CountDownLatch(1);
        try {
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch "+e);
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(COMMUNICATE_ERROR_STATE);
        }
        if (error == null) {
            handleMessageReceived();
        } else {
            // A timeout is skipped here because t2Timeout has already moved to the error state.
            if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
                moveTo(COMMUNICATE_ERROR_STATE);
            }
        }
    }

    @Override
    public void t2Timeout() {
        // The error recorded here also makes connectionLost and send skip their own error
        // transitions.
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(COMMUNICATE_ERROR_STATE);
    }

    /**
     * Builds the agent request from the workstation, terminal, command request and agent in single
     * socket mode; the reply is processed through send.
     */
    private void onlineAgent() {
        send(toXml(ServiceRequest.onlineAgent(workstationId, SocketMode.SINGLE, terminal, terminalCommandRequest, agent)));
    }
}
