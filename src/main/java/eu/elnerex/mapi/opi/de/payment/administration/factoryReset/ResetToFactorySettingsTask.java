/*
 * Scheduler unit that calls back into a ResetToFactorySettingsStateMachine when the
 * AndroidMainLoopScheduler executes it.
 */
package eu.elnerex.mapi.opi.de.payment.administration.factoryReset;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

public final class ResetToFactorySettingsTask implements AndroidMainLoopScheduler.Executable {

    public final int kind;
    public final ResetToFactorySettingsStateMachine machine;

    public ResetToFactorySettingsTask(ResetToFactorySettingsStateMachine machine, int i) {
        kind = i;
        this.machine = machine;
    }

    @Override
    public final void execute() {

        // Kind 0 runs the error notification; any other value, including the 1 the machine passes
        // for failures, runs the failure notification.
        switch (kind) {
            case 0:
                ResetToFactorySettingsStateMachine.runCommunicateErrorCallback(machine);
                break;
            default:
                ResetToFactorySettingsStateMachine.runCommunicateFailureCallback(machine);
                break;
        }
    }
}
