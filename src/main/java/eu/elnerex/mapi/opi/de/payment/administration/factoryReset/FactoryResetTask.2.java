package eu.elnerex.mapi.opi.de.payment.administration.factoryReset;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

/**
 * Main-loop task for FactoryResetStateMachine callbacks. Kind 0 runs runErrorCallback, and any
 * other value runs runFailureCallback.
 */
public final class FactoryResetTask implements AndroidMainLoopScheduler.Executable {

    public final int kind;
    public final FactoryResetStateMachine machine;

    public FactoryResetTask(FactoryResetStateMachine machine, int i) {
        kind = i;
        this.machine = machine;
    }

    @Override
    public final void execute() {

        switch (kind) {
            case 0:
                FactoryResetStateMachine.runErrorCallback(machine);
                break;
            default:
                FactoryResetStateMachine.runFailureCallback(machine);
                break;
        }
    }
}
