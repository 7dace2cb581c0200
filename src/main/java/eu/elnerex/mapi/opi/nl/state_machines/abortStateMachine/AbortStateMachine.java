/*
 * Builds the abort request for an OPI NL terminal and turns its CardServiceResponse into a Result.
 * The abort flow never asks for customer identification or for a customer or merchant signature,
 * since each of those hooks returns false. Success and failure responses go through the same
 * conversion, so in both cases the Result state is the response's overall result type. Subclasses
 * supply the builder and may override how the request and the result are formed.
 */
package eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine;

import aavax.xml.stream.a_2;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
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

public abstract class AbortStateMachine
        extends AbstractOpiNlStateMachine<AbortStateMachine, CardServiceResponse> {

    /**
     * Set by the unattended builders' silentAbort method. The base request ignores it, while the
     * unattended subclasses use it for a silent marker and a "silent " prefix in the logged action
     * type.
     */
    protected boolean silentAbort = false;

    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        // The request type is always the abort value and no private data is added, so this request
        // is never marked silent.
        return CardServiceRequest.builder()
                .requestType(RequestType.ABORT_REQUEST.value())
                .workstationId(context().workstationId())
                .posData(context.posData())
                .build();
    }

    @Override
    public Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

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
    public Result convertServiceResponseToFailureResult(CardServiceResponse response){
        // Failure is not told apart from success here. Both yield a Result whose state is the
        // overall result type, with no error attached.
        return convertServiceResponseToSuccessResult(response);
    }

    @Override
    public Result convertServiceResponseToSuccessResult(CardServiceResponse response){
        var log = ElkLogger.instance();
        Result result = a_2.d(
                LogRequest.builder()
                        .terminal_action_type("abort")
                        .protocol((this.context().terminal() != null ? this.context().terminal().terminalType() : ExternalTerminal.TerminalType.ATTENDED_OPI_NL).toString())
                        .terminal_action_result(response.overallResultType().value())
                        .terminal_action_status(LogStatus.COMPLETED),
                LogType.TERMINAL_ACTION, log).withState(response.overallResultType().value()).build();
        return result;
    }
}
