/*
 * Wraps a list meant for OpiPaymentDelegate so that it can be shown later from the scheduler. Type
 * 0 shows the list as terminal output, and every other value shows it as cardholder output.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

import java.util.List;

public final class ListExecutable2 implements AndroidMainLoopScheduler.Executable {
    public final OpiPaymentDelegate delegate;
    /**
     * Raw List, handed to the delegate's output method exactly as it was received.
     */
    public final List list;
    public final int type;

    public ListExecutable2(OpiPaymentDelegate opiPaymentDelegate, List list, int i) {
        this.type = i;
        this.delegate = opiPaymentDelegate;
        this.list = list;
    }

    @Override // eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler.Executable
    public final void execute() {
        switch (this.type) {
            case 0:
                OpiPaymentDelegate.showTerminalOutput(this.delegate, this.list);
                return;
            default:
                OpiPaymentDelegate.showCardholderOutput(this.delegate, this.list);
                return;
        }
    }
}
