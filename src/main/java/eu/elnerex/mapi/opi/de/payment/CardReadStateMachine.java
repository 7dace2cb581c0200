/*
 * Runs one card read against an external terminal as a chain of states. readCard registers this
 * machine with the OpiService and starts the connection; the connected callback triggers the
 * card-read request, and every send blocks on a latch until received() parses the reply and
 * releases it. After a reply, device requests are shown through the delegate and answered, which
 * waits again, while a card service response is logged, reported and finalised. Connection
 * failures, timeouts and unknown messages set the error field and lead to the error-reporting
 * state before finalising. Delegate callbacks are posted to the main-loop scheduler, whereas state
 * changes run synchronously in the calling thread.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.api.request.CardReadRequest;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;

import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

public class CardReadStateMachine extends OpiOutputStateMachine<eu.elnerex.mapi.core.payment.CardReadDelegate> implements Channel0Client.Delegate {
    /**
     * Set by received() when the reply is a card service response, and read later on the scheduler
     * thread by the reporting code.
     */
    private CardServiceResponse cardServiceResponse;
    private ExternalTerminal terminal;

    private CardReadRequest cardReadRequest;

    public CardReadStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal, CardReadRequest cardReadRequest) {
        super(serializer, opiService, terminal);
        this.terminal = terminal;
        this.cardReadRequest = cardReadRequest;
    }

    private void cardServiceResponseReceived() {
        ElkLogger elkLogger = ElkLogger.instance();

        LogRequest.LogRequestBuilder builder = LogRequest.builder()
                .terminal_action_type("card read");

        OpiChHelpers.logTerminalAction(OpiChHelpers.addTerminalProtocol(terminal, builder)
                .terminal_action_result(cardServiceResponse.overallResult().toString())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, elkLogger);

        // Reporting is posted to the scheduler, while FINALISING runs at once on this thread, so
        // the disconnect can happen before the report is delivered.
        androidMainLoopSchedulerInstance.execute(this::reportCardReadResult);
        moveTo(OpiStateMachine.State.FINALISING);
    }

    private void communicateErrorState() {
        // Uses the error already set by the failure path that got here.
        androidMainLoopSchedulerInstance.execute(this::reportError);
        moveTo(OpiStateMachine.State.FINALISING);
    }

    private void deviceRequestReceived() {
        // Terminal output is shown only when the device request carries at least one text line;
        // the reply is sent either way.
        if (deviceRequest.output() != null && !deviceRequest.output().textLines().isEmpty()) {
            androidMainLoopSchedulerInstance.execute(this::showDeviceOutput);
        }
        moveTo(OpiStateMachine.State.SEND_DEVICE_RESPONSE);
    }

    /**
     * Ends the session by closing the terminal connection and unregistering this machine from the
     * OpiService.
     */
    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void reportCardReadResult() {
        eu.elnerex.mapi.core.payment.CardReadResult result = new eu.elnerex.mapi.core.payment.CardReadResult(
                cardServiceResponse.overallResult()
        );

        // On success every card field is copied into the result; the card UID goes to the delegate
        // separately, and only when it is present.
        if (ResultState.SUCCESS.equals(cardServiceResponse.overallResult())) {
            if (cardServiceResponse.cardUID() != null) {
                delegate.cardUID(cardServiceResponse.cardUID());
            }
            result.cardCircuit(cardServiceResponse.cardCircuit());
            result.expiryDate(cardServiceResponse.expiryDate());
            result.hashData(cardServiceResponse.hashData());
            result.track1(cardServiceResponse.track1());
            result.track2(cardServiceResponse.track2());
            result.track3(cardServiceResponse.track3());
            result.ageVerification(cardServiceResponse.ageVerification());

            eu.elnerex.mapi.core.payment.CardReadDelegate rightDelegate = (delegate instanceof CardReadDelegate) ?
                    (eu.elnerex.mapi.core.payment.CardReadDelegate) delegate : null;

            if (rightDelegate != null) {
                rightDelegate.onSuccess(result);
            }
            delegate.onSuccess(result);
        } else {
            // On failure the delegate gets the raw overall result and then an Error built from
            // CARD_READ_FAILED and the result.
            delegate.onFailure(cardServiceResponse.overallResult());
            eu.elnerex.mapi.core.api.response.result.Error error =
                    new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.CARD_READ_FAILED, result);
            delegate.onError(error);
        }
    }

    private void reportError() {
        delegate.onError(error);

        eu.elnerex.mapi.core.api.response.result.Error theError =
                new eu.elnerex.mapi.core.api.response.result.Error(error);
        delegate.onError(theError);
    }

    private void showDeviceOutput() {
        ((eu.elnerex.mapi.core.payment.CardReadDelegate) delegate).showTerminalOutput(deviceRequest.output().textLines());

        ((eu.elnerex.mapi.core.payment.CardReadDelegate) delegate).showTerminalOutputLines(deviceRequest.output().textLines()
                .stream()
                .map(TextLine::line)
                .collect(Collectors.toList()));
    }

    private void requestCardRead() {
        // Builds the card-read request from the workstation, the terminal and the caller's
        // CardReadRequest, using single-socket mode.
        String xml = toXml(CardServiceRequest.cardRead(workstationId, SocketMode.SINGLE, terminal, cardReadRequest));
        send(xml);
    }

    private void send(String xml) {
        opiService.sendToTerminal(xml);
        // Each send uses a new latch stored in the field, so received() can release the thread
        // waiting here.
        CountDownLatch latch = this.latch = new CountDownLatch(1);
        try {
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch " + e);
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
        // error may have been set while waiting, for example by an unrecognised reply in
        // received().
        if (error == null) {
            handleMessageReceived();
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    private void sendDeviceResponse() {
        // Answers the most recently parsed device request.
        String xml = toXml(DeviceResponse.from(deviceRequest, null, false, workstationId));
        send(xml);
    }

    @Override
    public void connected() {
        moveTo(OpiStateMachine.State.REQUEST_CARD_READ);
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // After a response timeout the error is left as RESPONSE_TIMEOUT, so a connection drop
        // caused by the timeout does not replace it.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error))
        {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void handleMessageReceived() {
        // Uses the raw text stored by received() to decide whether a device request or the final
        // card service response arrived.
        if (isDeviceRequest(this.response)) {
            deviceRequestReceived();
        } else if (isCardServiceResponse(this.response)) {
            moveTo(OpiStateMachine.State.CARD_SERVICE_RESPONSE_RECEIVED);
        }
    }

    @Override
    public void moveTo(OpiStateMachine.State state) {
        // Runs the new state immediately on the caller's thread, so each transition nests inside
        // the previous one on the stack.
        this.state = state;
        runState();
    }

    /**
     * Entry point; the delegate is stored before the connect step because every later state
     * reports through it.
     */
    public void readCard(eu.elnerex.mapi.core.payment.CardReadDelegate delegate) {
            MPALogging.log("Card Read started");
            this.delegate = delegate;
            opiService.addDelegate(this);
            moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    @Override
    public void received(String message) {
        // The raw text is kept so handleMessageReceived can classify it after the latch is
        // released.
        this.response = message;

        // The card service check is made first, so a message that passes both checks is treated as
        // a response.
        if (isCardServiceResponse(message)) {
            cardServiceResponse = fromXml(this.response, CardServiceResponse.class);
        } else if (isDeviceRequest(message)) {
            deviceRequest = fromXml(message, DeviceRequest.class);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
        }
        latchCountdown();
    }

    @Override
    public void runState() {
        MPALogging.log("Handling state: " + state);
        switch(state) {
            case REQUEST_CARD_READ:
                requestCardRead();
                return;
            case SEND_DEVICE_RESPONSE:
                sendDeviceResponse();
                return;
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                return;
            case CARD_SERVICE_RESPONSE_RECEIVED:
                cardServiceResponseReceived();
                return;
            case DEVICE_REQUEST_RECEIVED:
                deviceRequestReceived();
                return;
            case COMMUNICATE_ERROR_STATE:
                communicateErrorState();
                return;
            case FINALISING:
                finalising();
                return;
            // Any other state does nothing.
            default:
                return;
        }
    }

    @Override
    public void t2Timeout() {
        // Recording the timeout first lets connectionLost recognise it and leave this error in
        // place.
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }
}
