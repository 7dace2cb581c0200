/*
 * Defines the abort flow for a terminal. It builds an ABORT_REQUEST card service request and
 * expects a CardServiceResponse back. It never asks for identification or signatures, and it turns
 * the response into a Result while logging it as a completed terminal action. The nested Builder
 * creates each machine through createConstruction.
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

public class AbortStateMachine extends AbstractOpiNlStateMachine<AbortStateMachine, CardServiceResponse> {
	@Override
	public AbstractServiceRequest getServiceRequest(final OpiNlStateMachineContext ctx) {
		return CardServiceRequest.builder()
				.requestType(RequestType.ABORT_REQUEST.value())
				.workstationId(context().workstationId())
				.posData(ctx.posData())
				.build();
	}

	@Override
	public Class<CardServiceResponse> getServiceResponseClass() {
		return CardServiceResponse.class;
	}

	/**
	 * All three prompts are off for an abort, whatever the response holds.
	 */
	@Override
	public boolean requestCustomerIdentification(final CardServiceResponse cardServiceResponse) {
		return false;
	}

	@Override
	public boolean requestCustomerSignature(final CardServiceResponse cardServiceResponse) {
		return false;
	}

	@Override
	public boolean requestMerchantSignature(final CardServiceResponse cardServiceResponse) {
		return false;
	}

	// A failed abort is reported the same way as a successful one
	@Override
	public Result convertServiceResponseToFailureResult(CardServiceResponse cardServiceResponse) {
		return convertServiceResponseToSuccessResult(cardServiceResponse);
	}

	/**
	 * Logs an "abort" terminal action whose result is the response's overall result type value and
	 * whose status is COMPLETED. It then returns a Result whose state is that same value, so the
	 * log entry and the Result always agree.
	 */
	@Override
	public Result convertServiceResponseToSuccessResult(final CardServiceResponse cardServiceResponse) {
		final ElkLogger log = ElkLogger.instance();
		return StringUtils.logResult(StringUtils.applyContext((OpiNlStateMachineContext) context(), LogRequest.builder().terminal_action_type("abort"))
				.terminal_action_result(cardServiceResponse.overallResultType().value())
				.terminal_action_status(LogStatus.COMPLETED), LogType.TERMINAL_ACTION, log)
				.withState(cardServiceResponse.overallResultType().value())
				.build();
	}

	/**
	 * Empty override: a successful device response triggers no extra step in the abort flow.
	 */
	@Override
	public void handleSuccessDeviceResponse() {
	}

	public static class Builder extends AbstractAdministrationFlowBuilder<AbortStateMachine, Builder, CardServiceResponse> {

		@Override
		public AbortStateMachine createConstruction() {
			return new AbortStateMachine();
		}
	}
}
