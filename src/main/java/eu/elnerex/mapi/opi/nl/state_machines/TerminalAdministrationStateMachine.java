/*
 * Sends a terminal configuration change as an ADMINISTRATION service request. The Builder stores a
 * TerminalAdministrationRequest, and getServiceRequest copies each present setting into the
 * context's private data, then types it SET_CONFIG_DATA. The settings are the terminal ID, the
 * display orientation and the local network settings. The response never asks for identification
 * or signatures. Success and failure are both logged as a completed "terminal administration"
 * action, with the overall result as state.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.LocalNetworkData;
import eu.elnerex.mapi.opi.nl.transfer_objects.PrivateDataType;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

import aavax.xml.stream.a_2;
import text.util.ValueChecks;

public class TerminalAdministrationStateMachine extends AbstractOpiNlStateMachine<TerminalAdministrationStateMachine, ServiceResponse> {
    /**
     * The settings to apply. They must be set through the Builder before getServiceRequest runs,
     * because that method reads this field without a null check.
     */
    private TerminalAdministrationRequest terminalAdministrationRequest;

    /**
     * Static setter that lets the Builder fill the field on its construction; a second call
     * replaces the earlier request.
     */
    public static void setAdministrationRequest(TerminalAdministrationStateMachine inst, TerminalAdministrationRequest terminalAdministrationRequest) {
        inst.terminalAdministrationRequest = terminalAdministrationRequest;
    }


    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {

        // only the settings present in the request are sent to the terminal
        if(ValueChecks.isPresent(terminalAdministrationRequest.terminalID()))
            context.privateData().terminalID(terminalAdministrationRequest.terminalID());
        // The orientation is sent as its value() rather than as the enum itself.
        if(ValueChecks.isPresent(terminalAdministrationRequest.displayOrientation()))
            context.privateData().displayOrientation(terminalAdministrationRequest.displayOrientation().value());
        // The six network fields are passed to LocalNetworkData by position in this order: dhcp,
        // IP address, subnet mask, gateway, dns1, dns2.
        if(ValueChecks.isPresent(terminalAdministrationRequest.terminalLocalNetworkSettings()))
            context.privateData().localNetworkData(new LocalNetworkData(
                terminalAdministrationRequest.terminalLocalNetworkSettings().dhcp(),
                terminalAdministrationRequest.terminalLocalNetworkSettings().ipAddress(),
                terminalAdministrationRequest.terminalLocalNetworkSettings().subnetMask(),
                terminalAdministrationRequest.terminalLocalNetworkSettings().gateway(),
                terminalAdministrationRequest.terminalLocalNetworkSettings().dns1(),
                terminalAdministrationRequest.terminalLocalNetworkSettings().dns2()));

        // posData comes from the context. The private data, with the settings copied above, is
        // typed SET_CONFIG_DATA before it is built.
        return ServiceRequest.builder()
                .requestType(RequestType.ADMINISTRATION.value())
                .workstationId(context.workstationId())
                .posData(context.posData())
                .privateData(context.privateData().type(PrivateDataType.SET_CONFIG_DATA.value()).build())
                .build();
    }

    @Override
    public Class<ServiceResponse> getServiceResponseClass() {
        return ServiceResponse.class;
    }

    /**
     * A configuration change never involves the customer or the merchant, so all three checks
     * return false.
     */
    @Override
    public boolean requestCustomerIdentification(ServiceResponse serviceResponse) {
        return false;
    }

    @Override
    public boolean requestCustomerSignature(ServiceResponse serviceResponse) {
        return false;
    }

    @Override
    public boolean requestMerchantSignature(ServiceResponse serviceResponse) {
        return false;
    }

    @Override
    public Result convertServiceResponseToFailureResult(ServiceResponse serviceResponse) {
        ElkLogger instance = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder();
        builder.terminal_action_type("terminal administration");
        return a_2.d(OpiChHelpers.addResponseResult(serviceResponse, a_2.c(context(), builder))
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, instance)
                .withState(serviceResponse.overallResultType().value())
                .build();
    }

    @Override
    public Result convertServiceResponseToSuccessResult(ServiceResponse serviceResponse) {
        ElkLogger instance = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder();
        builder.terminal_action_type("terminal administration");
        return a_2.d(OpiChHelpers.addResponseResult(serviceResponse, a_2.c(context(), builder))
                .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, instance)
                .withState(serviceResponse.overallResultType().value())
                .build();
    }

    public static class Builder extends AbstractOpiNlStateMachine.AbstractAdministrationFlowBuilder<TerminalAdministrationStateMachine, Builder, ServiceResponse> {

        @Override
        public TerminalAdministrationStateMachine createConstruction() {
            return new TerminalAdministrationStateMachine();
        }

        /**
         * Stores the settings that getServiceRequest later sends; call this before the request is
         * built.
         */
        public Builder administrationRequest(TerminalAdministrationRequest terminalAdministrationRequest){
            setAdministrationRequest(construction, terminalAdministrationRequest);
            return this;
        }

    }

}
