/*
 * Carries one deferred outcome report of a ServiceMenuStateMachine to the
 * AndroidMainLoopScheduler, so the delegate callbacks run when the scheduler executes the task
 * rather than inside the state handler that queued it.
 */
package eu.elnerex.mapi.opi.de.payment.administration.serviceMenu;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

public final class ServiceMenuTask implements AndroidMainLoopScheduler.Executable {
    /**
     * The error state queues 0 and the failure state queues 1.
     */
    public final int step;
    public final ServiceMenuStateMachine machine;

    public ServiceMenuTask(ServiceMenuStateMachine machine, int step) {
        this.step = step;
        this.machine = machine;
    }

    @Override
    public final void execute() {
        // step 0 reports the error, any other step the failure
        switch (step) {
            case 0:
                ServiceMenuStateMachine.runErrorCallback(machine);
                break;
            default:
                ServiceMenuStateMachine.runFailureCallback(machine);
                break;
        }
    }
}
