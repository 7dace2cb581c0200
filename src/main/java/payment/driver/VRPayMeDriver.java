package payment.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import app.accounting.PaymentDriverBase;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.ActivityResultListener;
import app.model.tse.BaseActivity;
import app.receipt.Receipt;
import app.settings3.LicenseManager;
import com.brideto.cashbox.model.payment.vrpayme.VRPayMeActivity;
import com.pepperm.cashbox.demo.R;

/**
 * VR pay me: a payment (a refund for a negative amount) runs in {@link VRPayMeActivity}, which
 * hands it to the VR pay me app and returns "successJSON" on success or a "failureReason".
 */
public final class VRPayMeDriver extends PaymentDriverBase implements ActivityResultListener {
    public static final int REQUEST_CODE = 555504;

    public VRPayMeDriver() {
        super(0);
    }

    @Override
    public boolean isAvailable() {
        return LicenseManager.hasLicensedFeature(6);
    }

    @Override
    public void execute(Context context, String configuration, Receipt receipt, String paymentMethodName) {
        Activity activity = BaseActivity.findActivity(context);
        if (!(activity instanceof BaseActivity)) {
            deliver(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted), null);
            return;
        }
        Intent intent = new Intent(activity, VRPayMeActivity.class);
        intent.putExtra("transactionType", receipt.getAmountGiven() < 0 ? "refund" : "payment");
        intent.putExtra("receiptID", receipt.receiptId);
        ((BaseActivity) activity).registerResultListener(this);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        String success = data == null ? null : data.getStringExtra("successJSON");
        try {
            if (resultCode == Activity.RESULT_OK && success != null) {
                deliver(1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success), new JSONObject(success));
                return;
            }
        } catch (Exception e) {
            AppLogger.warnException("VRPayMeDriver.onActivityResult: unreadable result", e);
        }
        String reason = data == null ? null : data.getStringExtra("failureReason");
        deliver(-1, reason != null ? reason : DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted), null);
    }
}
