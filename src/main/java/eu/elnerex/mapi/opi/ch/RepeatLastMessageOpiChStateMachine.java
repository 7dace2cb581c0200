/*
 * Runs the repeat-last-message administration flow against a payment terminal and turns the
 * terminal's answer into a result. The base class hands the answer back through
 * handleReturningResult. A MANAGEMENT or DEVICE_UNAVAILABLE answer starts a retry: the operator is
 * told, the socket is closed, and a timer task reconnects and restarts the machine ten seconds
 * later. Any other answer, or running out of retries, converts the response stored in the context
 * into a Result, passes it to the delegate and moves to the stopping state. The latch and timer
 * belong to the instance, so one retry budget is shared by all restarts of the same machine.
 */
package eu.elnerex.mapi.opi.ch;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.PaymentCard;
import eu.elnerex.mapi.opi.nl.domain.PaymentDetails;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineContext;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineStateType;
import eu.elnerex.mapi.opi.nl.state_machines.PaymentCardHelper;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.OverallResultType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import aavax.xml.stream.LogRequestHelper;

public class RepeatLastMessageOpiChStateMachine extends
        AbstractOpiNlStateMachine<RepeatLastMessageOpiChStateMachine, CardServiceResponse> {

    /**
     * Copies card and transaction fields from the response into the builders used by the success
     * conversion.
     */
    private final PaymentCardHelper paymentCardHelper = new PaymentCardHelper();
    /**
     * One timer per machine; each retry schedules a single task on the timer's background thread,
     * so startStateMachine and returnResult run there rather than on the caller's thread.
     */
    private final Timer timer = new Timer();
    // Limits the number of repeat attempts before the last response is returned.
    private final CountDownLatch countDownLatch = new CountDownLatch(31);

    /**
     * Sends the same retry text twice, once as a list of plain strings and once as a list of
     * TextLine, through the two output callbacks of the delegate.
     */
    private void notifyAboutRetry() {
        context().delegate().showTerminalOutput(new ArrayList<>(Collections.singletonList(MAPIError.RETRY_REPEAT_LAST_MESSAGE.description())));
        context().delegate().showTerminalOutputLines(Collections.unmodifiableList(
                Arrays.asList(new TextLine(MAPIError.RETRY_REPEAT_LAST_MESSAGE.description()))));
    }

    private void retryRepeatLastMessage() {
        // The connection is closed before waiting so that startStateMachine opens a fresh one when
        // the task fires.
        socketManager.close();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The latch serves only as a counter. It starts at 31, and the first firing leaves
                // 30 and restarts the machine. So 30 restarts are made, and the 31st firing
                // reaches 0 and returns the last stored response instead of asking again.
                countDownLatch.countDown();
                if (countDownLatch.getCount() == 0) {
                    returnResult();
                } else {
                    startStateMachine();
                }

            }
        }, 10000); // retry after 10 seconds.

    }

    /**
     * Uses the response the context holds at this moment. After the retries run out, that is the
     * last MANAGEMENT or DEVICE_UNAVAILABLE answer, which is not SUCCESS and so takes the failure
     * conversion.
     */
    private void returnResult() {
        CardServiceResponse response = context().serviceResponse();

        Result result = OverallResultType.SUCCESS.equals(response.overallResultType())
                ? this.convertServiceResponseToSuccessResult(response) : this.convertServiceResponseToFailureResult(response);

        context().delegate().onResult(result);

        // The result reaches the delegate before the state switches to stopping.
        this.nextState(OpiNlStateMachineStateType.STOPPING_STATE_MACHINE);
    }

    /**
     * Reconnects, resumes listening and restarts the machine through the base class's start();
     * start is reached only if both socket steps succeed.
     */
    private void startStateMachine() {
        try {
            socketManager.connect();
            socketManager.startListeningForMessages();
            start();
        } catch (IOException exception) {
            MPALogging.log("Failed to connect to the terminal: " + exception, exception);
            context().delegate().onError(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL);
            context().delegate().onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL));
        }
    }

    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        // Only the request type and the workstation id are set; no amount, POS data or request id
        // goes with a repeat request.
        return CardServiceRequest.builder()
                .requestType(RequestType.REPEAT_LAST_MESSAGE.value())
                .workstationId(this.context().workstationId())
                .build();
    }

    @Override
    public Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    @Override
    public Result convertServiceResponseToFailureResult(CardServiceResponse response) {

        // The failure result carries only the overall result as its state, with no payment
        // details, and is built together with a completed terminal-action log entry.
        return LogRequestHelper.logAndCreateResultBuilder(LogRequestHelper.applyContext(context(), LogRequest.builder()
                                .terminal_action_type("repeat last message"))
                        .terminal_action_result(response.overallResultType().value())
                        .terminal_action_status(LogStatus.COMPLETED),
                        LogType.TERMINAL_ACTION, ElkLogger.instance())
                .withState(response.overallResultType().value())
                .build();
    }

    @Override
    public Result convertServiceResponseToSuccessResult(CardServiceResponse response) {
        // The log entry is written before any result is built, tagged as a completed terminal
        // action with the overall result value.
        ElkLogger.instance().log(LogRequestHelper.applyContext(context(), LogRequest.builder()
                                .terminal_action_type("repeat last message"))
                        .terminal_action_result(response.overallResultType().value())
                        .terminal_action_status(LogStatus.COMPLETED)
                        .type(LogType.TERMINAL_ACTION)
                        .build()
        );

        PaymentCard.PaymentCardBuilder builder = PaymentCard.builder();
        paymentCardHelper.convertCardCircuit(response, builder);
        paymentCardHelper.convertMaskedCardNumber(response, builder);

        PaymentDetails.PaymentDetailsBuilder paymentDetailsBuilder = PaymentDetails.builder()
                .paymentCard(builder.build());

        paymentCardHelper.convertOriginalHeaderRequestId(response, paymentDetailsBuilder);
        paymentCardHelper.convertStan(response, paymentDetailsBuilder);
        paymentCardHelper.convertTerminalId(response, paymentDetailsBuilder);
        paymentCardHelper.convertCurrency(response, paymentDetailsBuilder);
        paymentCardHelper.convertAmount(response, paymentDetailsBuilder);
        paymentCardHelper.convertTimeStamp(response, paymentDetailsBuilder);
        paymentCardHelper.convertApprovalCode(response, paymentDetailsBuilder);
        paymentCardHelper.convertAcquirerBatch(response, paymentDetailsBuilder);
        paymentCardHelper.convertTrxReferenceNumber(response, paymentDetailsBuilder);
        paymentCardHelper.convertOriginalHeaderWorkstationId(response, paymentDetailsBuilder);

        // The inner payment result takes its state from the original header's overall result,
        // which is the outcome of the transaction being repeated. The outer administration result
        // carries the outcome of the repeat request itself. For example, a repeat that succeeds
        // for a declined payment gives an outer SUCCESS wrapping an inner declined state.
        Result paymentResult = Result.builder()
                .initialiseAsPaymentResult(paymentDetailsBuilder.build())
                .withState(response.originalHeader().overallResult().value())
                .build();

        return Result.builder()
                .initialiseAsAdministrationResult(paymentResult)
                .withState(response.overallResultType().value())
                .build();
    }

    @Override
    public void handleReturningResult() {

        // Read as AbstractResponse because only the overall result type is needed to choose
        // between retrying and returning.
        AbstractResponse response = context().serviceResponse();

        // These two results lead to another attempt rather than a result; the early return keeps
        // returnResult from also running now.
        if (OverallResultType.MANAGEMENT.equals(response.overallResultType())
                || OverallResultType.DEVICE_UNAVAILABLE.equals(response.overallResultType())) {
            this.notifyAboutRetry();
            this.retryRepeatLastMessage();
            return;
        }
        returnResult();
    }

    /**
     * Private so that instances come only from Builder.createConstruction.
     */
    private RepeatLastMessageOpiChStateMachine() {}

    @Override
    public boolean requestCustomerIdentification(CardServiceResponse response) {
        return false;
    }

    @Override
    public boolean requestCustomerSignature(CardServiceResponse response) {
        return false;
    }

    @Override
    public boolean requestMerchantSignature(CardServiceResponse response) {
        return false;
    }

    /**
     * Wires this machine into the administration-flow builder; createConstruction supplies the
     * fresh instance the builder configures.
     */
    public static class Builder extends AbstractAdministrationFlowBuilder<RepeatLastMessageOpiChStateMachine,
            Builder, CardServiceResponse> {

        @Override
        public RepeatLastMessageOpiChStateMachine createConstruction() {
            return new RepeatLastMessageOpiChStateMachine();
        }
    }

}
