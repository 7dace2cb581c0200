package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

/**
 * Runs one step of a card read state machine on the main loop, selected by the step id.
 */
public final class
CardReadStep
	implements AndroidMainLoopScheduler.Executable {


	public final CardReadStateMachine machine;

	public final int stepId;

	public
	CardReadStep(
		final CardReadStateMachine   aMachine,
		final int             aStepId)
	{
		stepId = aStepId;
		machine = aMachine;
	}


	@Override
	public final void
	execute()
	{
		// Step 0 reports the error state and step 1 handles a device request. Any other id,
		// including a negative one, handles a card service response.
		switch (stepId) {
			case 0:
				CardReadStateMachine.invokeCommunicateErrorState(machine);
				break;
			case 1:
				CardReadStateMachine.invokeDeviceRequestReceived(machine);
				break;
			default:
				CardReadStateMachine.invokeCardServiceResponseReceived(machine);
				break;
		}
	}
}
