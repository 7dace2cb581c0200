/*
 * Wraps one payment state machine step so it can be queued as an executable on the Android main
 * loop scheduler, and also serves as the callback that receives a drawn customer signature. On
 * execute, the step code picks which static PaymentStateMachine operation runs against the held
 * machine.
 */
package eu.elnerex.mapi.opi.de.payment.machine;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.machine.CustomerSignatureCallback;

public final class PaymentStateMachineAction implements AndroidMainLoopScheduler.Executable, CustomerSignatureCallback {
    public final PaymentStateMachine machine;
    public final int step;

    public PaymentStateMachineAction(PaymentStateMachine machine, int step) {
        this.step = step;
        this.machine = machine;
    }

    /**
     * Step codes 0, 1, 3, 4, 5 and 6 each map to one operation.
     */
    @Override public void execute() {
        switch(step) {
            case 0:
                PaymentStateMachine.requestCustomerSignatureDrawing(machine);
                break;
            case 1:
                PaymentStateMachine.notifyPaymentError(machine);
                break;
            case 3:
                PaymentStateMachine.notifyErrorDelegate(machine);
                break;
            case 4:
                PaymentStateMachine.sendEReceipt(machine);
                break;
            case 5:
                PaymentStateMachine.printCustomerReceipt(machine);
                break;
            case 6:
                PaymentStateMachine.askCustomerSignature(machine);
                break;
            // Any other code, including 2, runs the success notification.
            default:
                PaymentStateMachine.notifyPaymentSuccess(machine);
                break;

        }
    }

    /**
     * Passes the signature bytes and the machine on unchanged, whatever the step value.
     */
    @Override public void signature(byte[] signature) {
        PaymentStateMachine.onCustomerSignatureDrawn(machine, signature);
    }
}
