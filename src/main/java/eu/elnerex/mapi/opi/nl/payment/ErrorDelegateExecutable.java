/*
 * Schedules one of three error reports against an ErrorDelegate, run when the scheduler calls
 * execute. Type 0 goes through StateMachineManager$2.reportError, type 1 reports that no
 * connection was established, and any other value reports a connection failure.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.ErrorDelegate;

public final class ErrorDelegateExecutable implements AndroidMainLoopScheduler.Executable {
    public final ErrorDelegate errorDelegate;
    public final int type;

    public ErrorDelegateExecutable(ErrorDelegate errorDelegate, int i) {
        this.type = i;
        this.errorDelegate = errorDelegate;
    }

    @Override // eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler.Executable
    public final void execute() {
        switch (this.type) {
            case 0:
                StateMachineManager$2.reportError(this.errorDelegate);
                return;
            case 1:
                StateMachineManager.reportConnectionNotEstablished(this.errorDelegate);
                return;
            default:
                StateMachineManager.reportConnectionFailure(this.errorDelegate);
                return;
        }
    }
}
