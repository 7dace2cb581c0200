/*
 * Runs the terminal startup exchange. getServiceRequest sends a STARTUP service request with the
 * workstation id, the POS data and the built private data from the context. One shared conversion
 * logs the outcome and turns the response into a Result. The base AbstractOpiNlStateMachine drives
 * the calls; this class supplies the request, the response class, the answers to the customer and
 * merchant questions, and the conversions. Instances come from the nested Builder's
 * createConstruction.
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
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

public class StartupStateMachine extends AbstractOpiNlStateMachine<StartupStateMachine, ServiceResponse>  {

    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext serviceRequestBuilder) {
        return ServiceRequest.builder()
                .requestType(RequestType.STARTUP.value())
                .workstationId(serviceRequestBuilder.workstationId())
                .posData(serviceRequestBuilder.posData())
                .privateData(serviceRequestBuilder.privateData().build())
                .build();
    }

    @Override
    public Class<ServiceResponse> getServiceResponseClass() {
        return ServiceResponse.class;
    }

    /**
     * Startup never asks for customer identification or for either signature, whatever the
     * response holds.
     */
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
    public void handleProcessingJournalPrinter() {
        // The base journal-printer handling runs before the journal receipt print is triggered.
        super.handleProcessingJournalPrinter();
        handlePrintJournalReceipt();
    }

    /**
     * Logs a completed "startup" terminal action tagged with the context's protocol and the
     * response's overall result. It then returns a Result whose state is that same value. Success
     * and failure therefore give identical Results; the path the base class picks only decides
     * which override runs.
     */
    private Result convertServiceResponseToResult(ServiceResponse response) {
        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder()
                .terminal_action_type("startup");

        return StringUtils.logAndCreateResultBuilder(
                        OpiChHelpers.addResponseResult(response, StringUtils.addProtocol(context(), builder))
                                .terminal_action_status(LogStatus.COMPLETED),
                        LogType.TERMINAL_ACTION, logger)
                .withState(response.overallResultType().value())
                .build();
    }

    @Override
    public Result convertServiceResponseToFailureResult(ServiceResponse response) {
        return convertServiceResponseToResult(response);
    }

    @Override
    public Result convertServiceResponseToSuccessResult(ServiceResponse response) {
        return convertServiceResponseToResult(response);
    }

    public static class Builder extends AbstractAdministrationFlowBuilder<StartupStateMachine, Builder, ServiceResponse> {

        @Override
        public StartupStateMachine createConstruction() {
            return new StartupStateMachine();
        }
    }
}
