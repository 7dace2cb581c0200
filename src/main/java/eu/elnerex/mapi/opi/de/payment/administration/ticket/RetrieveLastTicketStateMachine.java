/*
 * Drives a "retrieve last ticket" exchange with the payment terminal as a state machine:
 * retrieveLastTicket registers this object with opiService and moves to CONNECT_TO_TERMINAL, and
 * runState dispatches each state to a handler. Once connected, send writes the card service
 * request and blocks on a latch until received stores the reply. handleMessageReceived then turns
 * the reply into receipt data or a device request. Printer device requests are stored as receipt
 * lines and acknowledged, and that acknowledgement again waits for the next message. The final
 * card service response prints the receipts, and finalising logs the outcome, reports it to the
 * delegate through the main loop scheduler, then disconnects and unregisters.
 */
package eu.elnerex.mapi.opi.de.payment.administration.ticket;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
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
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.CardServiceResponse;
import eu.elnerex.mapi.opi.de.payment.DeviceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;
import text.util.StringUtils;
import text.util.ValueChecks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class RetrieveLastTicketStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void> implements Channel0Client.Delegate {

    /**
     * Set only from a card service response. finalising reads overallResult() whenever no error is
     * set, so that path depends on this being non-null.
     */
    private CardServiceResponse cardServiceResponse;

    /**
     * Both lists start empty, not null, so printReceipts can call isEmpty without a null check. A
     * later non-empty source replaces lines stored earlier, whether from a device request or from
     * the card service response.
     */
    private List<String> merchantReceipt = new ArrayList<>();
    private List<String> customerReceipt = new ArrayList<>();
    private EReceiptRequest eReceiptRequest;

    /**
     * Every delegate callback in this class is posted through this scheduler instead of running on
     * the thread that handles terminal messages.
     */
    private final AndroidMainLoopScheduler androidMainLoopSchedulerInstance = AndroidMainLoopScheduler.instance();

    public RetrieveLastTicketStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal externalTerminal) {
        super(xmlSerializer, opiService, externalTerminal);
    }

    @Override
    public void runState() {
        MPALogging.log("Handling state: " + state);
        switch (state) {
            case CONNECT_TO_TERMINAL:
                opiService.connect();
                break;
            case REQUEST_REPRINT_LAST_TICKET:
                requestRetrieveLastTicket();
                break;
            case CARD_SERVICE_RESPONSE_RECEIVED:
                printReceipts();
                break;
            case PRINTER_DEVICE_REQUEST_MESSAGE_RECEIVED:
                printerDeviceRequestMessageReceived();
                break;
            case PRINTER_RECEIPT_DEVICE_REQUEST_MESSAGE_RECEIVED:
                printerReceiptDeviceRequestMessageReceived();
                break;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
                break;
            case DISPLAY_OUTPUT:
                displayOutput();
                break;
            case DEVICE_REQUEST_RECEIVED:
                handleDeviceRequest();
                break;
            case FINALISING:
                finalising();
                break;
            // No work is done here; it passes straight on to FINALISING.
            case COMMUNICATE_SUCCESS_STATE:
                moveTo(OpiStateMachine.State.FINALISING);
                break;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                break;
            default:
                break;
        }
    }

    @Override
    public void connected() {
        moveTo(OpiStateMachine.State.REQUEST_REPRINT_LAST_TICKET);
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.FINALISING);
    }

    @Override
    public void connectionLost() {
        // A T2 timeout has already stored RESPONSE_TIMEOUT and moved to FINALISING. The drop that
        // follows is then ignored, so the timeout error is kept and finalising is not started a
        // second time.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.FINALISING);
        }
    }

    @Override
    public void received(String xml) {
        // The reply is only stored here. Parsing happens in send, on the thread waiting on the
        // latch, once latchCountdown releases it.
        response = xml;
        latchCountdown();
    }

    @Override
    public void handleMessageReceived() {
        if (isCardServiceResponse(response)) {
            cardServiceResponse = fromXml(response, CardServiceResponse.class);
            // A failed parse still moves to CARD_SERVICE_RESPONSE_RECEIVED. printReceipts prints
            // any lines already gathered from device requests, and finalising then takes the error
            // branch.
            if (cardServiceResponse == null) {
                error = MAPIError.CARD_SERVICE_RESPONSE_DESERIALIZATION_FAILED;
            }

            if (!ValueChecks.isEmpty(cardServiceResponse)) {
                // Only non-empty lists replace lines gathered from earlier printer device
                // requests, so a response without receipts keeps those.
                if (!ValueChecks.isEmpty(cardServiceResponse.customerReceipt())) {
                    customerReceipt = cardServiceResponse.customerReceipt();
                }

                if (!ValueChecks.isEmpty(cardServiceResponse.merchantReceipt())) {
                    merchantReceipt = cardServiceResponse.merchantReceipt();
                }

                if (!ValueChecks.isEmpty(cardServiceResponse.qrCode())) {
                    eReceiptRequest = EReceiptRequest.builder()
                            .expirationDate(cardServiceResponse.digitalReceiptUrlExpirationDate())
                            .url(cardServiceResponse.qrCode())
                            .build();
                }
            }

            moveTo(OpiStateMachine.State.CARD_SERVICE_RESPONSE_RECEIVED);
        } else if (isDeviceRequest(response)) {
            deviceRequest = fromXml(response, DeviceRequest.class);
            moveTo(OpiStateMachine.State.DEVICE_REQUEST_RECEIVED);
        }
    }

    @Override
    public void t2Timeout() {
        // send checks for this value after waking, so it does not move to FINALISING again.
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(OpiStateMachine.State.FINALISING);
    }

    public void retrieveLastTicket(TerminalDelegate delegate) {
        MPALogging.log("Retrieve last ticket started");
        this.delegate = delegate;
        // The delegate is registered before connecting so that connected or connectionFailed reach
        // this machine.
        opiService.addDelegate(this);

        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    private void handleDeviceRequest() {
        // Display output is checked first, then printer output, then printer receipt output. Any
        // other request goes straight to COMMUNICATE_ERROR_STATE rather than through FINALISING.
        if (deviceRequest.isDisplayOut()) {
            moveTo(OpiStateMachine.State.DISPLAY_OUTPUT);
        } else if (deviceRequest.isPrinterOut()) {
            moveTo(OpiStateMachine.State.PRINTER_DEVICE_REQUEST_MESSAGE_RECEIVED);
        } else if (deviceRequest.isPrinterReceiptOutput()) {
            moveTo(OpiStateMachine.State.PRINTER_RECEIPT_DEVICE_REQUEST_MESSAGE_RECEIVED);
        } else {
            stopMachineWithError(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL);
        }
    }

    private void finalising() {
        // With an error set, reporting is handed to COMMUNICATE_ERROR_STATE. The disconnect and
        // removeDelegate at the end run in both branches.
        if (error != null) {
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        } else {
            // Log End of this State Machine action
            ElkLogger instance = ElkLogger.instance();

            LogRequest.LogRequestBuilder logRequestBuilder = LogRequest.builder()
                    .terminal_action_type("retrieve last ticket");
            // The overall result's string form is logged as the action result, with status
            // COMPLETED even when the result is not a success.
            OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, logRequestBuilder)
                    .terminal_action_result(cardServiceResponse.overallResult().toString())
                    .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, instance);

            // Any overall result other than SUCCESS is reported as a failure.
            if (ResultState.SUCCESS.equals(cardServiceResponse.overallResult())) {
                handleSuccess();
            } else {
                handleFailure();
            }
        }

        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void communicateErrorState() {
        // Log an error action on Elk
        ElkLogger instance = ElkLogger.instance();

        LogRequest.LogRequestBuilder logRequestBuilder = LogRequest.builder()
                .terminal_action_type("retrieve last ticket");

        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, logRequestBuilder)
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, instance);

        // Both calls run in one scheduled task: the raw MAPIError is delivered first, then the
        // same error wrapped in an Error result.
        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onError(error);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
        });
    }

    private void handleFailure() {
        // The whole card service response goes into one failure result. It is passed to
        // onPaymentAdministrationError and also attached to a REPRINT_LAST_TICKET_FAILED error.
        androidMainLoopSchedulerInstance.execute(() -> {
            PaymentAdministrationResult paymentAdministrationResult = PaymentAdministrationResult.failure(cardServiceResponse);
            delegate.onPaymentAdministrationError(paymentAdministrationResult);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.REPRINT_LAST_TICKET_FAILED, paymentAdministrationResult));
        });
    }

    private void handleSuccess() {
        androidMainLoopSchedulerInstance.execute(() -> delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(cardServiceResponse)));
    }

    private void printReceipts() {
        // print merchant receipt
        if (!merchantReceipt.isEmpty()) {
            PaymentReceipt paymentReceipt = PaymentReceipt.builder()
                    .plainTextLines(merchantReceipt)
                    .build();
            androidMainLoopSchedulerInstance.execute(() -> delegate.printMerchantReceiptAndSignature(paymentReceipt));
        }
        // print customer receipt
        if (!customerReceipt.isEmpty()) {
            PaymentReceipt paymentReceipt = PaymentReceipt.builder()
                    .plainTextLines(customerReceipt)
                    .build();
            androidMainLoopSchedulerInstance.execute(() -> delegate.printCustomerReceiptAndSignature(paymentReceipt));
        }
        // print eReceipt QR code
        if (!ValueChecks.isEmpty(eReceiptRequest)) {
            androidMainLoopSchedulerInstance.execute(() -> delegate.eReceipt(eReceiptRequest));
        }
        moveTo(OpiStateMachine.State.FINALISING);
    }

    private void printerDeviceRequestMessageReceived() {
        // Printer output is kept as the merchant receipt and is not printed until the card service
        // response arrives. A null or empty line list keeps the lines already stored.
        List<String> outputLines = deviceRequest.output().textLines();
        if (outputLines != null && !outputLines.isEmpty()) {
            merchantReceipt = outputLines;
        }
        moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
    }

    private void printerReceiptDeviceRequestMessageReceived() {
        // Printer receipt output becomes the customer receipt. A QR code in the same output also
        // sets the eReceipt request, replacing one built earlier.
        List<String> outputLines = deviceRequest.output().textLines();
        if (outputLines != null && !outputLines.isEmpty()) {
            customerReceipt = outputLines;
        }

        if (deviceRequest.output() != null && StringUtils.isNotEmpty(deviceRequest.output().qrCode())) {
            eReceiptRequest = EReceiptRequest.builder()
                    .expirationDate(deviceRequest.output().digitalReceiptUrlExpirationDate())
                    .url(deviceRequest.output().qrCode())
                    .build();
        }
        moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
    }

    private void requestRetrieveLastTicket() {
        // The request uses SocketMode.SINGLE. send does not return until a reply has been received
        // or an error has been recorded.
        send(toXml(CardServiceRequest.retrieveLastTicket(workstationId, SocketMode.SINGLE, terminal)));
    }

    private void sendDeviceResponse() {
        // The device request is acknowledged, and send then waits for the terminal's next message,
        // which decides the next state.
        send(toXml(DeviceResponse.from(deviceRequest, null, false, workstationId)));
    }

    private void stopMachineWithError(MAPIError error) {
        this.error = error;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    /**
     * Blocks the calling thread on a new one-count latch until it is counted down, as received
     * does. An interrupt records TERMINAL_CONNECTION_LOST and moves to FINALISING.
     */
    public void send(String request) {
        opiService.sendToTerminal(request);
        CountDownLatch latch = this.latch = new CountDownLatch(1);
        try {
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch " + e);
            this.error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.FINALISING);
        }

        // After waking, any error other than RESPONSE_TIMEOUT leads to FINALISING. With no error,
        // the stored reply is parsed and routed.
        if (this.error != null) {
            // a response timeout has already moved the machine to finalising
            if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
                moveTo(OpiStateMachine.State.FINALISING);
            }
        } else {
            handleMessageReceived();
        }
    }

}
