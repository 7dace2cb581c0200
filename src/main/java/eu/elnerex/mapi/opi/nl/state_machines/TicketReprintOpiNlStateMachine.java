/*
 * Asks the terminal to reprint the last ticket with a TICKET_REPRINT card service request, and
 * retries once when the terminal reports the device unavailable. When the result returns as
 * DEVICE_UNAVAILABLE and the latch is still open, the cashier sees a retry message. A timer then
 * restarts the flow at DETERMINING_WORKSTATION_ID after ten seconds, first counting the latch
 * down, so the next such result is returned normally. Both outcomes are logged as a completed
 * "retrieve last ticket" action.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.OverallResultType;

import aavax.xml.stream.a_2;
import text.util.ValueChecks;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class TicketReprintOpiNlStateMachine extends AbstractOpiNlStateMachine<TicketReprintOpiNlStateMachine, CardServiceResponse> {
    /**
     * Timer whose background thread runs the delayed retry.
     */
    private final Timer timer = new Timer();
    /**
     * A count of 1 allows one retry. The count drops to 0 when the scheduled retry runs, not when
     * it is scheduled.
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(1);

    /**
     * Private, so instances come only from the nested Builder.
     */
    private TicketReprintOpiNlStateMachine() {}

    /**
     * Static accessor through which the anonymous TimerTask reaches the latch.
     */
    public static CountDownLatch getCountDownLatch(TicketReprintOpiNlStateMachine inst) {
        return inst.countDownLatch;
    }

    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        // The request carries only its type and the workstation id, which is read from context()
        // rather than from the context argument.
        return CardServiceRequest.builder()
                .requestType(RequestType.TICKET_REPRINT.value())
                .workstationId((context().workstationId()))
                .build();
    }

    @Override
    public Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    /**
     * Returns true when the isTest system property is "true". Otherwise it returns true only if
     * the context, its terminal and that terminal's communication delegate are all non-null.
     */
    private boolean isCloudConnectTerminal() {
        return Boolean.getBoolean("isTest") ||
                (!ValueChecks.isNull(context()) &&
                        !ValueChecks.isNull(context().terminal()) &&
                        !ValueChecks.isNull(context().terminal().communicationDelegate()));
    }

    /**
     * The retry message is given to the delegate twice: once as plain strings and once as a
     * TextLine list.
     */
    private void notifyAboutRetry() {
        ArrayList<String> output = new ArrayList<>();
        output.add(MAPIError.RETRY_LAST_ACTION.description());
        context().delegate().showTerminalOutput(output);
        context().delegate().showTerminalOutputLines(List.of(new TextLine(MAPIError.RETRY_LAST_ACTION.description())));
    }

    /**
     * The retry runs 10000 ms later on the timer thread, so nextState is called from that thread
     * and not from the one that handled the result.
     */
    private void retryTicketReprint() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // to prevent a second retry
                getCountDownLatch(TicketReprintOpiNlStateMachine.this).countDown();
                nextState(OpiNlStateMachineStateType.DETERMINING_WORKSTATION_ID);
            }
        }, 10000);
    }

    @Override
    public void handleReturningResult() {
        // The stored response is cast to CardServiceResponse, the response type this flow
        // declares.
        CardServiceResponse cardServiceResponse = (CardServiceResponse) context().serviceResponse();
        if (OverallResultType.DEVICE_UNAVAILABLE.equals(cardServiceResponse.overallResultType())) {
            // A count of 0 means the retry has already run, so a second DEVICE_UNAVAILABLE result
            // falls through to normal result handling.
            if (countDownLatch.getCount() > 0) {
                notifyAboutRetry();
                retryTicketReprint();
                // Returning here skips the default result handling, so no result is delivered
                // until the retried flow finishes.
                return;
            }
        }
        super.handleReturningResult();
    }

    /**
     * A reprint never needs identification or signatures, so all three checks return false.
     */
    @Override
    public boolean requestCustomerIdentification(CardServiceResponse serviceResponse) {
        return false;
    }

    @Override
    public boolean requestCustomerSignature(CardServiceResponse serviceResponse) {
        return false;
    }

    @Override
    public boolean requestMerchantSignature(CardServiceResponse serviceResponse) {
        return false;
    }

    /**
     * Administration-flow builder; the only way to get an instance because the constructor is
     * private.
     */
    public static class Builder extends AbstractAdministrationFlowBuilder<TicketReprintOpiNlStateMachine, Builder, CardServiceResponse> {

        @Override
        public TicketReprintOpiNlStateMachine createConstruction() {
            return new TicketReprintOpiNlStateMachine();
        }
    }

    @Override
    public Result convertServiceResponseToFailureResult(CardServiceResponse serviceResponse) {
        ElkLogger instance = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder();
        builder.terminal_action_type("retrieve last ticket");
        return a_2.d(a_2.c(context(), builder)
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, instance).withState(serviceResponse.overallResultType().value()).build();
    }

    @Override
    public Result convertServiceResponseToSuccessResult(CardServiceResponse serviceResponse) {
        ElkLogger instance = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder();
        builder.terminal_action_type("retrieve last ticket");
        return a_2.d(a_2.c(context(), builder)
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, instance).withState(serviceResponse.overallResultType().value()).build();

    }

}
