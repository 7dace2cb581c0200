/*
 * Runs a terminal menu-item retrieval over an OPI connection as a state machine, with runState
 * dispatching on the current state. menu() stores the delegate and menu path, registers for
 * connection callbacks and moves to CONNECT_TO_TERMINAL; connected() then leads to START_MENU,
 * which sends the service request. sendToTerminal blocks until received() stores the reply, then
 * handleMessageReceived parses it as either a service response or a device request. Device
 * requests branch to input, display or printer states, whose device responses again wait for the
 * next reply; a service response forwards receipts and reports success. The error, failure and
 * success states all move to FINALISING, which disconnects.
 */
package eu.elnerex.mapi.opi.de.payment.administration.retrieveTerminalMenuItem;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.InputCommandCallback;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.ServiceResponse;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;
import text.util.ValueChecks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class RetrieveTerminalMenuItemStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void>
        implements Channel0Client.Delegate {

    /**
     * Set only by handleMessageReceived and read by serviceResponseReceived and the success and
     * failure states, so those states assume a service response has already been parsed.
     */
    private ServiceResponse serviceResponse;
    /**
     * Reset to false for each input prompt and set to true only by the callback's abort();
     * sendDeviceResponse passes it to the terminal.
     */
    private boolean abort;
    /**
     * Starts empty so that serviceResponseReceived prints nothing when no receipt arrived;
     * printerReceiptOut and handleMessageReceived replace the whole list rather than appending to
     * it.
     */
    private List<String> customerReceipt = new ArrayList<>();
    private List<String> merchantReceipt = new ArrayList<>();
    /**
     * input and command hold the values from the latest input callback; sendDeviceResponse clears
     * both so they are not sent again with a later device response.
     */
    private String input;
    private String command;
    /**
     * Set by menu() and sent as the menu path in startMenu's service request.
     */
    private String menuPath;
    private CardServiceRequest request;

    public RetrieveTerminalMenuItemStateMachine(XmlSerializer xmlSerializer,
                                                OpiService opiService,
                                                ExternalTerminal terminal) {
        super(xmlSerializer, opiService, terminal);
    }

    /**
     * Logs the error description with COMPLETED status, reports the error to the delegate on the
     * main-loop scheduler, then finalises.
     */
    private void communicateErrorState() {
        final ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(
                OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().terminal_action_type("retrieve terminal menu item"))
                        .terminal_action_result(error.description())
                        .terminal_action_status(LogStatus.COMPLETED),
                LogType.TERMINAL_ACTION,
                logger);
        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onError(error);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
        });
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Wraps a failure result built from the parsed service response in GETTING_MENU_FAILED for the
     * delegate, then finalises.
     */
    private void communicateFailureState() {
        androidMainLoopSchedulerInstance.execute(() -> {
            final PaymentAdministrationResult paymentAdministrationResult =
                    PaymentAdministrationResult.failure(serviceResponse);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.GETTING_MENU_FAILED, paymentAdministrationResult));
        });
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * Reached from serviceResponseReceived, so serviceResponse is non-null here; its overall
     * result goes to successCallback before finalising.
     */
    private void communicateSuccessState() {
        final PaymentAdministrationResult paymentAdministrationResult =
                PaymentAdministrationResult.success(serviceResponse.overallResult());
        successCallback(paymentAdministrationResult);
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * The checks run in order and the first matching kind of device request decides the state; a
     * request matching none of them stops the machine with RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL.
     */
    private void deviceRequestReceived() {
        if (deviceRequest.isInput()) {
            moveTo(OpiStateMachine.State.INPUT_COMMAND);
        } else if (deviceRequest.isDisplayOut()) {
            moveTo(OpiStateMachine.State.DISPLAY_OUTPUT);
        } else if (deviceRequest.isPrinterOut()) {
            moveTo(OpiStateMachine.State.PRINTER_OUT);
        } else if (deviceRequest.isPrinterReceiptOutput()) {
            moveTo(OpiStateMachine.State.PRINTER_RECEIPT_OUT);
        } else {
            stopMachineWithError(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL);
        }
    }

    /**
     * Closes the connection and unregisters, so later connection callbacks no longer reach this
     * machine.
     */
    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    /**
     * Asks the delegate for input only when the request has both text lines and a non-empty
     * command; otherwise the method returns without calling moveTo.
     */
    private void inputCommand() {
        List<String> content = this.deviceRequest.output().textLines();
        // Captured in a local so the callback stores the command of this request, not whatever the
        // field holds when the user answers.
        final String command = this.deviceRequest.input().command();
        // Clears the previous prompt's answer and abort flag before a new prompt.
        this.input = null;
        this.abort = false;

        if (content != null && !content.isEmpty() && command != null && !command.isEmpty()) {
            delegate.inputCommand(
                    content,
                    command,
                    this.deviceRequest.input().length(),
                    new InputCommandCallback() {
                        @Override
                        public void abort() {
                            // Sets only the abort flag before sending, so the device response
                            // carries a null input.
                            RetrieveTerminalMenuItemStateMachine.this.abort = true;

                            moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
                        }

                        @Override
                        public void input(String input) {
                            // Stores the typed input with this request's command, which
                            // sendDeviceResponse then passes to DeviceResponse.from.
                            RetrieveTerminalMenuItemStateMachine.this.input = input;
                            RetrieveTerminalMenuItemStateMachine.this.command = command;

                            moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
                        }
                    });
        }
    }

    /**
     * Keeps the request's text lines as the merchant receipt when present. A device response is
     * sent even when the output is missing, so the terminal always gets an answer.
     */
    private void printerOut() {
        if (ValueChecks.isPresent(deviceRequest.output())) {
            List<String> content = deviceRequest.output().textLines();

            if (ValueChecks.isPresent(content)) {
                this.merchantReceipt = content;
            }
        }
        moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
    }

    /**
     * Same as printerOut, but the lines become the customer receipt.
     */
    private void printerReceiptOut() {
        if (ValueChecks.isPresent(deviceRequest.output())) {
            List<String> content = deviceRequest.output().textLines();

            if (ValueChecks.isPresent(content)) {
                this.customerReceipt = content;
            }
        }
        moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
    }

    /**
     * The response is built before input and command are cleared, so it carries the values
     * collected for this request.
     */
    private void sendDeviceResponse() {
        final DeviceResponse response = DeviceResponse.from(
                deviceRequest, this.input, abort, command, workstationId);
        this.input = null;
        this.command = null;
        // sendToTerminal waits for the terminal's next message and handles it, so the next state
        // follows from that reply.
        sendToTerminal(toXml(response));
    }

    /**
     * Logs the overall result, then passes each non-empty receipt to the delegate on the main-loop
     * scheduler before reporting success.
     */
    private void serviceResponseReceived() {
        final ElkLogger logger = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(
                OpiChHelpers.addTerminalProtocol(terminal, LogRequest.builder().terminal_action_type("retrieve terminal menu item"))
                        .terminal_action_result(serviceResponse.overallResult().toString())
                        .terminal_action_status(LogStatus.COMPLETED),
                LogType.TERMINAL_ACTION,
                logger);
        if (!merchantReceipt.isEmpty()) {
            PaymentReceipt receipt =
                    PaymentReceipt.builder().plainTextLines(merchantReceipt).build();
            androidMainLoopSchedulerInstance.execute(() -> delegate.printMerchantReceiptAndSignature(receipt));
        }
        if (!customerReceipt.isEmpty()) {
            PaymentReceipt receipt =
                    PaymentReceipt.builder().plainTextLines(customerReceipt).build();
            androidMainLoopSchedulerInstance.execute(() -> delegate.printMerchantReceiptAndSignature(receipt));
        }

        moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
    }

    /**
     * Opens the exchange with a single-socket-mode service request for the stored menu path; the
     * reply is handled inside sendToTerminal.
     */
    private void startMenu() {
        sendToTerminal(toXml(ServiceRequest.retrieveTerminalMenuItem(
                workstationId,
                SocketMode.SINGLE,
                terminal,
                menuPath)));
    }

    private void stopMachineWithError(MAPIError error) {
        this.error = error;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connected() {
        moveTo(OpiStateMachine.State.START_MENU);
    }

    @Override
    public void connectionFailed() {
        this.error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    /**
     * If RESPONSE_TIMEOUT is already recorded, the loss is ignored, so the timeout stays the
     * reported error and the error state is not entered a second time.
     */
    @Override
    public void connectionLost() {
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            this.error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    /**
     * Parses the last stored message. A service response is checked first, and any receipts it
     * carries override those collected from printer device requests.
     */
    @Override
    public void handleMessageReceived() {
        if (isServiceResponse(this.response)) {
            serviceResponse = fromXml(this.response, ServiceResponse.class);

            if (ValueChecks.isPresent(serviceResponse.customerReceipt())) {
                customerReceipt = serviceResponse.customerReceipt();
            }
            if (ValueChecks.isPresent(serviceResponse.merchantReceipt())) {
                merchantReceipt = serviceResponse.merchantReceipt();
            }

            moveTo(OpiStateMachine.State.SERVICE_RESPONSE_RECEIVED);
        } else if (isDeviceRequest(this.response)) {
            deviceRequest = fromXml(this.response, DeviceRequest.class);

            moveTo(OpiStateMachine.State.DEVICE_REQUEST_RECEIVED);
        } else {
            this.error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    /**
     * Entry point. The machine registers as a delegate before connecting so that connected() and
     * the other callbacks reach it.
     */
    public void menu(TerminalDelegate delegate, String menuPath) {
        MPALogging.log("Retrieve terminal menu item started");
        this.delegate = delegate;
        this.menuPath = menuPath;
        this.opiService.addDelegate(this);
        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    /**
     * The message is stored before the latch is counted down, so the waiting sendToTerminal reads
     * this reply.
     */
    @Override
    public void received(String message) {
        this.response = message;
        latchCountdown();
    }

    @Override
    public void runState() {
        MPALogging.log("Handling state: " + state);
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                break;
            case START_MENU:
                startMenu();
                break;
            case SERVICE_RESPONSE_RECEIVED:
                serviceResponseReceived();
                break;
            case COMMUNICATE_SUCCESS_STATE:
                communicateSuccessState();
                break;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
                break;
            case DISPLAY_OUTPUT:
                displayOutput();
                break;
            case INPUT_COMMAND:
                inputCommand();
                break;
            case COMMUNICATE_FAILURE_STATE:
                communicateFailureState();
                break;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                break;
            case DEVICE_REQUEST_RECEIVED:
                deviceRequestReceived();
                break;
            case PRINTER_OUT:
                printerOut();
                break;
            case PRINTER_RECEIPT_OUT:
                printerReceiptOut();
                break;
            case FINALISING:
                finalising();
                break;
        }
    }

    /**
     * Sends the message, then stores a new single-count latch in the field that received() counts
     * down, and waits on it.
     */
    public void sendToTerminal(String message) {
        opiService.sendToTerminal(message);
        // Blocks until received() delivers the terminal's reply
        CountDownLatch latch = this.latch = new CountDownLatch(1);
        try {
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch " + e);
            // An interrupted wait is treated as a lost connection.
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
        // If an error was recorded while waiting, for example by t2Timeout or connectionLost, the
        // reply is not parsed and the machine goes to the error state.
        if (error == null) {
            handleMessageReceived();
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    /**
     * Records RESPONSE_TIMEOUT, which connectionLost then leaves in place, and moves to the error
     * state.
     */
    @Override
    public void t2Timeout() {
        this.error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }
}
