/*
 * Main-loop task that hands a PaymentReceipt to an OpiPaymentAdministrationDelegate for printing,
 * with the type code picking the copy. Type 0 prints the merchant receipt, 1 the customer receipt,
 * and any other value the journal receipt.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.PaymentReceipt;

public final class PaymentReceiptExecutable
implements AndroidMainLoopScheduler.Executable {
    public final int type;
    public final OpiPaymentAdministrationDelegate delegate;
    public final PaymentReceipt receipt;

    public PaymentReceiptExecutable(OpiPaymentAdministrationDelegate delegate, PaymentReceipt receipt, int type) {
        this.type = type;
        this.delegate = delegate;
        this.receipt = receipt;
    }

    @Override
    public final void execute() {
        // Unknown type codes are not rejected; they print the journal copy.
        switch (this.type) {
            case 0: {
                OpiPaymentAdministrationDelegate.printMerchantReceipt(this.delegate, this.receipt);
                return;
            }
            case 1: {
                OpiPaymentAdministrationDelegate.printCustomerReceipt(this.delegate, this.receipt);
                return;
            }
            default: {
                OpiPaymentAdministrationDelegate.printJournalReceipt(this.delegate, this.receipt);
                return;
            }
        }
    }
}
