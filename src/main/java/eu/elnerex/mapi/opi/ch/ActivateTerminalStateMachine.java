/*
 * Defines the activate-terminal flow. It sends an ACTIVATE_TERMINAL service request carrying the
 * workstation id, the POS data and the built private data from the context. It prints a journal
 * receipt after the inherited journal printer handling and converts the ServiceResponse into a
 * Result. Both conversion paths log an "activate terminal" action enriched with the response's
 * result, and both return a Result whose state is the overall result type value.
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

public class ActivateTerminalStateMachine extends AbstractOpiNlStateMachine<ActivateTerminalStateMachine, ServiceResponse> {
	@Override
	public AbstractServiceRequest getServiceRequest(final OpiNlStateMachineContext ctx) {
		return ServiceRequest.builder()
				.requestType(RequestType.ACTIVATE_TERMINAL.value())
				.workstationId(ctx.workstationId())
				.posData(ctx.posData())
				.privateData(ctx.privateData().build())
				.build();
	}

	@Override
	public Class<ServiceResponse> getServiceResponseClass() {
		return ServiceResponse.class;
	}

	/**
	 * The inherited journal printer handling runs first; the journal receipt is printed only after
	 * it returns.
	 */
	@Override
	public void handleProcessingJournalPrinter() {
		super.handleProcessingJournalPrinter();
		handlePrintJournalReceipt();
	}

	/**
	 * Activation asks for no identification or signature, whatever the response holds.
	 */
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
	 * Identical to the success conversion, so a failed activation is also logged with COMPLETED
	 * status. The outcome is told apart only by the result OpiChHelpers adds and by the state
	 * taken from the overall result type.
	 */
	@Override
	public Result convertServiceResponseToFailureResult(final ServiceResponse serviceResponse) {
		final ElkLogger log = ElkLogger.instance();
		return StringUtils.logResult(OpiChHelpers.addResponseResult(serviceResponse,
				StringUtils.applyContext((OpiNlStateMachineContext) context(), LogRequest.builder().terminal_action_type("activate terminal")))
				.terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, log)
				.withState(serviceResponse.overallResultType().value())
				.build();
	}

	@Override
	public Result convertServiceResponseToSuccessResult(final ServiceResponse serviceResponse) {
		final ElkLogger log = ElkLogger.instance();
		return StringUtils.logResult(OpiChHelpers.addResponseResult(serviceResponse,
				StringUtils.applyContext((OpiNlStateMachineContext) context(), LogRequest.builder().terminal_action_type("activate terminal")))
				.terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, log)
				.withState(serviceResponse.overallResultType().value())
				.build();
	}

	/**
	 * createConstruction hands the administration flow builder a fresh machine each time it is
	 * called.
	 */
	public static class Builder extends AbstractAdministrationFlowBuilder<ActivateTerminalStateMachine, Builder, ServiceResponse> {
		@Override
		public ActivateTerminalStateMachine createConstruction() {
			return new ActivateTerminalStateMachine();
		}
	}
}
