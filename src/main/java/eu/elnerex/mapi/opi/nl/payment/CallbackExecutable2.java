/*
 * Defers one of three prompts on an OpiPaymentDelegate so that it runs later through
 * AndroidMainLoopScheduler. The constructor captures the delegate, the callback and a selector,
 * and execute dispatches on the selector: 0 asks for the customer signature, 1 asks for the
 * merchant signature, and any other value asks for customer identification.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

public final class CallbackExecutable2 implements AndroidMainLoopScheduler.Executable {
    public final OpiPaymentDelegate delegate;
    public final Callback callback;
    public final int type;

    public CallbackExecutable2(OpiPaymentDelegate opiPaymentDelegate, Callback callback, int i) {
        this.type = i;
        this.delegate = opiPaymentDelegate;
        this.callback = callback;
    }

    @Override // eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler.Executable
    public final void execute() {
        int i = this.type;
        OpiPaymentDelegate opiPaymentDelegate = this.delegate;
        Callback callback = this.callback;
        switch (i) {
            case 0:
                OpiPaymentDelegate.askCustomerSignature(opiPaymentDelegate, callback);
                return;
            case 1:
                OpiPaymentDelegate.askMerchantSignature(opiPaymentDelegate, callback);
                return;
            // Every selector other than 0 or 1 lands here, so an out-of-range value still triggers
            // customer identification instead of doing nothing.
            default:
                OpiPaymentDelegate.askCustomerIdentification(opiPaymentDelegate, callback);
                return;
        }
    }
}
