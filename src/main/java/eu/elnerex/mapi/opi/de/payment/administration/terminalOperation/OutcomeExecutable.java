/*
 * Carries one terminal-operation outcome from TerminalOperationStateMachine to the Android main
 * loop. The machine builds it with a code and hands it to the scheduler, and execute forwards to
 * the matching static method of the machine. Codes 0, 1 and 2 select success, failure and error.
 */
package eu.elnerex.mapi.opi.de.payment.administration.terminalOperation;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

public final class OutcomeExecutable implements AndroidMainLoopScheduler.Executable {

    public final int code;
    public final TerminalOperationStateMachine machine;

    public OutcomeExecutable(TerminalOperationStateMachine machine, int code) {
        this.code = code;
        this.machine = machine;
    }

    // Runs the delegate callback selected by code on the main loop.
    @Override
    public final void execute() {
        switch (code) {
            case 0:
                TerminalOperationStateMachine.deliverSuccess(machine);
                return;
            case 1:
                TerminalOperationStateMachine.deliverFailure(machine);
                return;
            case 2:
                TerminalOperationStateMachine.deliverError(machine);
                return;
            // Code 3, which the machine posts for configuration data, reaches this branch.
            default:
                TerminalOperationStateMachine.deliverConfigData(machine);
                return;
        }
    }

}
