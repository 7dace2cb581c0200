/*
 * Wraps an AbortStateMachine and an action id as a task for the main-loop scheduler; when the
 * scheduler runs it, execute uses the id to call one of three static notifiers on that machine.
 */
package eu.elnerex.mapi.opi.de.payment.machine;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

public final class AbortStateMachineAction implements AndroidMainLoopScheduler.Executable {
    public final AbortStateMachine machine;

    public final int actionId;

    public AbortStateMachineAction(AbortStateMachine machine, int actionId) {
        this.actionId = actionId;
        this.machine = machine;
    }

    @Override
    public final void execute() {
        // Id 1 reports an administration failure and 0 a delegate error; every other id, not only
        // one particular value, falls through to administration success.
        switch(actionId) {
            case 1:
                AbortStateMachine.notifyPaymentAdministrationFailure(machine);
                break;
            case 0:
                AbortStateMachine.notifyDelegateError(machine);
                break;
            default:
                AbortStateMachine.notifyPaymentAdministrationSuccess(machine);
                break;
        }
    }
}
