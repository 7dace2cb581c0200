package app.camera;

import app.async.ResultCallback;
import payment.driver.HobexPaymentDriver;

/**
 * Told when a background task has ended. Kind 4: the payment task of the Hobex driver; its
 * progress dialog is closed (the result itself reaches the driver's callback on its own way).
 */
public final class TaskCallback implements ResultCallback {

    public final int kind;
    public final Object target;

    public TaskCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onResult(Object result, boolean cancelled) {
        if (this.kind == 4) {
            HobexPaymentDriver driver = (HobexPaymentDriver) this.target;
            if (driver.progressDialog != null && driver.progressDialog.isShowing()) {
                driver.progressDialog.dismiss();
            }
            driver.progressDialog = null;
        }
    }
}
