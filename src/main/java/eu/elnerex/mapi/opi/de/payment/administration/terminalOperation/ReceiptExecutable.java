/*
 * Carries a receipt built by TerminalOperationStateMachine to the Android main loop, where execute
 * passes it to the machine's static receipt method. After the service response arrives, the
 * machine posts one of these for each non-empty receipt buffer. It uses code 0 for buffered
 * merchant lines and 1 for customer lines.
 */
package eu.elnerex.mapi.opi.de.payment.administration.terminalOperation;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.PaymentReceipt;

public final class ReceiptExecutable implements AndroidMainLoopScheduler.Executable {

    public final int code;
    public final TerminalOperationStateMachine machine;
    /**
     * Receipt built from one of the machine's buffered line lists.
     */
    public final PaymentReceipt receipt;

    public ReceiptExecutable(TerminalOperationStateMachine machine, PaymentReceipt receipt, int code) {
        this.code = code;
        this.machine = machine;
        this.receipt = receipt;
    }

    // Code 0 hands over the merchant receipt, any other code the customer receipt.
    @Override
    public final void execute() {
        switch (code) {
            case 0:
                TerminalOperationStateMachine.printMerchantReceipt(machine, receipt);
                return;
            default:
                TerminalOperationStateMachine.printCustomerReceipt(machine, receipt);
                return;
        }
    }
}
