/*
 * Scheduler unit that hands a collected receipt to an InitialisationStateMachine for printing when
 * the main-loop scheduler executes it.
 */
package eu.elnerex.mapi.opi.de.payment.administration.initialisation;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.PaymentReceipt;

public final class InitialisationReceiptTask implements AndroidMainLoopScheduler.Executable {

    public final int kind;
    public final InitialisationStateMachine machine;
    public final PaymentReceipt receipt;

    public InitialisationReceiptTask(InitialisationStateMachine machine, PaymentReceipt paymentReceipt, int i) {
        kind = i;
        this.machine = machine;
        receipt = paymentReceipt;
    }

    @Override
    public final void execute() {

        // Kind 0 prints the receipt as the merchant receipt; any other value, such as the 1 used
        // for customer lines, takes the customer path.
        switch (kind) {
            case 0:
                InitialisationStateMachine.runServiceResponseMerchantPrint(machine, receipt);
                break;
            default:
                InitialisationStateMachine.runServiceResponseCustomerPrint(machine, receipt);
                break;
        }
    }
}
