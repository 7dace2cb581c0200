/*
 * Carries a factory-reset callback onto the Android main loop. Code 0 runs the machine's error
 * callback and any other code runs its failure callback; the machine passes 0 from its error state
 * and 1 from its failure state.
 */
package eu.elnerex.mapi.opi.de.payment.administration.factoryReset;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

public final class FactoryResetTask implements AndroidMainLoopScheduler.Executable {

	public final int code;
	public final FactoryResetStateMachine machine;

	public FactoryResetTask(FactoryResetStateMachine argMachine, int argCode) {
    	code = argCode;
    	machine = argMachine;
	}

    @Override
    public final void execute() {
    	switch (code) {
    		case 0 :
    			FactoryResetStateMachine.runErrorCallback(machine);
    			return;
            default :
            	FactoryResetStateMachine.runFailureCallback(machine);
    	}
    }
}
