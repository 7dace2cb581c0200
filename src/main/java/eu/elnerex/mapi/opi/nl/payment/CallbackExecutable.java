/*
 * Defers one signature or identification request of an OpiPaymentAdministrationDelegate to the
 * Android main loop. The scheduler calls execute, and the type code fixed at construction picks
 * which static delegate entry receives the stored callback.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

public final class CallbackExecutable
implements AndroidMainLoopScheduler.Executable {
    public final int type;
    public final OpiPaymentAdministrationDelegate delegate;
    public final Callback callback;

    public CallbackExecutable(OpiPaymentAdministrationDelegate delegate, Callback callback, int type) {
        this.type = type;
        this.delegate = delegate;
        this.callback = callback;
    }

    @Override
    public final void execute() {
        // Type 0 asks for the customer signature and 1 for the merchant signature. Every other
        // value, negative ones included, falls through to customer identification.
        switch (this.type) {
            case 0: {
                OpiPaymentAdministrationDelegate.askCustomerSignature(this.delegate, this.callback);
                return;
            }
            case 1: {
                OpiPaymentAdministrationDelegate.askMerchantSignature(this.delegate, this.callback);
                return;
            }
            default: {
                OpiPaymentAdministrationDelegate.askCustomerIdentification(this.delegate, this.callback);
                return;
            }
        }
    }
}
