/*
 * Queries the terminal status and maps the reply into a Result. The request carries only the
 * workstation id and the POS data. Both conversions log a completed "status" terminal action with
 * the context's protocol and the response's overall result, and set that result as the state. Only
 * the success path also reads the overall status block to fill a TerminalConfiguration and the
 * terminal id. Instances come from the nested Builder.
 */
package eu.elnerex.mapi.opi.ch;

import text.util.StringUtils;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.result.PrinterStatusType;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineContext;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ReaderStatus;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

public class StatusStateMachine extends AbstractOpiNlStateMachine<StatusStateMachine, ServiceResponse>  {

    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext serviceRequestBuilder) {
        return ServiceRequest.builder()
                .requestType(RequestType.GET_STATUS.value())
                .workstationId(serviceRequestBuilder.workstationId())
                .posData(serviceRequestBuilder.posData())
                .build();
    }

    @Override
    public Class<ServiceResponse> getServiceResponseClass() {
        return ServiceResponse.class;
    }

    /**
     * A status query requests no identification step and no signature step.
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

    /**
     * Failure keeps only the logged result state; it reads no configuration or terminal id, so the
     * overall status block is not touched on this path.
     */
    @Override
    public Result convertServiceResponseToFailureResult(ServiceResponse response) {
        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder()
                .terminal_action_type("status");

        return StringUtils.logAndCreateResultBuilder(
                        OpiChHelpers.addResponseResult(response, StringUtils.addProtocol(context(), builder))
                                .terminal_action_status(LogStatus.COMPLETED),
                        LogType.TERMINAL_ACTION, logger)
                .withState(response.overallResultType().value())
                .build();
    }

    /**
     * Adds the terminal configuration and the terminal id to the failure result. The id is null
     * when the overall status has no identification block, so a reply without one still converts.
     */
    @Override
    public Result convertServiceResponseToSuccessResult(ServiceResponse response) {
        ElkLogger logger = ElkLogger.instance();
        LogRequest.LogRequestBuilder builder = LogRequest.builder()
                .terminal_action_type("status");

        return StringUtils.logAndCreateResultBuilder(
                        OpiChHelpers.addResponseResult(response, StringUtils.addProtocol(context(), builder))
                                .terminal_action_status(LogStatus.COMPLETED),
                        LogType.TERMINAL_ACTION, logger)
                .withState(response.overallResultType().value())
                .terminalConfiguration(terminalConfiguration(response))
                .terminalId(response.overallStatus().identification() != null ? response.overallStatus().identification().identification() : null)
                .build();
    }

    /**
     * Copies hardware and serial number only when identification is present. It leaves every
     * reader status unset when the reader list is null or empty.
     */
    private TerminalConfiguration terminalConfiguration(ServiceResponse response) {
        TerminalConfiguration.TerminalConfigurationBuilder builder = TerminalConfiguration.builder();
        if (response.overallStatus().identification() != null) {
            builder.hardware(response.overallStatus().identification().hardware())
                    .serialNumber(response.overallStatus().identification().serialNumber());
        }
        if (response.overallStatus().readerStatusList() != null && response.overallStatus().readerStatusList().size() != 0) {
            for (ReaderStatus readerStatus : response.overallStatus().readerStatusList()) {
                // Lower-casing makes the reader names match regardless of case, so "ICC" and "icc"
                // both set the ICC status. Unknown names are skipped, and a reader listed twice
                // reaches the same setter again with the later value.
                switch (readerStatus.getReader().toLowerCase()) {
                    case "magstripe":
                        builder.magstripeReaderStatus(eu.elnerex.mapi.core.api.response.result.ReaderStatus.findByValue(readerStatus.getValue()));
                        break;
                    case "ctls":
                        builder.ctlsReaderStatus(eu.elnerex.mapi.core.api.response.result.ReaderStatus.findByValue(readerStatus.getValue()));
                        break;
                    case "icc":
                        builder.iccReaderStatus(eu.elnerex.mapi.core.api.response.result.ReaderStatus.findByValue(readerStatus.getValue()));
                        break;
                }
            }
        }
        // Configuration name and version, terminal state and terminal action are copied unchanged.
        // The local printer status value is looked up through PrinterStatusType.findByValue and
        // unwrapped with get().
        return builder.configurationName(response.overallStatus().configurationName())
                .configurationVersion(response.overallStatus().configurationVersion())
                .terminalState(response.overallStatus().terminalState())
                .terminalAction(response.overallStatus().terminalAction())
                .localPrinterStatus(PrinterStatusType.findByValue(response.overallStatus().localPrinterStatus()).get())
                .build();
    }

    public static class Builder extends AbstractAdministrationFlowBuilder<StatusStateMachine, Builder, ServiceResponse> {

        @Override
        public StatusStateMachine createConstruction() {
            return new StatusStateMachine();
        }
    }
}
