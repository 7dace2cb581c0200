/*
 * Unattended abort flow that builds an abort request which can be flagged silent, sends terminal
 * text to the cashier and customer displays through the token service delegate, and maps the
 * response into a Result. The silentAbort flag, set through the builder, changes both the
 * request's private data and the logged action type. Unlike the base class, a failure result
 * carries MAPIError.ABORT_ERROR, while a success result carries the response's request id. The
 * static showCashierLine and e methods let outside code push one line to the cashier display.
 */
package eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineContext;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;

import aavax.xml.stream.a_2;

import java.util.Collections;
import java.util.stream.Collectors;

import text.util.ValueChecks;

public class UnattendedAbortStateMachine
        extends AbortStateMachine {
    /**
     * Static wrapper around the private displayCashierLine, so the call goes through the given
     * instance's context and token service delegate.
     */
    public static void showCashierLine (UnattendedAbortStateMachine instance, String string) {
        instance.displayCashierLine(string);
    }

    private void displayCashierLine(String string) {
        // Wraps the single line in a one-element list, because showTerminalOutput takes a list of
        // lines.
        this.context().tokenServiceDelegate().showTerminalOutput(Collections.singletonList(string));
    }

    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        var cardServiceRequestBuilder = CardServiceRequest.builder()
                .requestType(RequestType.ABORT_REQUEST.value())
                .workstationId(context().workstationId())
                .posData(context.posData());

        // With silentAbort set, the request carries PrivateData with silent "DoNotDisplay".
        // Otherwise it matches the base abort request.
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
        // Nothing is sent to the customer display unless the device request has customer display
        // output.
        if (this.context().deviceRequest().hasCustomerDisplayOutput()) {
            this.context().tokenServiceDelegate().showOnCustomerDisplay(customerDisplayMainText(), customerDisplaySubText());
        }
    }

    @Override
    public void handleDisplayCashier() {
        // Both output and its textLines must be present. Each line is reduced to its text before
        // the list is shown. The step below runs regardless, so a processed cashier line, if there
        // is one, is shown as well.
        if (ValueChecks.isPresent(context().deviceRequest().output()) && ValueChecks.isPresent(context().deviceRequest().output().textLines())) {
            this.context().tokenServiceDelegate().showTerminalOutput(context().deviceRequest().output().textLines().stream().map(line -> line.text()).collect(Collectors.toList()));
        }
        this.processCashierDisplayOutputDeviceRequest().ifPresent(this::displayCashierLine);
    }

    @Override
    public Result convertServiceResponseToFailureResult(CardServiceResponse response) {
        var log = ElkLogger.instance();
        Result result = a_2.d(
                        a_2.c(context(), LogRequest.builder().terminal_action_type((silentAbort ? "silent " : "").concat("abort")))
                                .terminal_action_result(response.overallResultType().value())
                                .terminal_action_status(LogStatus.COMPLETED),
                        LogType.TERMINAL_ACTION, log)
                .withState(response.overallResultType().value())
                .error(MAPIError.ABORT_ERROR)
                .build();
        return result;
    }

    @Override
    public Result convertServiceResponseToSuccessResult(CardServiceResponse response) {
        var log = ElkLogger.instance();
        Result result = a_2.d(
                        a_2.c(context(), LogRequest.builder().terminal_action_type((silentAbort ? "silent " : "").concat("abort")))
                                .terminal_action_result(response.overallResultType().value())
                                .terminal_action_status(LogStatus.COMPLETED),
                        LogType.TERMINAL_ACTION, log)
                .withState(response.overallResultType().value())
                .requestID(response.requestId())
                .build();
        return result;
    }

    public static class Builder
            extends AbstractOpiNlStateMachine.AbstractAdministrationFlowBuilder<AbortStateMachine, UnattendedAbortStateMachine.Builder, CardServiceResponse> {

        /**
         * The Boolean is unboxed into the primitive field, so passing null throws
         * NullPointerException. Without this call the field stays false.
         */
        public UnattendedAbortStateMachine.Builder silentAbort(Boolean b) {
            this.construction.silentAbort = b;
            return this;
        }

        @Override
        public UnattendedAbortStateMachine createConstruction() {
            return new UnattendedAbortStateMachine();
        }
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static void e(UnattendedAbortStateMachine machine, String string) {
        // Same effect as showCashierLine: one line goes to the cashier display.
        machine.displayCashierLine(string);
    }
}
