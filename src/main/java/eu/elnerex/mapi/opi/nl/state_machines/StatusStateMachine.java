/*
 * Queries the terminal status and turns the reply into a Result. The reply's overall status is
 * mapped to a terminal configuration, and any pre-authorisation records are mapped to open
 * pre-authorisations. A flag, set through the builder before the request is built, makes
 * getServiceRequest ask the terminal to include the list of open pre-authorisations. Both
 * converters log a "status" terminal action. Only the success path adds configuration, open
 * pre-authorisations and terminal id to the result; the failure path carries just the state.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import aavax.xml.stream.LogRequestHelper;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.PrinterStatusType;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.PreAuthorisationRecord;
import eu.elnerex.mapi.opi.nl.transfer_objects.ReaderStatus;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;
import text.util.ValueChecks;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class StatusStateMachine extends AbstractOpiNlStateMachine<StatusStateMachine, ServiceResponse> {
    /**
     * Defaults to false; changed only through setRequestListOfOpenPreAuthorisations, which the
     * Builder calls.
     */
    private boolean requestListOfOpenPreAuthorisations;

    /**
     * Builds the tracking token from the token item in the record's private data. The
     * pre-authorisation reference becomes null when the record has none.
     */
    public static OpenPreAuthorisation toOpenPreAuthorisation(PreAuthorisationRecord preAuthorisationRecord) {
        TrackingToken trackingToken = TrackingToken.builder()
            .tokenPurpose(preAuthorisationRecord.privateData().tokenItem().tokenPurpose())
            .token(preAuthorisationRecord.privateData().tokenItem().token())
            .build();
        return new OpenPreAuthorisation(
            trackingToken,
            preAuthorisationRecord.privateData().preAuthReferenceRequest().orElse(null));
    }

    /**
     * Static so that the nested Builder can set the private flag on the machine it holds.
     */
    public static void setRequestListOfOpenPreAuthorisations(StatusStateMachine flow, boolean flag) {
        flow.requestListOfOpenPreAuthorisations = flag;
    }

    /**
     * Returns an empty list when the response has no pre-authorisation administration section or
     * no records inside it; otherwise each record is mapped through a ResponseFieldGetter.
     */
    private List<OpenPreAuthorisation> openPreAuthorisations(ServiceResponse serviceResponse) {
        if (!ValueChecks.isNull(serviceResponse.preAuthorisationAdministration()) && !ValueChecks.isNull(serviceResponse.preAuthorisationAdministration().preAuthorisationRecords())) {
            return (List) serviceResponse.preAuthorisationAdministration().preAuthorisationRecords().stream().map(new ResponseFieldGetter(16)).collect(Collectors.toList());
        }
        return Collections.EMPTY_LIST;

    }

    private TerminalConfiguration terminalConfiguration(ServiceResponse serviceResponse) {
        TerminalConfiguration.TerminalConfigurationBuilder configurationBuilder = TerminalConfiguration.builder();
        // Hardware and serial number are set only when the status carries an identification block.
        if (serviceResponse.overallStatus().identification() != null) {
            configurationBuilder.hardware(serviceResponse.overallStatus().identification().hardware())
                .serialNumber(serviceResponse.overallStatus().identification().serialNumber());
        }
        // Reader names are compared in lower case, so "ICC" and "icc" both match. Names other than
        // magstripe, icc and ctls are ignored, and if a name repeats, the later entry overwrites
        // the earlier one.
        if (serviceResponse.overallStatus().readerStatusList() != null && serviceResponse.overallStatus().readerStatusList().size() != 0) {
            for (ReaderStatus readerStatus : serviceResponse.overallStatus().readerStatusList()) {
                switch (readerStatus.getReader().toLowerCase()) {
                    case "magstripe": {
                        configurationBuilder.magstripeReaderStatus(eu.elnerex.mapi.core.api.response.result.ReaderStatus.findByValue(readerStatus.getValue()));
                        break;
                    }
                    case "icc": {
                        configurationBuilder.iccReaderStatus(eu.elnerex.mapi.core.api.response.result.ReaderStatus.findByValue(readerStatus.getValue()));
                        break;
                    }
                    case "ctls": {
                        configurationBuilder.ctlsReaderStatus(eu.elnerex.mapi.core.api.response.result.ReaderStatus.findByValue(readerStatus.getValue()));
                        break;
                    }
                }
            }
        }
        // These fields are copied from the overall status without any null checks, so the response
        // must contain an overall status on this path.
        configurationBuilder.configurationName(serviceResponse.overallStatus().configurationName())
            .configurationVersion(serviceResponse.overallStatus().configurationVersion())
            .terminalState(serviceResponse.overallStatus().terminalState())
            .terminalAction(serviceResponse.overallStatus().terminalAction())
            .localPrinterStatus(PrinterStatusType.findByValue(serviceResponse.overallStatus().localPrinterStatus()).get());

        return configurationBuilder.build();
    }

    @Override
    public AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        // The flag only ever switches the POS data option on; when it is false, whatever the POS
        // data already holds is left alone.
        if (this.requestListOfOpenPreAuthorisations) {
            context.posData().requestListOfOpenPreAuthorisations(Boolean.TRUE);
        }
        return ServiceRequest.builder().requestType(RequestType.GET_STATUS.value())
            .workstationId(context.workstationId())
            .posData(context.posData())
            .build();
    }

    @Override
    public Class<ServiceResponse> getServiceResponseClass() {
        return ServiceResponse.class;
    }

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

    /**
     * Failure results carry only the logged action and the overall state, with no configuration or
     * pre-authorisation data.
     */
    @Override
    public Result convertServiceResponseToFailureResult(ServiceResponse serviceResponse) {
        final ElkLogger elkLogger = ElkLogger.instance();
        final LogRequest.LogRequestBuilder logRequestBuilder = LogRequest.builder()
            .terminal_action_type("status");
        return LogRequestHelper.logTerminalAction(OpiChHelpers.addResponseResult(serviceResponse,
                LogRequestHelper.addContext((OpiNlStateMachineContext) context(), logRequestBuilder))
            .terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, elkLogger)
            .withState(serviceResponse.overallResultType().value())
            .build();
    }

    @Override
    public Result convertServiceResponseToSuccessResult(ServiceResponse serviceResponse) {
        final ElkLogger elkLogger = ElkLogger.instance();
        final LogRequest.LogRequestBuilder logRequestBuilder = LogRequest.builder()
            .terminal_action_type("status");
        // Each of the builder calls after withState reads a different part of the response. The
        // terminal id is null when the overall status has no identification block.
        return LogRequestHelper.logTerminalAction(OpiChHelpers.addResponseResult(serviceResponse,
                    LogRequestHelper.addContext((OpiNlStateMachineContext) context(), logRequestBuilder))
                .terminal_action_status(LogStatus.COMPLETED),
            LogType.TERMINAL_ACTION, elkLogger)
            .withState(serviceResponse.overallResultType().value())
            .terminalConfiguration(terminalConfiguration(serviceResponse))
            .withOpenPreAuthorisations(openPreAuthorisations(serviceResponse))
            .terminalId(serviceResponse.overallStatus().identification() != null ? serviceResponse.overallStatus().identification().identification() : null)
            .build();
    }

    public static class Builder extends AbstractAdministrationFlowBuilder<StatusStateMachine, Builder, ServiceResponse> {

        /**
         * Sets the flag on the machine this builder holds and returns the builder so calls can be
         * chained.
         */
        public StatusStateMachine.Builder requestListOfOpenPreAuthorisations(boolean flag) {
            StatusStateMachine.setRequestListOfOpenPreAuthorisations(this.construction, flag);
            return this;
        }

        @Override
        public StatusStateMachine createConstruction() {
            return new StatusStateMachine();
        }
    }
}
