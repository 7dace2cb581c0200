/*
 * Deprecated unattended abort flow that reports the outcome through callbacks instead of returning
 * a Result. Request building, the silent flag and display handling match the unattended machine.
 * When the result is returned, it logs the action, builds a TokenResult from the response, and
 * calls either onTokenSuccess or onError on the token service delegate. It then moves to
 * STOPPING_STATE_MACHINE. Its builder extends the token flow builder rather than the
 * administration flow builder.
 */
package eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.core.token.TokenResult;
import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineContext;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineStateType;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.OverallResultType;

import aavax.xml.stream.a_2;

import java.util.Collections;
import java.util.stream.Collectors;

import text.util.ValueChecks;

@Deprecated
public class UnattendedAbortStateMachineOld
        extends AbortStateMachine {
    /**
     * Static wrapper around the private displayCashierLine, running through the given instance's
     * context.
     */
    public static void showCashierLine (UnattendedAbortStateMachineOld instance, String string) {
        instance.displayCashierLine(string);
    }

    private void displayCashierLine(String string) {
        this.context().tokenServiceDelegate().showTerminalOutput(Collections.singletonList(string));
    }

    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        var cardServiceRequestBuilder = CardServiceRequest.builder()
                .requestType(RequestType.ABORT_REQUEST.value())
                .workstationId(context().workstationId())
                .posData(context.posData());

        // With silentAbort set, the request carries PrivateData with silent "DoNotDisplay".
        // Otherwise no private data is added.
        if (silentAbort) {
            return cardServiceRequestBuilder
                    .privateData(PrivateData.builder().silent("DoNotDisplay").build())
                    .build();
        } else {
            return cardServiceRequestBuilder
                    .build();
        }
    }

    @Override
    public void handleCustomerDisplay() {
        // The customer display is updated only when the device request has customer display
        // output.
        if (this.context().deviceRequest().hasCustomerDisplayOutput()) {
            this.context().tokenServiceDelegate().showOnCustomerDisplay(customerDisplayMainText(), customerDisplaySubText());
        }
    }

    @Override
    public void handleDisplayCashier() {
        // Output and textLines must both be present before the line texts are shown. The optional
        // processed cashier line below is then shown in addition.
        if (ValueChecks.isPresent(context().deviceRequest().output()) && ValueChecks.isPresent(context().deviceRequest().output().textLines())) {
            this.context().tokenServiceDelegate().showTerminalOutput(context().deviceRequest().output().textLines().stream().map(line -> line.text()).collect(Collectors.toList()));
        }
        this.processCashierDisplayOutputDeviceRequest().ifPresent(this::displayCashierLine);
    }

    @Override
    public void handleReturningResult() {
        // The response must already be stored in the context, because its overall result type is
        // read with no null check.
        CardServiceResponse response = context().serviceResponse();
        var log = ElkLogger.instance();
        // Logs directly with type TERMINAL_ACTION, using "silent abort" or "abort" as the action
        // type according to silentAbort.
        log.log(a_2.c(context(), LogRequest.builder().terminal_action_type((silentAbort? "silent " : "").concat("abort")))
                .terminal_action_result(response.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        // The state comes from ResultState.from applied to the overall result type's value. The
        // request id is copied in both outcomes.
        TokenResult result = TokenResult.builder().state(ResultState.from(response.overallResultType().value()))
                .requestID(response.requestId())
                .build();
        // Only an overall result of SUCCESS counts as success. Any other value is reported through
        // onError as ABORT_ERROR wrapping the same TokenResult.
        if (OverallResultType.SUCCESS.equals(response.overallResultType())) {
            this.context().tokenServiceDelegate().onTokenSuccess(result);
        } else {
            this.context().tokenServiceDelegate()
                    .onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.ABORT_ERROR, result));
        }

        // Runs after either branch, so the machine stops whether or not the abort succeeded.
        this.nextState(OpiNlStateMachineStateType.STOPPING_STATE_MACHINE);
    }

    public static class Builder
            extends AbstractOpiNlStateMachine.AbstractTokenFlowBuilder<AbortStateMachine, UnattendedAbortStateMachineOld.Builder, CardServiceResponse> {

        /**
         * Unboxing a null Boolean into the primitive field throws NullPointerException. Without
         * this call the field stays false.
         */
        public UnattendedAbortStateMachineOld.Builder silentAbort(Boolean b) {
            this.construction.silentAbort = b;
            return this;
        }

        @Override
        public UnattendedAbortStateMachineOld createConstruction() {
            return new UnattendedAbortStateMachineOld();
        }
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static void e(UnattendedAbortStateMachineOld machine, String string) {
        // Same effect as showCashierLine: one line goes to the cashier display.
        machine.displayCashierLine(string);
    }
}
