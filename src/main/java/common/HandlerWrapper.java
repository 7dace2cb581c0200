package common;

import app.collections.HandlerLookup;
import app.dispatch.ClientManager;
import functions.Factory;
import setup.PaymentSetup;
import support.types.BaseTask;

/**
 * The Softpay client callbacks of SoftpayPaymentActivity, chosen by kind: kind 4 names the handler
 * that results are delivered on (its target, whatever the value); kind 6 runs the set-up step (its
 * target) for the client session it is given.
 */
public final class HandlerWrapper extends BaseTask implements Factory, HandlerLookup {
    public final int kind;
    public final Object target;

    public HandlerWrapper(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final Object apply(Object value) {
        switch (this.kind) {
            case 4:
                return this.target;
            default:
                ((PaymentSetup) this.target).run((ClientManager) value);
                return null;
        }
    }

    @Override
    public final Object create(Object input) {
        return apply(input);
    }

    @Override
    public final Object lookup(Object value) {
        return apply(value);
    }
}
