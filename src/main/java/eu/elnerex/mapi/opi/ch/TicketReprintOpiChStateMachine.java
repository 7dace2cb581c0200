/*
 * Requests a reprint of the last terminal ticket. getServiceRequest builds a TICKET_REPRINT card
 * service request that carries only the workstation id. Either conversion logs a completed
 * "retrieve last ticket" action with the protocol and the overall result, then returns a Result
 * holding that result as its state. The two conversions are identical, so the Result does not
 * depend on which one the base state machine picks.
 */
package eu.elnerex.mapi.opi.ch;

import text.util.StringUtils;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineContext;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;

public class TicketReprintOpiChStateMachine extends AbstractOpiNlStateMachine<TicketReprintOpiChStateMachine, CardServiceResponse> {

    /**
     * Private, so instances come only from the nested Builder's createConstruction.
     */
    private TicketReprintOpiChStateMachine() {
    }

    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        // The workstation id comes from this machine's own context() rather than from the context
        // argument, so the request reflects whatever context this instance holds.
        return CardServiceRequest.builder()
                .requestType(RequestType.TICKET_REPRINT.value())
                .workstationId(context().workstationId())
                .build();
    }

    @Override
    public Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    /**
     * Reprinting asks for no customer identification and no signatures.
     */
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

    @Override
    public Result convertServiceResponseToFailureResult(CardServiceResponse response) {
        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder()
                .terminal_action_type("retrieve last ticket");

        // Sets the action result inline from the response; this is the same value
        // OpiChHelpers.addResponseResult would record.
        return StringUtils.logAndCreateResultBuilder(
                        StringUtils.addProtocol(context(), builder)
                                .terminal_action_result(response.overallResultType().value())
                                .terminal_action_status(LogStatus.COMPLETED),
                        LogType.TERMINAL_ACTION, logger)
                .withState(response.overallResultType().value())
                .build();
    }

    @Override
    public Result convertServiceResponseToSuccessResult(CardServiceResponse response) {
        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder()
                .terminal_action_type("retrieve last ticket");

        return StringUtils.logAndCreateResultBuilder(
                        StringUtils.addProtocol(context(), builder)
                                .terminal_action_result(response.overallResultType().value())
                                .terminal_action_status(LogStatus.COMPLETED),
                        LogType.TERMINAL_ACTION, logger)
                .withState(response.overallResultType().value())
                .build();
    }

    /**
     * Gives the administration flow builder a new machine on each createConstruction call.
     */
    public static class Builder extends AbstractAdministrationFlowBuilder<TicketReprintOpiChStateMachine, Builder, CardServiceResponse> {

        @Override
        public TicketReprintOpiChStateMachine createConstruction() {
            return new TicketReprintOpiChStateMachine();
        }
    }
}
