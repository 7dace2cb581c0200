/*
 * Scheduler unit that runs one of an InitialisationStateMachine's outcome callbacks when the
 * main-loop scheduler executes it.
 */
package eu.elnerex.mapi.opi.de.payment.administration.initialisation;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

public final class InitialisationTask implements AndroidMainLoopScheduler.Executable {

    public final int kind;
    public final InitialisationStateMachine machine;

    public InitialisationTask(InitialisationStateMachine machine, int i) {
        kind = i;
        this.machine = machine;
    }

    @Override
    public final void execute() {

        // 0 selects success and 1 failure, and any other value, such as the 2 the machine passes,
        // selects the error callback.
        switch (kind) {
            case 0:
                InitialisationStateMachine.runCommunicateSuccessCallback(machine);
                break;
            case 1:
                InitialisationStateMachine.runCommunicateFailureCallback(machine);
                break;
            default:
                InitialisationStateMachine.runCommunicateMPAErrorCallback(machine);
                break;
        }
    }
}
