/*
 * Reports success at once, using a preset result object. The result field must be set and the
 * listener must be a ResultCallback before execute is called.
 */
package payment.driver;

import android.content.Context;

import app.accounting.PaymentDriverBase;
import app.receipt.Receipt;

/**
 * Payment driver that reports a preset result.
 */
public final class StubDriver extends PaymentDriverBase {
    /**
     * The result to be reported.
     */
    public ExecutionResult result;

    @Override
    public final boolean isAvailable() {
        return true;
    }

    @Override
    public final void execute(Context context, String deviceAddress, Receipt receipt, String sessionID) {
        ExecutionResult result = this.result;
        // The preset object's code, message and data are overwritten on every call, so the
        // listener always receives 1, "" and null.
        result.resultCode = 1;
        result.resultMessage = "";
        result.resultData = null;
        ((ResultCallback)listener).deliverResult(result);
    }

    public StubDriver() {
        // Passes type 0 to the base driver.
        super(0);
    }
}
