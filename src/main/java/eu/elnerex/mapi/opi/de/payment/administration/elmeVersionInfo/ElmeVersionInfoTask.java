/*
 * Carries a state-machine callback onto the Android main loop. Code 0 runs the machine's error
 * callback and any other code runs its failure callback; the machine passes 0 from its error state
 * and 1 from its failure state.
 */
package eu.elnerex.mapi.opi.de.payment.administration.elmeVersionInfo;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

public final class ElmeVersionInfoTask implements AndroidMainLoopScheduler.Executable {

    public final int code;
    public final ElmeVersionInfoStateMachine machine;

    public ElmeVersionInfoTask(ElmeVersionInfoStateMachine stateMachine, int argCode) {
        code = argCode;
        machine = stateMachine;
    }


    @Override
    public final void execute() {
        switch (code) {
            case 0 :
                ElmeVersionInfoStateMachine.runErrorCallback(machine);
                return;
            default :
                ElmeVersionInfoStateMachine.runFailureCallback(machine);
        }
    }
}
