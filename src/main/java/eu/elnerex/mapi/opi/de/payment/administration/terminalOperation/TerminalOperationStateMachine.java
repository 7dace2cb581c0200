/*
 * Drives one terminal operation or terminal administration operation over the OPI channel.
 * terminalOperation stores the delegate, registers for channel callbacks and enters
 * CONNECT_TO_TERMINAL, and runState maps each state to its step. Once connected, it sends the
 * service request and handles replies through the inherited handleMessageReceived: device requests
 * for display or printer output are answered with a device response, and the service response
 * closes the exchange. Printer lines are buffered as merchant and customer receipts. Receipts,
 * config data and the outcome are posted to the main-loop scheduler as executables, which call
 * back through the static deliver and print methods.
 */
package eu.elnerex.mapi.opi.de.payment.administration.terminalOperation;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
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
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;
import text.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static eu.elnerex.mapi.core.MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
import static eu.elnerex.mapi.core.MAPIError.INITIALISATION_ERROR;
import static eu.elnerex.mapi.core.MAPIError.RESPONSE_TIMEOUT;
import static eu.elnerex.mapi.core.MAPIError.TERMINAL_CONNECTION_LOST;
import static eu.elnerex.mapi.core.payment.SocketMode.SINGLE;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

public class TerminalOperationStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void> implements Channel0Client.Delegate {

    /**
     * Set only by the first constructor. Exactly one of this and
     * terminalAdministrationOperationType is non-null, and the request building and logging branch
     * on which one it is.
     */
    private RequestType requestType;

    /**
     * Set only by the second constructor.
     */
    private TerminalAdministrationOperationType terminalAdministrationOperationType;

    /**
     * Grows across PRINTER_OUT requests, because each one appends its lines.
     */
    private List<String> merchantReceipt = new ArrayList<>();

    /**
     * Replaced, not appended, by each PRINTER_RECEIPT_OUT request carrying lines, so only the last
     * one's lines are kept.
     */
    private List<String> customerReceipt = new ArrayList<>();

    public TerminalOperationStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal terminal, RequestType requestType) {
        super(xmlSerializer, opiService, terminal);
        this.requestType = requestType;
    }

    public TerminalOperationStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal terminal, TerminalAdministrationOperationType terminalAdministrationOperationType) {
        super(xmlSerializer, opiService, terminal);
        this.terminalAdministrationOperationType = terminalAdministrationOperationType;
    }

    public void terminalOperation(TerminalDelegate terminalDelegate) {
        if (nonNull(requestType)) {
            MPALogging.log(this.requestType.toString() + " started");
        }else {
            MPALogging.log(this.terminalAdministrationOperationType.description() + " started");
        }
        // The delegate is stored before registering and connecting, so channel callbacks that
        // arrive during the connect step find it set.
        this.delegate = terminalDelegate;
        // Registers this object for connected, received, connectionLost and the other channel
        // callbacks. finalising undoes it.
        opiService.addDelegate(this);
        moveTo(State.CONNECT_TO_TERMINAL);
    }

    @Override
    public void connected() {
        moveTo(State.REQUEST_TERMINAL_OPERATION);
    }

    @Override
    public void connectionFailed() {
        error = FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // After a timeout, t2Timeout has already moved to the error state. Skipping here keeps
        // RESPONSE_TIMEOUT as the reported error and avoids a second error pass.
        if (!RESPONSE_TIMEOUT.equals(error)) {
            error = TERMINAL_CONNECTION_LOST;
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void received(String message) {
        // Stores the raw reply, then releases the latch that send is blocked on, so send can
        // process it.
        response = message;
        latchCountdown();
    }

    @Override
    public void runState() {
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                return;
            case REQUEST_TERMINAL_OPERATION:
                terminalOperation();
                return;
            case DEVICE_REQUEST_RECEIVED:
                deviceRequestReceived();
                return;
            case DISPLAY_OUTPUT:
                displayOutput();
                return;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
                return;
            case PRINTER_OUT:
                printerOut();
                return;
            case PRINTER_RECEIPT_OUT:
                printerReceiptOut();
                return;
            case SERVICE_RESPONSE_RECEIVED:
                serviceResponseReceived();
                return;
            case COMMUNICATE_SUCCESS_STATE:
                communicateSuccess();
                return;
            case COMMUNICATE_FAILURE_STATE:
                communicateFailure();
                return;
            case COMMUNICATE_ERROR_STATE:
                communicateMPAErrorState();
                return;
            case FINALISING:
                finalising();
                return;
        }
    }

    public void send(String message) {
        opiService.sendToTerminal(message);
        // A fresh one-count latch for each send, so a single received message wakes this wait.
        latch = new CountDownLatch(1);
        try {
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch " + e);
            // An interrupted wait is reported to the delegate as a lost terminal connection.
            this.error = TERMINAL_CONNECTION_LOST;
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
        // With no error, the stored response is processed. A timeout needs nothing more, because
        // t2Timeout already moved to the error state. Any other error set during the wait leads to
        // the error state.
        if (isNull(error)) {
            handleMessageReceived();
        } else if (!RESPONSE_TIMEOUT.equals(error)) {
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void t2Timeout() {
        // Set before moving, so that connectionLost and send, which both check for
        // RESPONSE_TIMEOUT, do not report the failure a second time.
        error = RESPONSE_TIMEOUT;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    private void terminalOperation() {
        // Chooses the request by whichever constructor was used; both kinds go out in SINGLE
        // socket mode.
        if (nonNull(requestType)) {
            send(toXml(ServiceRequest.terminalOperation(workstationId, SINGLE, terminal, requestType)));
            return;
        }
        send(toXml(ServiceRequest.terminalAdministrationOperation(workstationId, SINGLE, terminal, terminalAdministrationOperationType)));
    }

    private void deviceRequestReceived() {
        // Checked in this order. A device request of none of the three kinds causes no transition
        // here, so no device response is sent for it.
        if (deviceRequest.isDisplayOut()) {
            moveTo(State.DISPLAY_OUTPUT);
        } else if (deviceRequest.isPrinterOut()) {
            moveTo(State.PRINTER_OUT);
        } else if (deviceRequest.isPrinterReceiptOutput()) {
            moveTo(State.PRINTER_RECEIPT_OUT);
        }
    }

    private void printerOut() {
        List<String> textLines = deviceRequest.output().textLines();
        // A null or empty line list adds nothing, but a device response is still sent.
        if (nonNull(textLines) && !textLines.isEmpty()) {
            merchantReceipt.addAll(textLines);
        }
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

    private void printerReceiptOut() {
        List<String> textLines = deviceRequest.output().textLines();
        if (nonNull(textLines) && !textLines.isEmpty()) {
            // Keeps the request's own list object rather than a copy into the existing buffer.
            customerReceipt = textLines;
        }
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

    private void sendDeviceResponse() {
        // Sending the response blocks for the terminal's next message, which may be another device
        // request or the service response.
        send(toXml(DeviceResponse.from(deviceRequest, null, false, workstationId)));
    }

    private void serviceResponseReceived() {
        // Receipts are posted before the config data and the outcome.
        if (!merchantReceipt.isEmpty()) {
            PaymentReceipt paymentReceipt = PaymentReceipt.builder().plainTextLines(this.merchantReceipt).build();
            androidMainLoopSchedulerInstance.execute(new ReceiptExecutable(this, paymentReceipt, 0));
        }
        if (!customerReceipt.isEmpty()) {
            PaymentReceipt paymentReceipt = PaymentReceipt.builder().plainTextLines(this.customerReceipt).build();
            androidMainLoopSchedulerInstance.execute(new ReceiptExecutable(this, paymentReceipt, 1));
        }
        if (nonNull(serviceResponse) && nonNull(serviceResponse.configData())) {
            // Code 3 falls to OutcomeExecutable's default branch, which passes
            // serviceResponse.configData() to the delegate.
            androidMainLoopSchedulerInstance.execute(new OutcomeExecutable(this, 3));
        }
        // The action type logged is the operation name, split with splitByCharType and joined with
        // spaces. The name comes from the administration type's description or from
        // requestType.value(), depending on which field is set.
        if (isNull(requestType)) {
            ElkLogger logger = ElkLogger.instance();
            OpiChHelpers.logRequest(
                    OpiChHelpers.addTerminalProtocol(terminal,
                            LogRequest
                                    .builder()
                                    .terminal_action_type(StringUtils.joinWithSpaces(StringUtils.splitByCharType(terminalAdministrationOperationType.description()))))
                            .terminal_action_result(serviceResponse.overallResult().toString())
                            .terminal_action_status(LogStatus.COMPLETED),
                    LogType.TERMINAL_ACTION, logger);
        } else if (isNull(terminalAdministrationOperationType)) {
            ElkLogger logger = ElkLogger.instance();
            OpiChHelpers.logRequest(
                    OpiChHelpers.addTerminalProtocol(terminal,
                            LogRequest
                                    .builder()
                                    .terminal_action_type(StringUtils.joinWithSpaces(StringUtils.splitByCharType(requestType.value()))))
                            .terminal_action_result(serviceResponse.overallResult().toString())
                            .terminal_action_status(LogStatus.COMPLETED),
                    LogType.TERMINAL_ACTION, logger);
        }
        // Any overallResult other than SUCCESS is handed to the delegate as a failure.
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(State.COMMUNICATE_FAILURE_STATE);
        }
        // Runs after the outcome has been posted, so the executable still holds this machine when
        // the channel is closed.
        moveTo(State.FINALISING);
    }

    // Communication to the delegate:

    private void communicateSuccess() {
        androidMainLoopSchedulerInstance.execute(new OutcomeExecutable(this, 0));
    }

    private void communicateFailure() {
        androidMainLoopSchedulerInstance.execute(new OutcomeExecutable(this, 1));
    }

    private void communicateMPAErrorState() {
        // Logs the MPA error description in place of an overall result, using the same action-type
        // naming as serviceResponseReceived.
        if (isNull(requestType)) {
            ElkLogger logger = ElkLogger.instance();
            OpiChHelpers.logRequest(
                    OpiChHelpers.addTerminalProtocol(terminal,
                            LogRequest
                                    .builder()
                                    .terminal_action_type(StringUtils.joinWithSpaces(StringUtils.splitByCharType(terminalAdministrationOperationType.description()))))
                            .terminal_action_result(error.description())
                            .terminal_action_status(LogStatus.COMPLETED),
                    LogType.TERMINAL_ACTION, logger);
        } else if (isNull(terminalAdministrationOperationType)) {
            ElkLogger logger = ElkLogger.instance();
            OpiChHelpers.logRequest(
                    OpiChHelpers.addTerminalProtocol(terminal,
                            LogRequest
                                    .builder()
                                    .terminal_action_type(StringUtils.joinWithSpaces(StringUtils.splitByCharType(requestType.value()))))
                            .terminal_action_result(error.description())
                            .terminal_action_status(LogStatus.COMPLETED),
                    LogType.TERMINAL_ACTION, logger);
        }
        androidMainLoopSchedulerInstance.execute(new OutcomeExecutable(this, 2));
        moveTo(State.FINALISING);
    }

    /**
     * Last step of both the service-response path and the error path: closes the terminal
     * connection and reverses the addDelegate call made in terminalOperation.
     */
    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    /**
     * The static entry points let the executables, which live in other classes, reach the private
     * report methods. They are invoked when the scheduler runs those executables.
     */
    public static void deliverSuccess(TerminalOperationStateMachine stateMachine) {
        stateMachine.reportSuccess();
    }

    public static void deliverFailure(TerminalOperationStateMachine stateMachine) {
        stateMachine.reportFailure();
    }

    public static void deliverError(TerminalOperationStateMachine stateMachine) {
        stateMachine.reportError();
    }

    public static void printMerchantReceipt(TerminalOperationStateMachine stateMachine, PaymentReceipt receipt) {
        stateMachine.reportMerchantReceipt(receipt);
    }

    public static void printCustomerReceipt(TerminalOperationStateMachine stateMachine, PaymentReceipt receipt) {
        stateMachine.reportCustomerReceipt(receipt);
    }

    public static void deliverConfigData(TerminalOperationStateMachine stateMachine) {
        stateMachine.reportConfigData();
    }

    private void reportFailure() {
        // The failure result wraps the whole service response. The delegate receives it both
        // directly and inside an INITIALISATION_ERROR.
        PaymentAdministrationResult result = PaymentAdministrationResult.failure(this.serviceResponse);
        this.delegate.onPaymentAdministrationError(result);
        this.delegate.onError(new Error(INITIALISATION_ERROR, result));
    }

    private void reportError() {
        // The delegate receives the stored MPA error twice: once as is and once wrapped in an
        // Error.
        delegate.onError(error);
        delegate.onError(new Error(error));
    }

    private void reportSuccess() {
        // The success result carries only the overall result of the service response.
        this.delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(this.serviceResponse.overallResult()));
    }

    private void reportMerchantReceipt(PaymentReceipt paymentReceipt) {
        this.delegate.printMerchantReceiptAndSignature(paymentReceipt);
    }

    private void reportCustomerReceipt(PaymentReceipt paymentReceipt) {
        this.delegate.printMerchantReceiptAndSignature(paymentReceipt);
    }

    private void reportConfigData() {
        // Only reached when serviceResponseReceived found non-null config data.
        this.delegate.configData(serviceResponse.configData());
    }
}
