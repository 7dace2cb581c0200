/*
 * Attended variant of the card UID read flow. It sends a card payment request for a nominal amount
 * instead of a plain detection request, mirrors terminal and customer display output to the token
 * service delegate, and reports the outcome through callback objects queued on the main loop
 * scheduler. Each path through handleReturningResult ends by moving the machine to the stopping
 * state.
 */
package eu.elnerex.mapi.opi.nl.state_machines.ReadUIDStateMachine;

import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;

import com.brideto.devicedriverlib.drivers.DispatchConsumer;

import app.pelsavio.CallbackDispatcher;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineContext;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineStateType;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.OverallResultType;
import eu.elnerex.mapi.opi.nl.transfer_objects.Tender;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import app.group.MappingFunction;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import text.util.ValueChecks;

public class AttendedReadUIDStateMachine extends ReadUIDStateMachine {

    // Entry points used by the callback objects handed to the display and the main loop scheduler
    public static void displayCashierLine(AttendedReadUIDStateMachine machine, String text) {
        machine.showCashierLine(text);
    }

    public static void deliverTokenSuccess(AttendedReadUIDStateMachine machine, TokenResult result) {
        machine.notifyTokenSuccess(result);
    }

    public static void deliverTokenError(AttendedReadUIDStateMachine machine) {
        machine.notifyTokenError();
    }

    /**
     * Builds a CARD_PAYMENT request for 0.01 EUR instead of the base class's zero-amount
     * CARD_DETECTION request; the workstation ID comes from the machine's own context() while POS
     * data comes from the passed context, with flexo inclusion on but no transaction-information
     * request.
     */
    @Override
    public AbstractServiceRequest getServiceRequest(final OpiNlStateMachineContext context) {
        return CardServiceRequest.builder()
                .requestType(RequestType.CARD_PAYMENT.value())
                .totalAmount(new TotalAmount("EUR", new BigDecimal("0.01")))
                .workstationId(context().workstationId())
                .posData(context.posData().includeFlexo(true))
                .build();
    }

    /**
     * Wraps the single text line in a one-element list so the delegate's list-based terminal
     * output method can show it.
     */
    private void showCashierLine(String text) {
        context().tokenServiceDelegate().showTerminalOutput(Collections.singletonList(text));
    }

    private void notifyTokenSuccess(TokenResult result) {
        context().tokenServiceDelegate().onTokenSuccess(result);
    }

    private void notifyTokenError() {
        context().tokenServiceDelegate()
                .onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TOKEN_ERROR));
    }

    @Override
    public void handleCustomerDisplay() {
        // The main and sub texts are forwarded only when the device request carries customer
        // display output; otherwise nothing is shown.
        if (context().deviceRequest().hasCustomerDisplayOutput()) {
            context().tokenServiceDelegate().showOnCustomerDisplay(customerDisplayMainText(), customerDisplaySubText());
        }
    }

    @Override
    public void handleDisplayCashier() {
        // Both the output and its text lines must be present; each line is converted through the
        // mapping function and the resulting raw list is passed on.
        if (ValueChecks.hasValue(context().deviceRequest().output()) && ValueChecks.hasValue(context().deviceRequest().output().textLines())) {
            context().tokenServiceDelegate().showTerminalOutputLines(
                            (List) context().deviceRequest().output().textLines().stream()
                                    .map(new MappingFunction(14))
                                    .collect(Collectors.toList())
                    );
        }

        // Whatever the cashier display device request processing yields, if anything, goes to a
        // dispatch consumer bound to this machine, whether or not the lines above were shown.
        processCashierDisplayOutputDeviceRequest().ifPresent(new DispatchConsumer(8, this));
    }

    @Override
    public void handleReturningResult() {
        final CardServiceResponse resp = context().serviceResponse();
        TokenResult.TokenResultBuilder resultBuilder = TokenResult.builder()
                .state(ResultState.from(resp.overallResultType().value()))
                .requestID(resp.requestId());
        // Unlike the base class, a FAILURE that still carries flexo data counts as success here,
        // so the state taken from the result type is overwritten with SUCCESS below.
        if (OverallResultType.SUCCESS.equals(resp.overallResultType()) || (OverallResultType.FAILURE.equals(resp.overallResultType()) && context().serviceResponse().flexo() != null)) {
            final Tender tender = resp.tender();

            resultBuilder.state(ResultState.SUCCESS);
            final TokenResult result = (TokenResult) resultBuilder
                    .authorisationResponse(tender.authorisationResponse())
                    .cardLanguageCode(tender.languageCode())
                    .build();

            // The card UID reaches the delegate only when flexo data is present, which always
            // holds for a FAILURE that got into this branch.
            if (context().serviceResponse().flexo() != null) {
                context().tokenServiceDelegate().cardUID(getCardUIDFromCardServiceResponse(resp));
            }

            // The success result is queued on the main loop scheduler inside a callback object
            // instead of going straight to the delegate, as the base class does.
            AndroidMainLoopScheduler.instance().execute(new MultiPurposeCallback(this, result, 10));

        } else {
            resultBuilder.build();
            // Only a delegate of the OPI token delegate type gets the detailed onTokenError result
            // carrying state and request ID.
            if (context().tokenServiceDelegate() instanceof TokenServiceDelegate) {
                ((TokenServiceDelegate) context().tokenServiceDelegate()).onTokenError(
                        eu.elnerex.mapi.opi.core.token.TokenResult.builder()
                                .state(ResultState.from(resp.overallResultType().value()))
                                .requestID(resp.requestId())
                                .build()
                );
            }
            // The generic token error is likewise queued on the main loop scheduler rather than
            // reported directly.
            AndroidMainLoopScheduler.instance().execute(new CallbackDispatcher(9, this));
        }
        // Reached from both branches, so the machine stops whatever the outcome.
        nextState(OpiNlStateMachineStateType.STOPPING_STATE_MACHINE);
    }

    public static class Builder extends ReadUIDStateMachine.Builder {
        @Override
        public AttendedReadUIDStateMachine createConstruction() {
            return new AttendedReadUIDStateMachine();
        }
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static void e(AttendedReadUIDStateMachine machine, String text) {
        displayCashierLine(machine, text);
    }

    public static void f(AttendedReadUIDStateMachine machine, TokenResult result) {
        deliverTokenSuccess(machine, result);
    }

    public static void g(AttendedReadUIDStateMachine machine) {
        deliverTokenError(machine);
    }
}
