/*
 * Implements the administration flow that asks the terminal for its card circuits and turns the
 * reply into a Result. getServiceRequest builds a GET_CARD_CIRCUITS ServiceRequest from the
 * context's workstation id and POS data, and the reply is read as a ServiceResponse. None of the
 * customer identification or signature prompts is ever requested. Both the success and failure
 * conversions fill a LogRequest builder from the context and response, mark it completed, and pass
 * it with ElkLogger through a_2 before building a Result that carries the overall result type.
 * Only success adds the converted card circuit list.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import aavax.xml.stream.a_2;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardCircuit;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

import java.util.stream.Collectors;

public class CardCircuitStateMachine extends AbstractOpiNlStateMachine<CardCircuitStateMachine, ServiceResponse> {
    public static CardCircuits toCardCircuits(CardCircuit cardCircuit) {
        return convertCardCircuit(cardCircuit);
    }

    private static CardCircuits convertCardCircuit(CardCircuit cardCircuit) {
        // Copies the display name and the module, and converts the transfer object's circuit value
        // through the core CardCircuit.from. Two CardCircuit types are in use, so the core one is
        // written fully qualified.
        return new CardCircuits(cardCircuit.displayName(), cardCircuit.module(),
                eu.elnerex.mapi.core.payment.CardCircuit.from(cardCircuit.cardCircuit()));
    }

    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        return ServiceRequest.builder().requestType(RequestType.GET_CARD_CIRCUITS.value()).workstationId(context.workstationId()).posData(context.posData()).build();
    }

    @Override
    public Class<ServiceResponse> getServiceResponseClass() {
        return ServiceResponse.class;
    }

    @Override
    public boolean requestCustomerIdentification(ServiceResponse response) {
        return false;
    }

    @Override
    public boolean requestCustomerSignature(ServiceResponse response) {
        return false;
    }

    @Override
    public boolean requestMerchantSignature(ServiceResponse response) {
        return false;
    }

    @Override
    public Result convertServiceResponseToFailureResult(ServiceResponse response) {
        var logger = ElkLogger.instance();
        var builder = LogRequest.builder().terminal_action_type("card circuit");
        // The cast assumes the machine runs with an OpiNlStateMachineContext. The log status is
        // COMPLETED even on this failure path; the failure itself is carried by the overall result
        // type given to withState.
        return a_2.d(OpiChHelpers.addResponseResult(response, a_2.c((OpiNlStateMachineContext) context(), builder))
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, logger)
                .withState(response.overallResultType().value()).build();
    }

    @Override
    public Result convertServiceResponseToSuccessResult(ServiceResponse response) {
        var logger = ElkLogger.instance();
        var builder = LogRequest.builder().terminal_action_type("card circuit");
        // Same as the failure path up to withState; in addition, every card circuit in the
        // response collection is converted through toCardCircuits, in order, into a list.
        return a_2.d(OpiChHelpers.addResponseResult(response, a_2.c((OpiNlStateMachineContext) context(), builder))
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, logger)
                .withState(response.overallResultType().value())
                .cardCircuits(response.cardCircuitCollection().cardCircuits().stream().map(CardCircuitStateMachine::toCardCircuits).collect(Collectors.toList())).build();
    }

    /**
     * Only supplies a fresh instance; building the request and interpreting the response are
     * handled by the state machine itself.
     */
    public static class Builder extends AbstractAdministrationFlowBuilder<CardCircuitStateMachine, Builder, ServiceResponse> {
        @Override
        public CardCircuitStateMachine createConstruction() {
            return new CardCircuitStateMachine();
        }
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static CardCircuits e(CardCircuit cardCircuit) {
        // Returns exactly what toCardCircuits returns for the same argument.
        return toCardCircuits(cardCircuit);
    }
}
