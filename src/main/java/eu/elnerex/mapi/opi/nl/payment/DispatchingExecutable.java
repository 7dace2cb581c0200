/*
 * Dispatches on a type code and casts the untyped target to match, running the chosen action when
 * the main loop executes it. The same object can also be registered as a state-machine stop
 * listener; its target must then be a StateMachineManager.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.opi.nl.state_machines.OnStateMachineStoppedListener;

public final class DispatchingExecutable
implements AndroidMainLoopScheduler.Executable,
OnStateMachineStoppedListener {
    public final int type;
    public final Object target;

    public DispatchingExecutable(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void execute() {
        // Types 0 and 2 both report a lost terminal connection, and 1 reports a socket issue, on
        // an InboundOpiSocket target. Any other type expects a TerminalDelegate and stops its
        // menu. A target of the wrong class raises ClassCastException.
        switch (this.type) {
            case 0: {
                InboundOpiSocket.broadcastTerminalConnectionLost((InboundOpiSocket)this.target);
                return;
            }
            case 1: {
                InboundOpiSocket.broadcastSocketIssue((InboundOpiSocket)this.target);
                return;
            }
            case 2: {
                InboundOpiSocket.broadcastTerminalConnectionLost((InboundOpiSocket)this.target);
                return;
            }
            default: {
                ((TerminalDelegate)this.target).stopMenu();
                return;
            }
        }
    }

    @Override
    public final void onStateMachineStopped() {
        StateMachineManager.notifyMachineStopped((StateMachineManager)this.target);
    }
}
