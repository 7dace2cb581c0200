package com.brideto.cashbox.model.devices.printer;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

/**
 * Carries a state machine's callback with its result onto the main loop. Kind 5 reports the
 * success of a PaymentAdministrationStateMachine to its delegate.
 */
public final class ScheduledCallback implements AndroidMainLoopScheduler.Executable {
    public final Object owner;
    public final Object result;
    public final int kind;

    public ScheduledCallback(Object owner, Object result, int kind) {
        this.owner = owner;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void execute() {
        switch (kind) {
            case 5:
                PaymentAdministrationStateMachine.notifySuccess(
                        (PaymentAdministrationStateMachine) owner, (PaymentAdministrationResult) result);
                break;
            default:
                throw new IllegalStateException("unknown callback kind " + kind);
        }
    }
}
