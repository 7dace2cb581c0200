/*
 * Main-loop task that passes one string to an OpiPaymentAdministrationDelegate. Type 0 shows it as
 * display text and any other type as cashier text.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

public final class StringExecutable
implements AndroidMainLoopScheduler.Executable {
    public final int type;
    public final OpiPaymentAdministrationDelegate delegate;
    public final String text;

    /**
     * The type code comes last here, unlike DispatchingExecutable and MultiTypeExecutable, which
     * take it first.
     */
    public StringExecutable(OpiPaymentAdministrationDelegate delegate, String text, int type) {
        this.type = type;
        this.delegate = delegate;
        this.text = text;
    }

    @Override
    public final void execute() {
        switch (this.type) {
            case 0: {
                OpiPaymentAdministrationDelegate.showDisplayText(this.delegate, this.text);
                return;
            }
            default: {
                OpiPaymentAdministrationDelegate.showCashierText(this.delegate, this.text);
                return;
            }
        }
    }
}
