/*
 * Carries a PaymentReceipt and a selector so that a receipt notification on OpiPaymentDelegate can
 * be run by the scheduler. The selector picks the kind of receipt: 0 is merchant, 1 is customer, 2
 * is journal, and any other value is signature. Each instance notifies exactly one kind for its
 * one receipt.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.PaymentReceipt;

public final class PaymentReceiptExecutable2 implements AndroidMainLoopScheduler.Executable {
    public final OpiPaymentDelegate delegate;
    public final PaymentReceipt receipt;
    public final int type;

    public PaymentReceiptExecutable2(OpiPaymentDelegate opiPaymentDelegate, PaymentReceipt paymentReceipt, int i) {
        this.type = i;
        this.delegate = opiPaymentDelegate;
        this.receipt = paymentReceipt;
    }

    @Override // eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler.Executable
    public final void execute() {
        switch (this.type) {
            case 0:
                OpiPaymentDelegate.notifyMerchantReceipt(this.delegate, this.receipt);
                return;
            case 1:
                OpiPaymentDelegate.notifyCustomerReceipt(this.delegate, this.receipt);
                return;
            case 2:
                OpiPaymentDelegate.notifyJournalReceipt(this.delegate, this.receipt);
                return;
            // Selectors of 3 and above, and negative selectors, all notify a signature receipt.
            default:
                OpiPaymentDelegate.notifySignatureReceipt(this.delegate, this.receipt);
                return;
        }
    }
}
