/*
 * Defers a string-based call on OpiPaymentDelegate through the scheduler. Type 0 passes the text
 * to storeEJournal, and any other value shows it as a terminal message.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

public final class StringExecutable2 implements AndroidMainLoopScheduler.Executable {
    public final OpiPaymentDelegate delegate;
    public final String text;
    public final int type;

    public StringExecutable2(OpiPaymentDelegate opiPaymentDelegate, String str, int i) {
        this.type = i;
        this.delegate = opiPaymentDelegate;
        this.text = str;
    }

    @Override // eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler.Executable
    public final void execute() {
        switch (this.type) {
            case 0:
                OpiPaymentDelegate.storeEJournal(this.delegate, this.text);
                return;
            default:
                OpiPaymentDelegate.showTerminalMessage(this.delegate, this.text);
                return;
        }
    }
}
