/*
 * Holds a result code for a CallTMSStateMachine so that, when the scheduler executes it, the
 * matching notification step runs on that machine.
 */
package eu.elnerex.mapi.opi.de.payment.administration.callTMS;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

public final class CallTMSOutcome implements AndroidMainLoopScheduler.Executable {
    public final CallTMSStateMachine machine;
    public final int code;

    public CallTMSOutcome(CallTMSStateMachine callTMSStateMachine, int receivedCode) {
        this.code = receivedCode;
        this.machine = callTMSStateMachine;
    }

    @Override
    public final void execute() {
        // Code 0 runs the success step and code 1 the failure step. Code 2, and any other value,
        // falls through to the error step.
        switch (this.code) {
            case 0:
                CallTMSStateMachine.runCommunicateSuccessState(machine);
                break;
            case 1:
                CallTMSStateMachine.runCommunicateFailureState(machine);
                break;
            case 2:
            default:
                CallTMSStateMachine.runCommunicateErrorState(machine);
        }
    }
}
