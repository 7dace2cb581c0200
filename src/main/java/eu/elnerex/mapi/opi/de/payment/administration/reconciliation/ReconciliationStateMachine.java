/*
 * Runs a terminal reconciliation, with or without period closure, as a state machine over the OPI
 * service. reconciliate registers this object for connection callbacks and starts connecting. send
 * writes a message and blocks until received() supplies the reply, which handleMessageReceived
 * parses into a service response or a device request. Printer device requests collect receipt
 * lines and are answered, which loops back through send. A service response prints the collected
 * receipts, logs and reports the overall result, and finalising disconnects; every error path
 * logs, reports and also ends in finalising.
 */
package eu.elnerex.mapi.opi.de.payment.administration.reconciliation;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.logging.MPALogging;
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
import eu.elnerex.mapi.opi.de.payment.DeviceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.ServiceResponse;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;
import text.util.ValueChecks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ReconciliationStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void> implements Channel0Client.Delegate {

    /**
     * Null until a service response has been parsed; serviceResponseReceived and the success and
     * failure reports read it afterwards.
     */
    private ServiceResponse serviceResponse;
    /**
     * Passed into the reconciliation request and also picks the logged action type, "period
     * closing" or "transaction overview".
     */
    private boolean withClosure;
    /**
     * Both receipt lists start empty so the isEmpty checks in serviceResponseReceived hold when no
     * lines arrive; non-empty lines from later messages replace the list rather than append to it.
     */
    private List<String> merchantReceipt = new ArrayList<>();
    private List<String> customerReceipt = new ArrayList<>();

    public ReconciliationStateMachine(XmlSerializer serializer, OpiService opiService, boolean withClosure, ExternalTerminal terminal) {
        super(serializer, opiService, terminal);
        this.withClosure = withClosure;
    }

    /**
     * The delegate is stored before registering and moving, because the connection callbacks and
     * every reporting state use it.
     */
    public void reconciliate(TerminalDelegate delegate) {
        MPALogging.log("Reconciliation started");
        this.delegate = delegate;
        opiService.addDelegate(this);
        moveTo(State.CONNECT_TO_TERMINAL);
    }

    @Override
    public void runState() {
        // A state that is not listed among these cases does nothing here.
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                break;
            case REQUEST_RECONCILIATION:
                requestReconciliation();
                break;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                break;
            case DISPLAY_OUTPUT:
                displayOutput();
                break;
            case PRINTER_OUT:
                printerOut();
                break;
            case PRINTER_RECEIPT_OUT:
                printerReceiptOut();
                break;
            case DEVICE_REQUEST_RECEIVED:
                deviceRequestReceived();
                break;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
                break;
            case SERVICE_RESPONSE_RECEIVED:
                serviceResponseReceived();
                break;
            case COMMUNICATE_SUCCESS_STATE:
                communicateSuccess();
                break;
            case COMMUNICATE_FAILURE_STATE:
                communicateFailure();
                break;
            case FINALISING:
                finalising();
                break;
        }
    }

    @Override
    public void connected() {
        moveTo(State.REQUEST_RECONCILIATION);
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // After a response timeout, t2Timeout has already moved to the error state, so a following
        // connection loss neither overwrites that error nor reports a second time.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void received(String response) {
        // The response is stored before the latch is released, so the thread waiting in send reads
        // this response once await returns.
        this.response = response;
        latchCountdown();
    }

    @Override
    public void t2Timeout() {
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    public void send(String s) {
        // A new latch for each message, so each send waits for the reply to its own message.
        latch = new CountDownLatch(1);
        opiService.sendToTerminal(s);
        // blocks until received() counts the latch down
        try {
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch " + e);
            this.error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
        // After the wait, a null error means a reply arrived and is parsed; RESPONSE_TIMEOUT is
        // left alone because t2Timeout has already moved to the error state; any other error moves
        // there.
        MAPIError error = this.error;
        if (error == null) {
            handleMessageReceived();
        } else if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void handleMessageReceived() {
        // Only a service response or a device request is accepted; any other message becomes
        // RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL.
        if (isServiceResponse(response)) {
            serviceResponse = fromXml(response, ServiceResponse.class);
            // Receipt fields in the service response replace the collected lines only when
            // non-empty, so lines gathered from earlier printer output survive an empty field.
            if (ValueChecks.isNotEmpty(serviceResponse.customerReceipt())) {
                customerReceipt = serviceResponse.customerReceipt();
            }
            if (ValueChecks.isNotEmpty(serviceResponse.merchantReceipt())) {
                merchantReceipt = serviceResponse.merchantReceipt();
            }
            moveTo(State.SERVICE_RESPONSE_RECEIVED);
        } else if (isDeviceRequest(response)) {
            deviceRequest = fromXml(response, DeviceRequest.class);
            moveTo(State.DEVICE_REQUEST_RECEIVED);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    // =============================================================================================
    // States
    // =============================================================================================

    private void requestReconciliation() {
        // The reply is handled through send, so connecting leads on to parsing the terminal's
        // first message.
        send(
            toXml(ServiceRequest.reconciliation(workstationId, SocketMode.SINGLE, terminal, withClosure))
        );
    }

    private void deviceRequestReceived() {
        // A device request of none of these kinds moves to no state, so no device response is sent
        // for it.
        if (deviceRequest.isDisplayOut()) {
            moveTo(State.DISPLAY_OUTPUT);
        } else if (deviceRequest.isPrinterOut()) {
            moveTo(State.PRINTER_OUT);
        } else if (deviceRequest.isPrinterReceiptOutput()) {
            moveTo(State.PRINTER_RECEIPT_OUT);
        }
    }

    private void printerOut() {
        // Printer output fills the merchant receipt; null or empty lines keep the earlier value,
        // but the request is still answered.
        var textLines = deviceRequest.output().textLines();
        if (textLines != null && !textLines.isEmpty()) {
            this.merchantReceipt = textLines;
        }
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

    private void printerReceiptOut() {
        // Receipt output fills the customer receipt, with the same rule for null or empty lines.
        var textLines = deviceRequest.output().textLines();
        if (textLines != null && !textLines.isEmpty()) {
            this.customerReceipt = textLines;
        }
        moveTo(State.SEND_DEVICE_RESPONSE);
    }

    private void sendDeviceResponse() {
        // Answering blocks in send for the terminal's next message, which may be another device
        // request or the final service response.
        send(toXml(DeviceResponse.from(deviceRequest, null, false, workstationId)));
    }

    private void serviceResponseReceived() {
        // Each non-empty receipt is wrapped as plain text and handed to
        // printMerchantReceiptAndSignature on the main loop scheduler; the customer receipt goes
        // through the same delegate method.
        if (!merchantReceipt.isEmpty()) {
            var merchantReceipt = PaymentReceipt.builder()
                    .plainTextLines(this.merchantReceipt)
                    .build();

            androidMainLoopSchedulerInstance.execute(() -> delegate.printMerchantReceiptAndSignature(merchantReceipt));
        }

        if (!customerReceipt.isEmpty()) {
            var customerReceiptLines = PaymentReceipt.builder()
                    .plainTextLines(customerReceipt)
                    .build();

            androidMainLoopSchedulerInstance.execute(() -> delegate.printMerchantReceiptAndSignature(customerReceiptLines));
        }

        var elkLogger = ElkLogger.instance();
        var logRequestBuilder = LogRequest.builder().terminal_action_type(withClosure ? "period closing" : "transaction overview");
        // The log entry carries the overall result as text and is marked completed, whatever that
        // result is.
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, logRequestBuilder).terminal_action_result(this.serviceResponse.overallResult().toString()).terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, elkLogger);

        // Only an overall result equal to SUCCESS counts as success; the chosen report state is
        // followed directly by finalising.
        if (ResultState.SUCCESS.equals(this.serviceResponse.overallResult())) {
            moveTo(State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(State.COMMUNICATE_FAILURE_STATE);
        }
        moveTo(State.FINALISING);
    }

    private void communicateSuccess() {
        androidMainLoopSchedulerInstance.execute(() -> delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(serviceResponse)));
    }

    private void communicateFailure() {
        androidMainLoopSchedulerInstance.execute(() -> {
            // A failure reaches the delegate twice: as an administration error and as a general
            // error carrying the same result.
            var result = PaymentAdministrationResult.failure(serviceResponse);
            delegate.onPaymentAdministrationError(result);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.RECONCILIATION_WITH_CLOSURE_FAILED, result));
        });
    }

    private void communicateErrorState() {
        var elkLogger = ElkLogger.instance();
        var logRequestBuilder = LogRequest.builder().terminal_action_type(withClosure ? "period closing" : "transaction overview");
        // Relies on error being set; each shown path into this state assigns it before moving
        // here.
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, logRequestBuilder).terminal_action_result(this.error.description()).terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, elkLogger);

        // The delegate gets the error both as a plain MAPIError and wrapped in an Error object.
        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onError(error);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
        });
        moveTo(State.FINALISING);
    }

    private void finalising() {
        // The connection is closed before this object is deregistered from the OPI service.
        opiService.disconnect();
        opiService.removeDelegate(this);
    }
}
