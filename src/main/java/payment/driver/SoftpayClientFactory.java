/*
 * Stand-in for the integrator setup of the Softpay payment app client: it builds the client options
 * for the target apps found by discovery and hands them to the waiting callback. The code holds no
 * integrator credentials, so none are sent; the Softpay app decides whether it accepts the client.
 */
package payment.driver;

import app.dispatch.LooperHandler;
import app.dispatch.ResourceTints;
import app.log.AppLogger;
import app.payment.AppIdentifier;
import app.payment.ClientOptions;
import app.payment.CustomerDisplayDevice;
import app.payment.TargetApp;
import app.receipt.layout.ProcessorId;
import app.receipt.layout.RouteSpec;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.model.payment.SoftpayPaymentActivity;

import java.util.LinkedHashSet;
import java.util.Set;

// Creates the Softpay client options for SoftpayPaymentActivity under the merchant name it was
// started with.
public final class SoftpayClientFactory
{
    public final SoftpayPaymentActivity activity;
    public final String merchantName;

    public SoftpayClientFactory(SoftpayPaymentActivity activity, String merchantName) {
        this.activity = activity;
        this.merchantName = merchantName;
    }

    // Builds the options for the given target apps and passes them to the callback, which obtains
    // the client with them.
    public void createClient(Set targets, ResourceTints callback) {
        AppLogger.warn("SoftpayClientFactory.createClient: for merchant " + merchantName + " and targets " + targets);
        Set<AppIdentifier> targetApps = new LinkedHashSet<>();
        if (targets != null) {
            for (Object target : targets) {
                targetApps.add(((TargetApp) target).app);
            }
        }
        ProcessorId processorId = new ProcessorId(AppUtils.getAndroidId(activity), merchantName);
        RouteSpec routeSpec = new RouteSpec(activity.getPackageName(), merchantName, new int[0], processorId, null, targetApps, null);
        callback.handleResponse(new ClientOptions(activity, routeSpec, (LooperHandler) null, new CustomerDisplayDevice(), 32740));
    }

    @Override
    public String toString() {
        return "SoftpayClientFactory[" + merchantName + "]";
    }
}
