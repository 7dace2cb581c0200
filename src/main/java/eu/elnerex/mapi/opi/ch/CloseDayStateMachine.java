/*
 * Defines the close-day flow. It sends a CLOSE_DAY service request built from the context's
 * workstation id, POS data and private data. It prints a journal receipt after the inherited
 * journal printer handling and turns the ServiceResponse into a Result. Success and failure take
 * the same path: each logs a "close day" terminal action with the response's result and COMPLETED
 * status, then returns a Result whose state is the overall result type value.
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

public class CloseDayStateMachine extends AbstractOpiNlStateMachine<CloseDayStateMachine, ServiceResponse> {
	@Override
	public AbstractServiceRequest getServiceRequest(final OpiNlStateMachineContext ctx) {
		return ServiceRequest.builder()
				.requestType(RequestType.CLOSE_DAY.value())
				.workstationId(ctx.workstationId())
				// shift number is always sent as 0
				.posData(ctx.posData().shiftNumber(String.valueOf(0)))
				.privateData(ctx.privateData().build())
				.build();
	}

	@Override
	public Class<ServiceResponse> getServiceResponseClass() {
		return ServiceResponse.class;
	}

	/**
	 * Order matters here: the inherited journal printer handling finishes before the journal
	 * receipt is printed.
	 */
	@Override
	public void handleProcessingJournalPrinter() {
		super.handleProcessingJournalPrinter();
		handlePrintJournalReceipt();
	}

	/**
	 * Closing the day never prompts for customer identification, customer signature or merchant
	 * signature.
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
	 * Same body as the success conversion, so a failed close day is still logged as COMPLETED.
	 * Only the added response result and the Result state show the outcome.
	 */
	@Override
	public Result convertServiceResponseToFailureResult(final ServiceResponse serviceResponse) {
		final ElkLogger log = ElkLogger.instance();
		return StringUtils.logResult(OpiChHelpers.addResponseResult(serviceResponse,
				StringUtils.applyContext((OpiNlStateMachineContext) context(), LogRequest.builder().terminal_action_type("close day")))
				.terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, log)
				.withState(serviceResponse.overallResultType().value())
				.build();
	}

	@Override
	public Result convertServiceResponseToSuccessResult(final ServiceResponse serviceResponse) {
		final ElkLogger log = ElkLogger.instance();
		return StringUtils.logResult(OpiChHelpers.addResponseResult(serviceResponse,
				StringUtils.applyContext((OpiNlStateMachineContext) context(), LogRequest.builder().terminal_action_type("close day")))
				.terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, log)
				.withState(serviceResponse.overallResultType().value())
				.build();
	}

	/**
	 * Supplies a new close-day machine to the administration flow builder whenever
	 * createConstruction is called.
	 */
	public static class Builder extends AbstractAdministrationFlowBuilder<CloseDayStateMachine, Builder, ServiceResponse> {
		@Override
		public CloseDayStateMachine createConstruction() {
			return new CloseDayStateMachine();
		}
	}
}
