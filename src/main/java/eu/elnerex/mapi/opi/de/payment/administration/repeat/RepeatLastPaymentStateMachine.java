/*
 * Runs a repeat-last-payment request against an OPI terminal as a state machine. repeatLastPayment
 * registers with the service and starts at CONNECT_TO_TERMINAL, connected moves on to the request,
 * and runState sends each state to its handler. The request is sent as XML, and the calling thread
 * blocks on a latch until received stores the parsed response or an error. The response's overall
 * result picks the success or failure path, and a busy, unavailable or timed-out terminal is
 * retried from a Timer thread. The success, non-retried failure and error handlers post their
 * outcome to the delegate on the Android main loop and move to FINALISING.
 */
package eu.elnerex.mapi.opi.de.payment.administration.repeat;

import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentResult;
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
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.CardServiceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.XmlSerializer;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

public class RepeatLastPaymentStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, PaymentResult, Void> implements Channel0Client.Delegate {
    /**
     * One Timer serves every retry, so each delayed reconnect runs on its thread and not on the
     * thread that handled the failure.
     */
    private final Timer timer = new Timer();
    /**
     * Used as a retry counter, not as a wait; it is never reset, so the budget of five counts is
     * spent across the whole lifetime of this instance.
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(5);
    /**
     * Latest parsed terminal reply; the success, failure and error handlers all read it after the
     * request has returned.
     */
    private CardServiceResponse cardServiceResponse;

    public RepeatLastPaymentStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal terminal) {
        super(xmlSerializer, opiService, terminal);
    }

    @Override
    public void runState() {
        MPALogging.log("Handling state: " + state);
        // A state without a case here does nothing, so the machine simply waits for the next
        // callback.
        switch (state) {
            case CONNECT_TO_TERMINAL:
                connectToTerminal();
                break;
            case REQUEST_REPEAT_LAST_PAYMENT:
                requestRepeatLastPayment();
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
        }
    }

    public void repeatLastPayment(TerminalDelegate delegate) {
        MPALogging.log("Repeat last payment started");
        this.delegate = delegate;
        // Registering before the first move lets the connected, received and connection callbacks
        // reach this machine; finalising undoes it.
        opiService.addDelegate(this);
        moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
    }

    @Override
    public void received(String message) {
        this.response = message;
        // A reply that is not a card service response keeps the previous parsed response and sets
        // an error instead, which sends the waiting sendToTerminal call to the error state.
        if (isCardServiceResponse(message)) {
            cardServiceResponse = fromXml(message, CardServiceResponse.class);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
        }
        latchCountdown();
    }

    @Override
    public void connected() {
        moveTo(OpiStateMachine.State.REQUEST_REPEAT_LAST_PAYMENT);
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // A response timeout is already being reported by t2Timeout, so the disconnect that
        // follows it does not overwrite the error or enter the error state a second time.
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
     * Runs from runState once connected has moved here; the send blocks this thread until a reply
     * or an interruption.
     */
    private void requestRepeatLastPayment() {
        CardServiceRequest cardServiceRequest = CardServiceRequest.repeatLastPayment(workstationId, SocketMode.SINGLE, terminal);
        String message = toXml(cardServiceRequest);
        sendToTerminal(message);
    }

    @Override
    public void handleMessageReceived() {
        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder().terminal_action_type("repeat last message");
        OpiChHelpers.sendLog(OpiChHelpers.withTerminalInfo(terminal, builder)
                .terminal_action_result(cardServiceResponse.overallResult().toString())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, logger);

        // SUCCESS here only means the terminal accepted the repeat request; the outcome of the
        // repeated payment is checked later in communicateSuccessState.
        if (ResultState.SUCCESS.equals(cardServiceResponse.overallResult())) {
            moveTo(OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(OpiStateMachine.State.COMMUNICATE_FAILURE_STATE);
        }
    }

    private void communicateFailureState() {
        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder().terminal_action_type("repeat last message");
        OpiChHelpers.sendLog(OpiChHelpers.withTerminalInfo(terminal, builder)
                .terminal_action_result(cardServiceResponse.overallResult().toString())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, logger);

        // Only these three results count as temporary, and they trigger a delayed reconnect; any
        // other overall result is final and ends the flow as a failure.
        if (ResultState.DEVICE_UNAVAILABLE.equals(cardServiceResponse.overallResult()) ||
            ResultState.BUSY.equals(cardServiceResponse.overallResult()) ||
            ResultState.TIMED_OUT.equals(cardServiceResponse.overallResult())
        ) {
            notifyAboutRetry();
            retryRepeatLastMessage();
        } else {
            // Delegate callbacks are posted to the main loop, while the move to FINALISING runs
            // straight away on the current thread.
            androidMainLoopSchedulerInstance.execute(new AndroidMainLoopScheduler.Executable() {
                @Override
                public void execute() {
                    PaymentAdministrationResult result = PaymentAdministrationResult.failure(cardServiceResponse.overallResult());
                    delegate.onPaymentAdministrationError(result);
                    delegate.onError(new Error(MAPIError.REPEAT_LAST_PAYMENT_FAILED, result));
                }
            });
            moveTo(OpiStateMachine.State.FINALISING);
        }
    }

    // Reconnects after a delay; once the retry budget is used up, an error is reported instead
    private void retryRepeatLastMessage() {
        opiService.disconnect();
        // Each run spends one count before it checks: the first retryable failure leaves 4 and
        // reconnects, and the fifth leaves 0 and reports an error, so the request is tried five
        // times in all.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                countDownLatch.countDown();
                if (countDownLatch.getCount() == 0)
                    communicateErrorState();
                else
                    moveTo(OpiStateMachine.State.CONNECT_TO_TERMINAL);
            }
        }, 10000);
    }

    private void communicateSuccessState() {
        PaymentResult repeatLastPaymentResult;

        // Reads the result stored in the original header of the repeated payment, so a declined
        // earlier payment still gives an administration success that carries a previous-payment
        // failure.
        if (ResultState.SUCCESS.equals(ResultState.from(cardServiceResponse.originalHeader().overallResult())))
            repeatLastPaymentResult = PaymentResult.previousPaymentSuccess(cardServiceResponse);
        else
            repeatLastPaymentResult = PaymentResult.previousPaymentFailure(cardServiceResponse);

        PaymentAdministrationResult administrationResult = PaymentAdministrationResult.success(repeatLastPaymentResult);
        successCallback(administrationResult);

        moveTo(OpiStateMachine.State.FINALISING);
    }

    private void communicateErrorState() {
        // Paths such as the exhausted retry budget reach here without setting an error, so a
        // generic failure is filled in before it is logged and described.
        if (isNull(error))
            error = MAPIError.REPEAT_LAST_PAYMENT_FAILED;

        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder().terminal_action_type("repeat last message");
        OpiChHelpers.sendLog(OpiChHelpers.withTerminalInfo(terminal, builder)
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, logger);

        androidMainLoopSchedulerInstance.execute(new AndroidMainLoopScheduler.Executable() {
            @Override
            public void execute() {
                delegate.onError(error);
                // A parsed response with an overall result, as on the retry path, is attached to
                // the error as a failure result; a connection error with no reply gives a bare
                // Error.
                if (nonNull(cardServiceResponse) &&
                    nonNull(cardServiceResponse.overallResult())) {
                    delegate.onError(
                            new Error(error, PaymentAdministrationResult.failure(cardServiceResponse.overallResult())));
                } else {
                    delegate.onError(new Error(error));
                }
            }
        });
        moveTo(OpiStateMachine.State.FINALISING);
    }

    private void finalising() {
        // Disconnects first, then unregisters, so no later channel callback drives this machine
        // once it is finished.
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void notifyAboutRetry() {
        ArrayList<String> logMessage = new ArrayList<>();
        logMessage.add(MAPIError.RETRY_REPEAT_LAST_MESSAGE.description());
        // The list and the count are handed to MultiPurposeCallback together with this machine, so
        // the output can come back through the static entry points below.
        androidMainLoopSchedulerInstance.execute(
                new MultiPurposeCallback(RepeatLastPaymentStateMachine.this, logMessage, 6)
        );
    }

    /**
     * Static so that a callback outside this class can reach the private showRetryOutput of a
     * given machine.
     */
    public static void notifyRetryOutput(RepeatLastPaymentStateMachine machine, ArrayList list) {
        machine.showRetryOutput(list);
    }

    private void showRetryOutput(List<String> message) {
        // Sends the same retry text twice: as plain output strings and as a TextLine for
        // line-based displays.
        delegate.showTerminalOutput(message);
        delegate.showTerminalOutputLines(List.of(new TextLine(MAPIError.RETRY_REPEAT_LAST_MESSAGE.description())));
    }

    private void sendToTerminal(String message) {
        opiService.sendToTerminal(message);
        // The latch is created after the send; received releases it through latchCountdown so that
        // the await below returns.
        latch = new CountDownLatch(1);

        try {
            latch.await();
        } catch (InterruptedException e) {
            MPALogging.log("Unable to await on CountDownLatch " + e);
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
        }
        // The error check covers both an error set by received and one set after an interruption;
        // only a clean, parsed reply goes on to handleMessageReceived.
        if (isNull(error))
            handleMessageReceived();
        else
            moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static void e(RepeatLastPaymentStateMachine machine, ArrayList list) {
        // Only passes the machine and list on to notifyRetryOutput, so both entry points show the
        // same retry output.
        notifyRetryOutput(machine, list);
    }
}
