/*
 * Drives a partial reconciliation with closure request. The builder stores an optional shift
 * number on a new machine, and getServiceRequest turns it into a ServiceRequest of type
 * PARTIAL_RECONCILIATION_WITH_CLOSURE. The two conversion methods turn the terminal's
 * ServiceResponse into a Result and write a terminal-action log entry. The shift number must be
 * set through the builder before getServiceRequest runs, because that is the only point where it
 * reaches the request. This flow never asks for customer identification, customer signature or
 * merchant signature.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import aavax.xml.stream.LogRequestHelper;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

public class PartialReconciliationWithClosureStateMachine
    extends AbstractOpiNlStateMachine<PartialReconciliationWithClosureStateMachine, ServiceResponse>
{

    /**
     * Optional shift number; null means the POS data keeps whatever shift number it already
     * carries.
     */
    private Integer shiftNumber;

    public static class Builder
        extends AbstractAdministrationFlowBuilder<PartialReconciliationWithClosureStateMachine, PartialReconciliationWithClosureStateMachine.Builder, ServiceResponse>
    {

        /**
         * Writes straight into the machine under construction, so calling it twice keeps only the
         * last value.
         */
        public Builder shiftNumber( Integer shiftNumber )
        {
            setShiftNumber( construction, shiftNumber );
            return this;
        }

        @Override
        public PartialReconciliationWithClosureStateMachine createConstruction()
        {
            return new PartialReconciliationWithClosureStateMachine();
        }
    }

    /**
     * Static setter that lets the builder reach the private field of the machine it is
     * constructing.
     */
    public static void setShiftNumber( PartialReconciliationWithClosureStateMachine partialReconciliationWithClosureStateStateMachine, Integer shiftNumber )
    {
        partialReconciliationWithClosureStateStateMachine.shiftNumber = shiftNumber;
    }

    @Override
    public AbstractServiceRequest getServiceRequest( OpiNlStateMachineContext context )
    {
        // Only a non-null shift is copied, as text: shift 7 becomes "7" in the POS data, which is
        // then embedded in the request below.
        if( shiftNumber != null )
        {
            context.posData().shiftNumber( String.valueOf( shiftNumber ) );
        }
        return ServiceRequest.builder().requestType( RequestType.PARTIAL_RECONCILIATION_WITH_CLOSURE.value() ).workstationId( context.workstationId() ).privateData( context.privateData().build() )
            .posData( context.posData() ).build();
    }

    @Override
    public Class<ServiceResponse> getServiceResponseClass()
    {
        return ServiceResponse.class;
    }

    /**
     * Returns false, as do both signature checks below, so this response never leads to an
     * identification or signature step.
     */
    @Override
    public boolean requestCustomerIdentification( ServiceResponse serviceResponse )
    {
        return false;
    }

    @Override
    public boolean requestCustomerSignature( ServiceResponse serviceResponse )
    {
        return false;
    }

    @Override
    public boolean requestMerchantSignature( ServiceResponse serviceResponse )
    {
        return false;
    }

    @Override
    public Result convertServiceResponseToFailureResult( ServiceResponse response )
    {
        // Both result conversions write the same terminal-action log entry tagged "partial period
        // closing" with status COMPLETED; this one also attaches decline details.
        ElkLogger logger = ElkLogger.instance();

        LogRequest.LogRequestBuilder builder = LogRequest.builder().terminal_action_type( "partial period closing" );

        builder =
            LogRequestHelper.addContext( context(), builder );
        builder =
            OpiChHelpers.addResponseResult( response, builder );

        builder =
            builder.terminal_action_status( LogStatus.COMPLETED );

        // The result state is the response's overall result type; decline information is built
        // from the diagnosis module, host decline reason and terminal decline reason only when a
        // diagnosis is present, otherwise it is null.
        return LogRequestHelper.logRequest( builder, LogType.TERMINAL_ACTION, logger )
                .withState( response.overallResultType().value() )
            .transactionDeclineInformation(
                response.diagnosis() != null ? new TransactionDeclineInformation(
                    response.diagnosis().module(),
                    response.diagnosis().hostDeclineReason(),
                    response.diagnosis().terminalDeclineReason()
                    ) :null
            )
            .build();
    }

    @Override
    public Result convertServiceResponseToSuccessResult( ServiceResponse response )
    {
        ElkLogger logger = ElkLogger.instance();

        LogRequest.LogRequestBuilder builder = LogRequest.builder().terminal_action_type( "partial period closing" );

        builder =
            LogRequestHelper.addContext( context(), builder );
        builder =
            OpiChHelpers.addResponseResult( response, builder );

        builder =
            builder.terminal_action_status( LogStatus.COMPLETED );


        // The success result carries only the overall result type as its state, with no decline
        // information.
        return LogRequestHelper.logRequest( builder, LogType.TERMINAL_ACTION, logger )
            .withState( response.overallResultType().value() )
            .build();
    }
}
