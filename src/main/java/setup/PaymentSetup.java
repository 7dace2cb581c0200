/*
 * Stand-in for the set-up step of the Softpay payment app client: once the discovery client is
 * open, the target apps that its route names are taken as the discovered ones, and the
 * SoftpayClientFactory opens the payment client for them. The white-label check and the delivery
 * of the client to the activity's result callback stay with ResourceTints.
 */
package setup;

import app.collections.HandlerLookup;
import app.dispatch.ClientManager;
import app.dispatch.LooperHandler;
import app.dispatch.ResourceTints;
import app.session.ClientDescriptor;
import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import com.brideto.cashbox.model.payment.SoftpayPaymentActivity;
import payment.driver.SoftpayClientFactory;
import support.types.BooleanHolder;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PaymentSetup {
    public final MultiPurposeCallback resultCallback;
    public final SoftpayClientFactory factory;
    public final String targetArea;
    public final HandlerLookup handlerLookup;

    public PaymentSetup(ClientManager client, MultiPurposeCallback resultCallback, LooperHandler looperHandler,
            SoftpayClientFactory factory, SoftpayPaymentActivity activity, String targetArea, HandlerLookup handlerLookup) {
        this.resultCallback = resultCallback;
        this.factory = factory;
        this.targetArea = targetArea;
        this.handlerLookup = handlerLookup;
    }

    public final void run(ClientManager client) {
        List discovered = new ClientDescriptor(client.client.config.config).targetApps;
        Set targets = discovered != null ? new LinkedHashSet(discovered) : new LinkedHashSet();
        this.factory.createClient(targets, new ResourceTints(new BooleanHolder(), this.factory, this.targetArea, targets,
                this.handlerLookup, this.resultCallback));
    }
}
