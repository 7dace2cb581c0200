/*
 * Runs a terminal initialisation as a chain of states dispatched by runState. initialize registers
 * the machine as a service delegate and asks to connect; connected leads to
 * REQUEST_INITIALISATION, and send then blocks on a latch until received stores the reply and
 * calls latchCountdown. Printer and receipt-output device requests collect their text into
 * merchantReceipt and customerReceipt and are then acknowledged with a device response. When the
 * service response arrives, the collected receipts and the success or failure outcome are handed
 * to InitialisationReceiptTask and InitialisationTask on the main-loop scheduler, errors take the
 * same route, and FINALISING disconnects and unregisters.
 */
package eu.elnerex.mapi.opi.de.payment.administration.initialisation;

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
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class InitialisationStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void> implements Channel0Client.Delegate {

    /**
     * Merchant lines accumulate across every PRINTER_OUT request, while customerReceipt is
     * replaced by the lines of the latest receipt-output request.
     */
    private List<String> merchantReceipt = new ArrayList<>();
    private List<String> customerReceipt = new ArrayList<>();

    public InitialisationStateMachine(XmlSerializer serializer, OpiService service, ExternalTerminal terminal) {
        super(serializer, service, terminal);
    }

    /**
     * Registers as a service delegate before asking to connect, so the connection callbacks reach
     * this machine.
     */
    public void initialize(TerminalDelegate delegate) {
        MPALogging.log("Initialisation started");
        this.delegate = delegate;

        opiService.addDelegate(this);
        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    @Override
    public void received(String message) {
        // Stores the reply before releasing the latch so the thread waiting in send sees it.
        response = message;
        latchCountdown();
    }

    @Override
    public void runState() {
        // The switch has no default, so a state without a case does nothing here.
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                break;
            case REQUEST_INITIALISATION:
                requestInitialisation();
                break;
            case DEVICE_REQUEST_RECEIVED:
                deviceRequestReceived();
                break;
            case DISPLAY_OUTPUT:
                displayOutput();
                break;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
                break;
            case PRINTER_OUT:
                printerOut();
                break;
            case PRINTER_RECEIPT_OUT:
                printerReceiptOut();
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
            case COMMUNICATE_ERROR_STATE:
                communicateMPAErrorState();
                break;
            case FINALISING:
                finalising();
                break;
        }
    }

    /**
     * Logs the error's description, so error must be set; each path into this state in this class
     * sets it first. Kind 2 falls to InitialisationTask's default branch, which runs the error
     * callback.
     */
    private void communicateMPAErrorState() {
        final ElkLogger log = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal,
                        LogRequest.builder().terminal_action_type("initialisation"))
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, log);

        androidMainLoopSchedulerInstance.execute(new InitialisationTask(this, 2));
        moveTo(OpiStateMachine.State.FINALISING);
    }

    /**
     * This state does not move on by itself; serviceResponseReceived requests FINALISING after
     * moving here.
     */
    private void communicateSuccess() {
        androidMainLoopSchedulerInstance.execute(new InitialisationTask(this, 0));
    }

    private void communicateFailure() {
        androidMainLoopSchedulerInstance.execute(new InitialisationTask(this, 1));
    }

    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    /**
     * Display is checked first, then printer output, then receipt output; a request matching none
     * of them causes no transition here.
     */
    private void deviceRequestReceived() {
        if (deviceRequest.isDisplayOut()){
            moveTo(OpiStateMachine.State.DISPLAY_OUTPUT);
        } else if (deviceRequest.isPrinterOut()){
            moveTo(OpiStateMachine.State.PRINTER_OUT);
        } else if (deviceRequest.isPrinterReceiptOutput()){
            moveTo(OpiStateMachine.State.PRINTER_RECEIPT_OUT);
        }
    }

    /**
     * Appends the request's lines, so two printer requests of 3 and 2 lines leave 5 merchant
     * lines; null or empty lines add nothing, and the request is acknowledged either way.
     */
    private void printerOut() {
        List<String> textLines = deviceRequest.output().textLines();
        if (textLines != null && !textLines.isEmpty())
            merchantReceipt.addAll(textLines);

        moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
    }

    /**
     * Replaces rather than appends: a later receipt request of 4 lines discards earlier customer
     * lines, while null or empty lines keep the previous ones.
     */
    private void printerReceiptOut() {
        List<String> textLines = deviceRequest.output().textLines();
        if (textLines != null && !textLines.isEmpty())
            customerReceipt = textLines;

        moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
    }

    private void requestInitialisation() {
        // The single-socket initialisation request also carries the terminal; send blocks until
        // the reply arrives.
        send(toXml(ServiceRequest.initialisation(workstationId, SocketMode.SINGLE, terminal)));
    }

    /**
     * Sends the XML, then blocks on a fresh one-count latch until received releases it. A null
     * error hands the reply to handleMessageReceived; RESPONSE_TIMEOUT does nothing more here
     * because t2Timeout has already requested the error state; any other error requests
     * COMMUNICATE_ERROR_STATE.
     */
    public void send(String xmlRequest) {
        opiService.sendToTerminal(xmlRequest);

        latch = new CountDownLatch(1);
        try {
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch " + e);
            this.error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }

        if (error == null) {
            handleMessageReceived();
        } else if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    private void sendDeviceResponse() {
        // The acknowledgement carries no input value, unlike the factory-reset response.
        DeviceResponse deviceResponse = DeviceResponse.from(this.deviceRequest, null, false, workstationId);

        send(toXml(deviceResponse));
    }

    /**
     * Receipts are scheduled first, merchant as kind 0 and customer as kind 1, each only when it
     * has lines; then the result is logged and the outcome is chosen, SUCCESS or any other value.
     */
    private void serviceResponseReceived() {
        if (!merchantReceipt.isEmpty()) {
            PaymentReceipt receipt = PaymentReceipt.builder().plainTextLines(merchantReceipt).build();
            androidMainLoopSchedulerInstance.execute(new InitialisationReceiptTask(this, receipt, 0));
        }
        if (!customerReceipt.isEmpty()) {
            PaymentReceipt receipt = PaymentReceipt.builder().plainTextLines(customerReceipt).build();
            androidMainLoopSchedulerInstance.execute(new InitialisationReceiptTask(this, receipt, 1));
        }

        final ElkLogger log = ElkLogger.instance();
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal,
                        LogRequest.builder().terminal_action_type("initialisation"))
                .terminal_action_result(this.serviceResponse.overallResult().toString())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, log);

        if (ResultState.SUCCESS.equals(this.serviceResponse.overallResult())) {
            moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_FAILURE_STATE);
        }
        // FINALISING is requested after either outcome, since neither outcome state moves on by
        // itself.
        moveTo(OpiStateMachine.State.FINALISING);
    }

    @Override
    public void connected() {
        moveTo(OpiStateMachine.State.REQUEST_INITIALISATION);
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // Ignored after a RESPONSE_TIMEOUT so the timeout remains the reported error and the error
        // state is not requested twice.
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
     * Reports the failed result both to onPaymentAdministrationError and wrapped as
     * INITIALISATION_ERROR.
     */
    private void communicateFailureCallback() {
        PaymentAdministrationResult result = PaymentAdministrationResult.failure(serviceResponse);
        delegate.onPaymentAdministrationError(result);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.INITIALISATION_ERROR, result));
    }

    /**
     * The same error goes out twice, raw and wrapped in an Error result object.
     */
    private void communicateMPAErrorCallback() {
        delegate.onError(error);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
    }

    private void communicateSuccessCallback() {
        delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(serviceResponse.overallResult()));
    }

    private void serviceResponseMerchantPrint(PaymentReceipt receipt) {
        delegate.printMerchantReceiptAndSignature(receipt);
    }

    /**
     * Customer lines go to the same printMerchantReceiptAndSignature call as merchant lines.
     */
    private void serviceResponseCustomerPrint(PaymentReceipt receipt) {
        delegate.printMerchantReceiptAndSignature(receipt);
    }

    /**
     * Static entry points that InitialisationTask and InitialisationReceiptTask call on the main
     * loop to reach the private callbacks.
     */
    public static void runCommunicateFailureCallback(InitialisationStateMachine machine) {
        machine.communicateFailureCallback();
    }

    public static void runCommunicateMPAErrorCallback(InitialisationStateMachine machine) {
        machine.communicateMPAErrorCallback();
    }

    public static void runCommunicateSuccessCallback(InitialisationStateMachine machine) {
        machine.communicateSuccessCallback();
    }

    public static void runServiceResponseMerchantPrint(InitialisationStateMachine machine, PaymentReceipt receipt) {
        machine.serviceResponseMerchantPrint(receipt);
    }

    public static void runServiceResponseCustomerPrint(InitialisationStateMachine machine, PaymentReceipt receipt) {
        machine.serviceResponseCustomerPrint(receipt);
    }
}
