/*
 * Packs a target, an argument and an integer selector so that one class can serve as both a
 * scheduler task and a state-machine stop listener. execute casts the target and the argument
 * according to the selector and calls a static method on OpiPaymentAdministrationDelegate or
 * OpiPaymentDelegate. The stop callback ignores the selector and treats the target as
 * StateMachineManager$2 and the argument as OpiConnectionManager. Callers must pair each selector
 * with matching object types, because a mismatch only shows up as a ClassCastException when the
 * task runs.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.DeliveryBoxCallback;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.state_machines.OnStateMachineStoppedListener;

public final class DelegateExecutable implements OnStateMachineStoppedListener, AndroidMainLoopScheduler.Executable {
    public final Object target;
    public final Object argument;
    public final int type;

    public DelegateExecutable(Object obj, Object obj2, int i) {
        this.type = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override // eu.elnerex.mapi.opi.nl.state_machines.OnStateMachineStoppedListener
    public final void onStateMachineStopped() {
        // The selector is not consulted here, so only instances built with a StateMachineManager$2
        // target and an OpiConnectionManager argument work as stop listeners.
        StateMachineManager$2.handleStateMachineStopped((StateMachineManager$2) this.target, (OpiConnectionManager) this.argument);
    }

    @Override // eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler.Executable
    public final void execute() {
        switch (this.type) {
            case 1:
                OpiPaymentAdministrationDelegate.notifyAdministrationResult((OpiPaymentAdministrationDelegate) this.target, (Result) this.argument);
                return;
            case 2:
                OpiPaymentAdministrationDelegate.sendAdministrationEReceipt((OpiPaymentAdministrationDelegate) this.target, (EReceiptRequest) this.argument);
                return;
            case 3:
                OpiPaymentDelegate.askDeliveryBox((OpiPaymentDelegate) this.target, (DeliveryBoxCallback) this.argument);
                return;
            case 4:
                OpiPaymentDelegate.notifyPaymentResult((OpiPaymentDelegate) this.target, (Result) this.argument);
                return;
            // Selector 0, negative values and anything above 4 all end here and send a payment
            // e-receipt, so the argument must then be an EReceiptRequest.
            default:
                OpiPaymentDelegate.sendPaymentEReceipt((OpiPaymentDelegate) this.target, (EReceiptRequest) this.argument);
                return;
        }
    }
}
