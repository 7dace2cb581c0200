/*
 * Starts the external payment app by an explicit component, then runs the inherited ZVT flow
 * against the fixed local address "localhost:40007" rather than the configured device address. If
 * that launch throws, the listener gets a -1 result and the ZVT flow is skipped. End-of-day is
 * routed to the same address. Connections come from SocketA920Driver, which walks through fallback
 * local ports. Availability depends only on license checks.
 */
package payment.driver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.Receipt;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import com.pepperm.cashbox.demo.R;

/**
 * This driver triggers start of the A920 ZVT payment process.
 */
public final class A920Driver extends PaymentDriverZvt {
    /**
     * Package name of the A920 payment app to be triggered.
     */
    private static final String NATIVE_APP_PACKAGE_NAME = "eu.ccv.payment.engine";

    /**
     * The app launch must succeed before any socket work starts. The deviceAddress argument is
     * never used.
     */
    @Override
    public final void execute(Context context, String deviceAddress, Receipt receipt, String sessionID) {
        try {
            AppLogger.warn("PaymentDriverNativeA920.execute: trigger " + NATIVE_APP_PACKAGE_NAME + " ...");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName cn = new ComponentName(NATIVE_APP_PACKAGE_NAME, "eu.ccv.ctp.NativeAppGlue");
            intent.setComponent(cn);
            context.startActivity(intent);
        } catch (Exception e) {
            // The failure goes only to a listener that is a ResultCallback: a null listener means
            // the error is just logged, and in every case the method returns before super.execute.
            AppLogger.errorException("PaymentDriverNativeA920.execute: failed.", e);
            ExecutionResult result = new ExecutionResult();
            result.resultCode = -1;
            result.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_a920_appNotInstalled);
            ResultCallback callback = (ResultCallback)listener;
            if (callback != null) {
                callback.deliverResult(result);
            }
            return;
        }

        AppLogger.warn("PaymentDriverNativeA920.execute: trigger ZVT process ...");
        // The port passed here is the first of the chain 40007, then 20011, then 20007 that
        // SocketA920Driver.connectSocket tries.
        super.execute(context, "localhost:40007", receipt, sessionID);
    }

    @Override
    public final void executeEndOfDay(Context context, PaymentMethod paymentMethod) {
        // The caller's PaymentMethod object is changed in place, so its description stays
        // "localhost:40007" after this call returns.
        paymentMethod.description = "localhost:40007";
        super.executeEndOfDay(context, paymentMethod);
    }

    @Override
    public final boolean isAvailable() {
        // All three checks must hold: exactly two licensed units, a license version of at least
        // VERSION_3_7, and licensed feature 6.
        return LicenseManager.getLicensedCount() == 2 &&
                LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_7) &&
                LicenseManager.hasLicensedFeature(6);
    }

    @Override
    public final ZvtEngine newConnection() {
        // Each connection is a new SocketA920Driver, so every run starts the port fallback from
        // its first address.
        return new SocketA920Driver();
    }

    public A920Driver(int type) {
        super(type);
    }
}
