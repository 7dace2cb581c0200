/*
 * Carries one deferred outcome report of a StartUpStateMachine to the AndroidMainLoopScheduler, so
 * the delegate callbacks run when the scheduler executes the task, not inside the state handler
 * that queued it.
 */
package eu.elnerex.mapi.opi.de.payment.administration.startup;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

public final class StartUpTask implements AndroidMainLoopScheduler.Executable {
    /**
     * The error state queues 0 and the failure state queues 1.
     */
    public final int step;
    public final StartUpStateMachine machine;

    public StartUpTask(StartUpStateMachine machine, int step) {
        this.step = step;
        this.machine = machine;
    }

    @Override
    public final void execute() {
        // step 0 reports the error, any other step the failure
        switch (step) {
            case 0:
                StartUpStateMachine.runErrorCallback(machine);
                break;
            default:
                StartUpStateMachine.runFailureCallback(machine);
                break;
        }
    }
}
