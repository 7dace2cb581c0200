/*
 * Asks the terminal to show its start menu and reports the outcome. getServiceRequest sends a
 * START_MENU request targeted at the local terminal along with the workstation id and POS data.
 * The terminal's reply is logged as a "display start menu" terminal action, and the logging helper
 * returns a result builder. That builder carries only the overall result state. No signature or
 * identification is ever requested.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import aavax.xml.stream.LogRequestHelper;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.TargetType;

public class StartMenuStateMachine extends AbstractOpiNlStateMachine<StartMenuStateMachine, ServiceResponse> {

    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        // LOCAL target: the request is addressed to the terminal itself rather than passed on to a
        // host.
        return ServiceRequest.builder()
            .requestType(RequestType.START_MENU.value())
            .target(TargetType.LOCAL.value())
            .workstationId(context.workstationId())
            .posData(context.posData())
            .build();
    }

    @Override
    public Class<ServiceResponse> getServiceResponseClass() {
        return ServiceResponse.class;
    }

    @Override
    public boolean requestCustomerIdentification(final ServiceResponse serviceResponse) {
        return false;
    }

    @Override
    public boolean requestCustomerSignature(final ServiceResponse serviceResponse) {
        return false;
    }

    @Override
    public boolean requestMerchantSignature(final ServiceResponse serviceResponse) {
        return false;
    }

    /**
     * Success and failure produce the same result: the logged action plus the overall state.
     */
    @Override
    public Result convertServiceResponseToFailureResult(final ServiceResponse serviceResponse) {
        return convertServiceResponseToSuccessResult(serviceResponse);
    }

    @Override
    public Result convertServiceResponseToSuccessResult(final ServiceResponse serviceResponse) {
        // addContext adds the machine's context to the log entry, and addResponseResult adds the
        // response outcome. logTerminalAction writes the entry and returns the result builder that
        // receives the state.
        final ElkLogger elkLogger = ElkLogger.instance();
        final LogRequest.LogRequestBuilder logRequestBuilder = LogRequest.builder()
            .terminal_action_type("display start menu");
        return LogRequestHelper.logTerminalAction(OpiChHelpers.addResponseResult(serviceResponse,
                LogRequestHelper.addContext((OpiNlStateMachineContext) context(), logRequestBuilder))
            .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, elkLogger)
            .withState(serviceResponse.overallResultType().value())
            .build();
    }

    /**
     * Uses the administration-flow builder base, since no payment is involved.
     */
    public static class Builder
        extends AbstractAdministrationFlowBuilder<StartMenuStateMachine, Builder, ServiceResponse> {
        @Override
        public StartMenuStateMachine createConstruction() {
            return new StartMenuStateMachine();
        }
    }
}
