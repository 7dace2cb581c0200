/*
 * Drives one OPI card transaction as a chain of states: a start method stores the payment and
 * delegate and moves to CONNECT_TO_TERMINAL, runState runs the handler for each state, and
 * connected leads on to the card service request. Every message goes out through send, which
 * blocks on a CountDownLatch for up to T2_TIMEOUT_IN_SECONDS until received counts it down for a
 * payment-related reply, then hands it to handleMessageReceived. Device requests are answered in
 * turn; the final card service response leads through signature drawing, receipt printing and
 * finalising to a success or error report. Delegate calls are queued as numbered actions on the
 * Android main-loop scheduler.
 */
package eu.elnerex.mapi.opi.de.payment.machine;

import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;

import eu.elnerex.mapi.core.DeliveryBoxCallback;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.InputCommandCallback;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.SignatureDelegate;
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
import eu.elnerex.mapi.opi.de.payment.OpiOutputStateMachine;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;
import text.util.StringUtils;
import text.util.ValueChecks;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static eu.elnerex.mapi.core.MAPIError.CUSTOMER_SIGNATURE_NOT_PROVIDED;
import static eu.elnerex.mapi.core.MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
import static eu.elnerex.mapi.core.MAPIError.PAYMENT_ERROR;
import static eu.elnerex.mapi.core.MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
import static eu.elnerex.mapi.core.MAPIError.RESPONSE_TIMEOUT;
import static eu.elnerex.mapi.core.MAPIError.TERMINAL_CONNECTION_LOST;
import static eu.elnerex.mapi.core.payment.PaymentResult.failure;
import static eu.elnerex.mapi.core.payment.PaymentResult.success;
import static eu.elnerex.mapi.core.payment.SocketMode.SINGLE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.ASK_FOR_CUSTOMER_SIGNATURE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.CARD_SERVICE_RESPONSE_RECEIVED;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_ERROR_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_PAYMENT_ERROR_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_PAYMENT_SUCCESS_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.CONNECT_TO_TERMINAL;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.DEVICE_REQUEST_RECEIVED;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.DISCONNECT_FROM_TERMINAL;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.DISPENSER;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.DISPLAY_OUTPUT;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.DRAW_CUSTOMER_SIGNATURE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.FINALISING;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.INPUT_COMMAND;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.PRINTER_OUT;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.PRINTER_RECEIPT_OUT;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.PRINT_CUSTOMER_RECEIPT;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.PRINT_E_RECEIPT;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.PRINT_MERCHANT_RECEIPT;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.PRINT_RECEIPTS;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.REQUEST_PAYMENT;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.SEND_DEVICE_RESPONSE;

/**
 * Runs an OPI-DE card payment against the terminal: sends the card service request,
 * answers the terminal's device requests and reports the result to the delegate.
 */

public class PaymentStateMachine extends OpiOutputStateMachine<PaymentDelegate> implements Channel0Client.Delegate {

    /**
     * 60 * 1000 = 60000 ms, one minute; the timer started in drawCustomerSignature checks for a
     * signature after this delay.
     */
    public static final long SIGNATURE_TIMEOUT_IN_MILLISECONDS = 60 * 1000;

    /**
     * How long send waits, in seconds, for a terminal reply before calling opiService.t2Timeout;
     * 150 s is two and a half minutes.
     */
    public static final long T2_TIMEOUT_IN_SECONDS = 150;

    /**
     * Static, so shared by every instance: startPayment sets it, stopPayment clears it, and
     * handleMessageReceived drops messages while it is false. Volatile so a write on one thread is
     * seen by the thread that reads it in handleMessageReceived.
     */
    private static volatile boolean paymentActive;

    /**
     * Set only when a drawn signature comes back through onCustomerSignatureDrawn; the drawing
     * timer treats null or empty as not provided, and askForCustomerSignature requires it to be
     * non-null.
     */
    private byte[] customerSignature;

    /**
     * Starts empty, so printerReceipts skips the customer print unless a printer receipt device
     * request or the card service response fills it.
     */
    private List<String> customerReceipt = new ArrayList<>();

    /**
     * Filled by PRINTER_OUT device requests or by the card service response's merchant receipt,
     * whichever arrives last with non-empty lines.
     */
    private List<String> merchantReceipt = new ArrayList<>();

    /**
     * The request built in REQUEST_PAYMENT; its requestId is the key used to accept only the
     * matching card service response.
     */
    private CardServiceRequest request;

    /**
     * Reply to the request. paymentRelatedResponse also overwrites it with any card service
     * response, matching or not. It may stay null if no reply arrives, which finalizingPayment and
     * communicatePaymentErrorState check for.
     */
    private CardServiceResponse cardServiceResponse;

    private Payment payment;

    /**
     * Built from a QR code URL and expiry date taken from a receipt device request or from the
     * card service response; PRINT_E_RECEIPT is entered only when its url is not empty.
     */
    private EReceiptRequest eReceiptRequest;

    /**
     * Command echoed back in the next device response; set only when the delegate supplies input,
     * and cleared after each device response is sent.
     */
    private String command;

    /**
     * User input for an INPUT_COMMAND request; cleared in inputCommand before asking and in
     * sendDeviceResponse after sending.
     */
    private String input;

    /**
     * Carried in the next device response. It is set when delivery fails or input is aborted; only
     * inputCommand resets it.
     */
    private boolean abort;

    /**
     * Used only for the CARD_CIRCUIT request type; null when the two-argument startPayment is
     * used.
     */
    private CardCircuit cardCircuit;

    /**
     * Passed only to the sale request; directlyStartPayment sets it to true, and nothing in this
     * class sets it back.
     */
    private boolean usePreSelectedCard;

    /**
     * Passed to every CardServiceRequest factory; SINGLE unless the four-argument startPayment
     * supplies another mode.
     */
    private SocketMode socketMode;

    public PaymentStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal externalTerminal) {
        super(xmlSerializer, opiService, externalTerminal);
        // Registers this machine as a delegate of the service; communicateErrorState,
        // communicatePaymentErrorState, communicatePaymentSuccessState and stopPayment remove it
        // again.
        opiService.addDelegate(this);
    }

    private void askForCustomerSignature() {
        // Asks for a signature only when the terminal required one (cardHolderAuthentication is
        // Signature) and one was actually drawn; otherwise it goes straight to FINALISING.
        if ("Signature".equals(cardServiceResponse.cardHolderAuthentication()) && customerSignature != null) {
            // ask for customer signature
            androidMainLoopSchedulerInstance.execute(new PaymentStateMachineAction(this, 6));
        } else {
            // skip asking for customer signature
            moveTo(FINALISING);
        }
    }

    private void askCustomerSignatureLambda() {
        // The state advances to FINALISING only once the delegate calls signatureAsked back; until
        // then the machine stays in ASK_FOR_CUSTOMER_SIGNATURE.
        delegate.askCustomerSignature(new SignatureDelegate.SignatureAsked() {
            @Override
            public void signatureAsked() {
                moveTo(FINALISING);
            }
        });
    }

    private void cardServiceResponseReceived() {
        // A signature is drawn only for a SUCCESS result that the terminal marks for signature
        // verification; a null result, a failure or another authentication method goes straight to
        // printing. The null check keeps equals from running on a missing result.
        if ("Signature".equals(cardServiceResponse.cardHolderAuthentication()) && cardServiceResponse.overallResult() != null && cardServiceResponse.overallResult().equals(ResultState.SUCCESS)) {
            moveTo(DRAW_CUSTOMER_SIGNATURE);
        } else {
            moveTo(PRINT_RECEIPTS);
        }
    }

    @Override
    public void connected() {
        // Connection established: the card service request is built and sent next.
        moveTo(REQUEST_PAYMENT);
    }

    @Override
    public void connectionFailed() {
        // No request has been sent yet, so the error state is entered directly with the connection
        // error.
        this.error = FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        if (!RESPONSE_TIMEOUT.equals(error) && !SEND_DEVICE_RESPONSE.equals(state)) {  // ignore a lost connection after a T2 timeout or while sending a device response
            error = TERMINAL_CONNECTION_LOST;
            moveTo(COMMUNICATE_ERROR_STATE);
        }
    }

    private void communicateErrorState() {
        ElkLogger elkLogger = ElkLogger.instance();
        // payment and error must both be set here, because the log reads the payment type and the
        // error description.
        LogRequest.LogRequestBuilder logRequest = LogRequest.builder()
                .transaction_type(payment.type().toString());
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, logRequest)
                .transaction_result(error.description())
                .transaction_status(LogStatus.COMPLETED), LogType.TRANSACTION, elkLogger);

        // The terminal is disconnected and this machine is unregistered, so no further service
        // callbacks reach it; action 3 is queued between the two steps.
        opiService.disconnect();
        MPALogging.log("OpiService disconnected");
        androidMainLoopSchedulerInstance.execute(new PaymentStateMachineAction(this, 3));
        opiService.removeDelegate(this);
        // Releases a thread blocked in send on the latch, so it does not wait out the full T2
        // timeout after the error.
        latchCountdown();
    }

    private void communicatePaymentErrorState() {
        // With no card service response, nothing is queued for the delegate from this state; the
        // delegate is still unregistered.
        if (cardServiceResponse != null) {
            androidMainLoopSchedulerInstance.execute(new PaymentStateMachineAction(this, 1));
        }
        opiService.removeDelegate(this);
    }

    private void notifyErrorDelegateLambda() {
        // Both onError overloads are called: first with the raw MAPIError, then with that error
        // wrapped in a result Error.
        delegate.onError(error);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(error));
    }

    private void communicatePaymentSuccessState() {
        // Unlike the error state, no disconnect happens here, because finalizingPayment already
        // moved through DISCONNECT_FROM_TERMINAL.
        androidMainLoopSchedulerInstance.execute(new PaymentStateMachineAction(this, 7));
        opiService.removeDelegate(this);
    }

    private void deviceRequestReceived() {
        // The request kinds are checked in this fixed order and the first match wins; a request
        // that matches none ends the payment with RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL.
        if (deviceRequest.isInput()) {
            moveTo(INPUT_COMMAND);
        } else if (deviceRequest.isDispenser()) {
            moveTo(DISPENSER);
        } else if (deviceRequest.isDisplayOut()) {
            moveTo(DISPLAY_OUTPUT);
        } else if (deviceRequest.isPrinterOut()) {
            moveTo(PRINTER_OUT);
        } else if (deviceRequest.isPrinterReceiptOutput()) {
            moveTo(PRINTER_RECEIPT_OUT);
        } else {
            error = RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
            moveTo(COMMUNICATE_ERROR_STATE);
        }
    }

    private void dispenser() {
        // The device response is sent only after the delegate reports the delivery outcome; a
        // failed delivery sets abort, so the response carries the abort flag.
        delegate.onDeliverGoodsOrServices(new DeliveryBoxCallback() {
            @Override
            public void proceed(boolean deliverSuccessfull) {
                if (!deliverSuccessfull) {
                    abort = true;
                }
                // Sends directly instead of moving to SEND_DEVICE_RESPONSE, so the state stays
                // DISPENSER while waiting for the reply, and connectionLost is not suppressed
                // during that wait.
                sendDeviceResponse();
            }
        });
    }

    private void drawCustomerSignature() {
        // call customer signature drawing
        androidMainLoopSchedulerInstance.execute(new PaymentStateMachineAction(this, 0));
        // One-shot java.util.Timer. After 60000 ms it checks on its own thread whether a signature
        // arrived. If one did, it does nothing; otherwise the payment ends with
        // CUSTOMER_SIGNATURE_NOT_PROVIDED, even though the terminal already reported SUCCESS.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (ValueChecks.isEmpty(customerSignature)) {
                    // signature drawing has not finished after timeout -> abort
                    error = CUSTOMER_SIGNATURE_NOT_PROVIDED;
                    moveTo(COMMUNICATE_ERROR_STATE);
                }
            }
        }, SIGNATURE_TIMEOUT_IN_MILLISECONDS);
    }

    private void requestCustomerSignatureDrawingLambda() {
        delegate.drawCustomerSignature(new PaymentStateMachineAction(this, 2));
    }

    private void finalizingPayment() {
        // Disconnecting is requested first, before logging and reporting, so the terminal link is
        // closed whatever the result.
        this.moveTo(DISCONNECT_FROM_TERMINAL);
        ElkLogger elkLogger = ElkLogger.instance();
        LogRequest.LogRequestBuilder logRequest = LogRequest.builder()
                .transaction_type(payment.type().toString());
        // Logs UNKNOWN when there is no response or no overall result, instead of failing on a
        // null.
        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, logRequest)
                .transaction_result((cardServiceResponse != null && cardServiceResponse.overallResult() != null) ? cardServiceResponse.overallResult().toString() : "UNKNOWN")
                .transaction_status(LogStatus.COMPLETED), LogType.TRANSACTION, elkLogger);
        // Only an explicit SUCCESS counts; a null response, a null result or any other result
        // state is reported as a payment error.
        if (cardServiceResponse != null && ResultState.SUCCESS.equals(cardServiceResponse.overallResult())) {
            this.moveTo(COMMUNICATE_PAYMENT_SUCCESS_STATE);
        } else {
            this.moveTo(COMMUNICATE_PAYMENT_ERROR_STATE);
        }
    }

    private void notifyPaymentErrorLambda() {
        // The failure result wraps the card service response; the same result is attached to the
        // PAYMENT_ERROR Error passed to onError below.
        PaymentResult paymentResult = failure(cardServiceResponse);
        if (delegate instanceof PaymentDelegate) {
            ((PaymentDelegate) delegate).onPaymentError(paymentResult);
        }

        delegate.onPaymentError(paymentResult);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(PAYMENT_ERROR, paymentResult));
    }

    private void notifyPaymentSuccessLambda() {
        // Builds the success result from the card service response received for this request.
        delegate.onPaymentSuccess(success(cardServiceResponse));
    }

    private void inputCommand () {
        // Both values come from the device request; the local command shadows the field of the
        // same name until the input callback copies it over.
        List<String> displays = deviceRequest.output().textLines();
        String command = deviceRequest.input().command();
        // Clears leftovers from an earlier device request, so a stale input or abort flag is not
        // sent with this response.
        input = null;
        abort = false;
        // The delegate is asked only when there is text to show and a command; otherwise this
        // method returns without changing state or sending a response. The delegate must be the
        // OPI-DE PaymentDelegate for the cast to succeed.
        if (displays != null && !displays.isEmpty() && command != null && !command.isEmpty()) {
            ((eu.elnerex.mapi.opi.de.payment.PaymentDelegate) delegate).inputCommand(
                    displays,
                    command,
                    deviceRequest.input().length(),
                    new InputCommandCallback() {
                        @Override
                        public void abort() {
                            // Aborting sends the response with the abort flag set and no input.
                            PaymentStateMachine.this.abort = true;
                            moveTo(SEND_DEVICE_RESPONSE);
                        }

                        @Override
                        public void input(String input) {
                            // Input and command are stored on the machine so sendDeviceResponse
                            // can put them into the reply and then clear them.
                            PaymentStateMachine.this.input = input;
                            PaymentStateMachine.this.command = command;
                            moveTo(SEND_DEVICE_RESPONSE);
                        }
                    });
        }
    }

    private boolean paymentRelatedResponse(String response) {
        // Decides whether received releases the latch in send. Device requests always count. A
        // card service response counts only when its requestId matches the sent request, and
        // parsing it also stores it in cardServiceResponse even when the ids differ. Anything else
        // leaves send waiting until its T2 timeout.
        if (isDeviceRequest(response)) {
            return true;

        } else if (isCardServiceResponse(response)) {
            // only a response to the current request counts
            return (cardServiceResponse = fromXml(response, CardServiceResponse.class)).requestId().equals(request.requestId());

        } else {
            return false;
        }
    }

    private void printCustomerReceipts() {
        androidMainLoopSchedulerInstance.execute(new PaymentStateMachineAction(this, 5));
    }

    private void printCustomerReceiptLambda() {
        // The customer receipt carries the drawn signature, or null when none was drawn.
        delegate.printCustomerReceiptAndSignature(PaymentReceipt.builder()
                .plainTextLines(customerReceipt)
                .signature(customerSignature)
                .build());
    }

    private void printEReceipt() {
        androidMainLoopSchedulerInstance.execute(new PaymentStateMachineAction(this, 4));
    }

    private void sendEReceiptLambda () {
        delegate.eReceipt(eReceiptRequest);
    }

    private void printMerchantReceipt() {
        // The receipt is built now, so it captures the signature stored at this moment; later
        // changes to the field do not reach it.
        final PaymentReceipt paymentReceipt = PaymentReceipt.builder()
                .plainTextLines(merchantReceipt)
                .signature(this.customerSignature)
                .build();

        // The prepared receipt is handed to a MultiPurposeCallback bound to this machine with id
        // 7, so the receipt travels with the queued task.
        androidMainLoopSchedulerInstance.execute(new MultiPurposeCallback(this, paymentReceipt, 7));
    }

    private void sendMerchantReceiptLambda(final PaymentReceipt paymentReceipt) {
        delegate.printMerchantReceiptAndSignature(paymentReceipt);
    }

    private void printerOut() {
        // Only non-empty text replaces the merchant receipt, so an empty PRINTER_OUT request keeps
        // earlier lines; the device response is sent in either case.
        if (deviceRequest.output() != null && !deviceRequest.output().textLines().isEmpty()) {
            this.merchantReceipt = deviceRequest.output().textLines();
        }
        moveTo(SEND_DEVICE_RESPONSE);
    }

    private void printerReceiptOut() {
        if (deviceRequest.output() != null && !deviceRequest.output().textLines().isEmpty()) {
            this.customerReceipt = deviceRequest.output().textLines();
        }
        // A QR code yields an e-receipt request with its URL and expiry; without one, any earlier
        // eReceiptRequest is kept.
        if (deviceRequest.output() != null && StringUtils.isNotEmpty(deviceRequest.output().qrCode())) {
            this.eReceiptRequest = EReceiptRequest.builder()
                    .expirationDate(deviceRequest.output().digitalReceiptUrlExpirationDate())
                    .url(deviceRequest.output().qrCode())
                    .build();
        }
        moveTo(SEND_DEVICE_RESPONSE);
    }

    private void printerReceipts() {
        // print receipts if available
        if (merchantReceipt != null && !merchantReceipt.isEmpty()) {
            moveTo(PRINT_MERCHANT_RECEIPT);
        }

        if (customerReceipt != null && !customerReceipt.isEmpty()) {
            moveTo(PRINT_CUSTOMER_RECEIPT);
        }

        if (eReceiptRequest != null && StringUtils.isNotEmpty(eReceiptRequest.url())){
            moveTo(PRINT_E_RECEIPT);
        }

        // Always reached after the checks, whether or not anything was printed.
        moveTo(ASK_FOR_CUSTOMER_SIGNATURE);
    }

    private void requestPayment() {
        // Each payment type has its own CardServiceRequest factory. Every type not listed, plain
        // sales included, builds a sale request, the only one that uses usePreSelectedCard; only
        // CARD_CIRCUIT uses the cardCircuit field.
        switch (payment.type()) {
            case REFUND:
                // Refund
                this.request = CardServiceRequest.refund(payment, workstationId, socketMode, terminal);
                break;
            case VOID:
                // Reversal
                this.request = CardServiceRequest.reversal(payment, workstationId, socketMode, terminal);
                break;
            case PREAUTHORIZATION:
                // Preauthorization
                this.request = CardServiceRequest.preauthorization(payment, workstationId, socketMode, terminal);
                break;
            case EXTENDED_PREAUTHORIZATION:
                // Preauthorization (Extended)
                this.request = CardServiceRequest.extendedPreauthorization(payment, workstationId, socketMode, terminal);
                break;
            case FINANCIAL_ADVICE:
                // Financial Advice
                this.request = CardServiceRequest.financialAdvice(payment, workstationId, socketMode, terminal);
                break;
            case EXTENDED_FINANCIAL_ADVICE:
                // Financial Advice (Extended)
                this.request = CardServiceRequest.extendedFinancialAdvice(payment, workstationId, socketMode, terminal);
                break;
            case CARD_CIRCUIT:
                // Card Circuit
                this.request = CardServiceRequest.cardCircuit(payment, cardCircuit, workstationId, socketMode, terminal);
                break;
            case AUTHORISATION_BY_VOICE:
                // Authorisation by Voice
                this.request = CardServiceRequest.authorisationByVoice(payment, workstationId, socketMode, terminal);
                break;
            case GIFT_CARD_BALANCE:
                // Gift Card Balance
                this.request = CardServiceRequest.giftCardBalance(payment, workstationId, socketMode, terminal);
                break;
            case ACTIVATE_RECHARGE_GIFT_CARD:
                // Gift Card Activation
                this.request = CardServiceRequest.giftCardActivation(payment, workstationId, socketMode, terminal);
                break;
            default:
                this.request = CardServiceRequest.sale(payment, workstationId, usePreSelectedCard, socketMode, terminal);
                break;
        }
        // The serialised request goes through send, which blocks until the terminal answers or T2
        // expires; the request object stays in the field for requestId matching.
        final String requestXml = toXml(this.request);

        send(requestXml);
    }

    private void sendDeviceResponse() {
        // Builds the reply from the device request being answered plus the current input, abort
        // flag and command.
        String responseXml = toXml(DeviceResponse.from(deviceRequest, input, abort, command, workstationId));
        // Cleared before sending, because send blocks and then passes the terminal's next message
        // to handleMessageReceived, and these values must not be reused for a later response;
        // abort is not cleared here.
        input = null;
        command = null;
        send(responseXml);
    }

    private void onCustomerSignatureDrawnLambda(byte[] customerSignature) {
        // Storing the signature makes the 60-second timer see it as provided; printing follows,
        // and both receipts then carry it.
        this.customerSignature = customerSignature;
        moveTo(PRINT_RECEIPTS);
    }

    @Override
    public void handleMessageReceived() {
        // Messages are dropped after stopPayment, and while the static flag is still at its
        // default false.
        if(!paymentActive) {
            return;
        }

        // Reads the response field stored by received; device requests are always processed.
        if (isDeviceRequest(response)) {
            deviceRequest = fromXml(response, DeviceRequest.class);
            moveTo(DEVICE_REQUEST_RECEIVED);
        } else if (isCardServiceResponse(response)) {
            cardServiceResponse = fromXml(response, CardServiceResponse.class);
            // A card service response for a different requestId is dropped without a state change,
            // although cardServiceResponse has already been overwritten by the parse above.
            if (this.response == null || !cardServiceResponse.requestId().equals(request.requestId())) {
                return;
            }
            // Receipts and QR code from the final response replace those collected from device
            // requests, but only when they are non-empty.
            if (ValueChecks.isNotEmpty(cardServiceResponse.customerReceipt())) {
                this.customerReceipt = cardServiceResponse.customerReceipt();
            }
            if (ValueChecks.isNotEmpty(cardServiceResponse.merchantReceipt())) {
                this.merchantReceipt = cardServiceResponse.merchantReceipt();
            }
            if (StringUtils.isNotEmpty(cardServiceResponse.qrCode())) {
                this.eReceiptRequest = EReceiptRequest.builder()
                        .expirationDate(cardServiceResponse.digitalReceiptUrlExpirationDate())
                        .url(cardServiceResponse.qrCode())
                        .build();
            }
            moveTo(CARD_SERVICE_RESPONSE_RECEIVED);
        } else {
            // A message that is neither a device request nor a card service response throws out of
            // handleMessageReceived.
            throw new UnsupportedOperationException(OpiChHelpers.concatStrings("Unable to process response: ", response));
        }
    }

    @Override
    public void received(String response) {
        // Every message is stored in response, but the latch in send is released only for
        // payment-related ones; for example, a card service response with another requestId leaves
        // send waiting.
        this.response = response;
        if (paymentRelatedResponse(response)) {
            latchCountdown();
        }
    }

    @Override
    public void t2Timeout() {
        // RESPONSE_TIMEOUT makes connectionLost ignore the later disconnect, and send does not
        // move to COMMUNICATE_ERROR_STATE again for this error.
        this.error = RESPONSE_TIMEOUT;
        moveTo(COMMUNICATE_ERROR_STATE);
    }

    public void directlyStartPayment(Payment payment, final PaymentDelegate delegate) {
        MPALogging.log("Payment started directly: " + payment.toString());
        // Same setup as startPayment, except that the sale request uses the pre-selected card and
        // the mode is always SINGLE; paymentActive and cardCircuit are left as they are.
        this.usePreSelectedCard = true;
        this.payment = payment;
        this.delegate = delegate;
        this.socketMode = SINGLE;
        moveTo(CONNECT_TO_TERMINAL);
    }

    public void startPayment(final Payment payment, final PaymentDelegate delegate) {
        // Convenience overload: no card circuit and SINGLE socket mode.
        startPayment(payment, null, delegate, SINGLE);
    }

    public void stopPayment() {
        // Clearing the static flag makes handleMessageReceived ignore further messages. The
        // countdown releases a waiting send, which then calls handleMessageReceived, and that
        // returns at once.
        PaymentStateMachine.paymentActive = false;
        opiService.disconnect();
        opiService.removeDelegate(this);
        latchCountdown();
    }

    public void startPayment(final Payment payment, CardCircuit cardCircuit, final PaymentDelegate delegate, SocketMode socketMode) {
        MPALogging.log("Payment started: " + payment.toString());
        // Must be set before the first message is handled, since handleMessageReceived drops
        // messages while it is false.
        PaymentStateMachine.paymentActive = true;
        this.payment = payment;
        this.cardCircuit = cardCircuit;
        this.delegate = delegate;
        this.socketMode = socketMode;
        moveTo(CONNECT_TO_TERMINAL);
    }

    @Override
    public void runState() {
        MPALogging.log("Handling state: " + state);
        // Each state runs its handler. Handlers move on by calling moveTo themselves or when a
        // delegate callback arrives. States not listed here throw.
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                break;
            case REQUEST_PAYMENT:
                requestPayment();
                break;
            //Note: Handling of responses is implemented in method "handleMessageReceived"
            case DEVICE_REQUEST_RECEIVED:
                deviceRequestReceived();
                break;
            case DISPLAY_OUTPUT:
                displayOutput();
                break;
            case INPUT_COMMAND:
                inputCommand();
                break;
            case DISPENSER:
                dispenser();
                break;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
                break;
            case PRINTER_OUT:
                printerOut();
                break;
            case CARD_SERVICE_RESPONSE_RECEIVED:
                cardServiceResponseReceived();
                break;
            case DRAW_CUSTOMER_SIGNATURE:
                drawCustomerSignature();
                break;
            case ASK_FOR_CUSTOMER_SIGNATURE:
                askForCustomerSignature();
                break;
            case PRINT_RECEIPTS:
                printerReceipts();
                break;
            case PRINT_CUSTOMER_RECEIPT:
                printCustomerReceipts();
                break;
            case PRINT_E_RECEIPT:
                printEReceipt();
                break;
            case PRINT_MERCHANT_RECEIPT:
                printMerchantReceipt();
                break;
            case PRINTER_RECEIPT_OUT:
                printerReceiptOut();
                break;
            case FINALISING:
                finalizingPayment();
                break;
            case DISCONNECT_FROM_TERMINAL:
                // Only disconnects; finalizingPayment requests the next reporting state itself.
                opiService.disconnect();
                break;
            case COMMUNICATE_PAYMENT_SUCCESS_STATE:
                communicatePaymentSuccessState();
                break;
            case COMMUNICATE_PAYMENT_ERROR_STATE:
                communicatePaymentErrorState();
                break;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                break;
            default:
                throw new UnsupportedOperationException("Unsupported state: " + state);
        }
    }

    public void send(String message) {
        // If an error is already set, nothing is sent and the payment goes to FINALISING instead.
        if (this.error == null) {
            // A fresh latch for each message; received, the error state and stopPayment count it
            // down.
            this.latch = new CountDownLatch(1);
            this.opiService.sendToTerminal(message);
            try {
                //Blocks until this latch has counted down to zero
                //Value:
                //false if the waiting time elapsed before the count reached zero
                if (!this.latch.await(T2_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)) {
                    MPALogging.log("T2 timeout while waiting for terminal response");
                    this.opiService.t2Timeout();
                }
            } catch (InterruptedException exc) {
                MPALogging.log("Unable to await on CountDownLatch " + exc);
                // An interrupted wait is treated as a lost terminal connection.
                this.error = TERMINAL_CONNECTION_LOST;
                moveTo(COMMUNICATE_ERROR_STATE);
            }

            // With no error, the released message is processed on this thread. RESPONSE_TIMEOUT is
            // left out of the error move because t2Timeout already moves to
            // COMMUNICATE_ERROR_STATE when it sets that error.
            if (this.error == null) {
                this.handleMessageReceived();
            } else if (!RESPONSE_TIMEOUT.equals(error)) {
                moveTo(COMMUNICATE_ERROR_STATE);
            }
        } else {
            moveTo(FINALISING);
        }
    }

    /**
     * The public static methods below forward to private members so code outside this class can
     * reach them; each takes the target machine as its first argument.
     */
    public static void askCustomerSignature(PaymentStateMachine paymentStateMachine) {
        paymentStateMachine.askCustomerSignatureLambda();
    }

    public static void notifyErrorDelegate(PaymentStateMachine paymentStateMachine) {
        paymentStateMachine.notifyErrorDelegateLambda();
    }

    public static void onCustomerSignatureDrawn(PaymentStateMachine paymentStateMachine, byte[] customerSignature) {
        paymentStateMachine.onCustomerSignatureDrawnLambda(customerSignature);
    }

    public static void requestCustomerSignatureDrawing(PaymentStateMachine paymentStateMachine) {
        paymentStateMachine.requestCustomerSignatureDrawingLambda();
    }

    public static void sendEReceipt(PaymentStateMachine paymentStateMachine) {
        paymentStateMachine.sendEReceiptLambda();
    }

    public static void notifyPaymentError(PaymentStateMachine paymentStateMachine) {
        paymentStateMachine.notifyPaymentErrorLambda();
    }

    public static void notifyPaymentSuccess(PaymentStateMachine paymentStateMachine) {
        paymentStateMachine.notifyPaymentSuccessLambda();
    }

    public static void printCustomerReceipt(PaymentStateMachine paymentStateMachine) {
        paymentStateMachine.printCustomerReceiptLambda();
    }

    public static void sendMerchantReceipt(PaymentStateMachine paymentStateMachine, PaymentReceipt paymentReceipt) {
        paymentStateMachine.sendMerchantReceiptLambda(paymentReceipt);
    }

    /**
     * Returns the stored signature array itself, or null if none was drawn.
     */
    public static byte[] getCustomerSignature(PaymentStateMachine paymentStateMachine) {
        return paymentStateMachine.customerSignature;
    }

    /**
     * Sets abort without sending; the next device response carries it.
     */
    public static void markAborted(PaymentStateMachine paymentStateMachine) {
        paymentStateMachine.abort = true;
    }

    public static void setCommand(PaymentStateMachine paymentStateMachine, String command) {
        paymentStateMachine.command = command;
    }

    public static void setInput(PaymentStateMachine paymentStateMachine, String input) {
        paymentStateMachine.input = input;
    }

    /**
     * Sends the device response for the current device request immediately, blocking in send until
     * a reply arrives or T2 expires.
     */
    public static void triggerSendDeviceResponse(PaymentStateMachine paymentStateMachine) {
        paymentStateMachine.sendDeviceResponse();
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static void k(PaymentStateMachine paymentStateMachine, PaymentReceipt paymentReceipt) {
        // Same effect as sendMerchantReceipt: the receipt goes to the delegate's
        // printMerchantReceiptAndSignature.
        paymentStateMachine.sendMerchantReceiptLambda(paymentReceipt);
    }
};
