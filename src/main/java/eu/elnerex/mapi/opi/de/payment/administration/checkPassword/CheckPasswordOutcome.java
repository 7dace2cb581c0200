/*
 * Holds a result code for a CheckPasswordStateMachine so that, when the scheduler executes it, the
 * matching notification step runs on that machine.
 */
package eu.elnerex.mapi.opi.de.payment.administration.checkPassword;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

public final class CheckPasswordOutcome implements AndroidMainLoopScheduler.Executable {
    public final int code;
    public final CheckPasswordStateMachine machine;

    public CheckPasswordOutcome(CheckPasswordStateMachine checkPasswordStateMachine, int receivedCode) {
        this.code = receivedCode;
        this.machine = checkPasswordStateMachine;
    }

    @Override
    public final void execute() {
        // Here code 0 runs the failure step and code 1 the success step, the reverse of the
        // CallTMSOutcome numbering. Code 2, and any other value, runs the error step.
        switch (this.code) {
            case 0:
                CheckPasswordStateMachine.runCommunicateFailureState(machine);
                break;
            case 1:
                CheckPasswordStateMachine.runCommunicateSuccessState(machine);
                break;
            case 2:
            default:
                CheckPasswordStateMachine.runCommunicateErrorState(machine);
        }
    }
}
