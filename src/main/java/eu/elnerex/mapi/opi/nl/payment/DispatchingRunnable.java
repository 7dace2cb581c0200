/*
 * Runnable form of the same type-code dispatch. Type 0 passes a DeliveryBoxCallback argument to an
 * OpiPaymentDelegate's delivery-box request. Every other type forwards a decoded byte[] message
 * from an OutboundOpiSocket into its connection manager.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.DeliveryBoxCallback;

public final class DispatchingRunnable
implements Runnable {
    public final int type;
    public final Object target;
    public final Object argument;

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                OpiPaymentDelegate.askDeliveryBox((OpiPaymentDelegate)this.target, (DeliveryBoxCallback)this.argument);
                return;
            }
            default: {
                OutboundOpiSocket.onMessageDecoded((OutboundOpiSocket)this.target, (byte[])this.argument);
                return;
            }
        }
    }

    public DispatchingRunnable(Object target, Object argument, int type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }
}
