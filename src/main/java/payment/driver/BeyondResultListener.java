/*
 * Turns activity results from the payment app into driver.reportResult or
 * driver.handleFailedTransaction calls. The kind given at construction picks the payment, refund
 * or void branch, and all three make the same decision. A result code of -1 together with an
 * isSuccessful value of "true" in the JSON "result" extra reports code 1 with
 * driver.buildResultData(intent). Any other outcome goes to handleFailedTransaction, which reads
 * the failure details from the intent. An exception inside the branch reports -1 with the
 * internal-error text and no data.
 */
package payment.driver;

import android.content.Intent;

import app.model.tse.ActivityResultListener;
import app.ui.helpers.AppUtils;
import app.helper.DbUtility;
import app.log.AppLogger;
import com.pepperm.cashbox.demo.R;

import org.json.JSONObject;

/**
 * Activity result listener of the PaymentDriverBeyond.
 * Kind 0 handles payment results, kind 1 refund results and any other kind void results.
 */
public final class BeyondResultListener implements ActivityResultListener {

    /**
     * Fixed at construction: 0 and 1 select their own branches, and any other value uses the
     * default branch.
     */
    public final int kind;
    public final PaymentDriverBeyond driver;

    public BeyondResultListener(PaymentDriverBeyond driver, int protocolKind) {
        this.kind = protocolKind;
        this.driver = driver;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(this.kind) {
            case 0: {
                AppLogger.warn("PaymentDriverBeyond.handlePaymentTransactionResult:" + resultCode + ":::" + intent.getExtras());
                try {
                    // -1 is Android's Activity.RESULT_OK, so a cancelled activity (0) or any other
                    // code is treated as a failed transaction.
                    if (resultCode == -1) {
                        // optString turns a JSON boolean true into "true" and returns "false" when
                        // the key is missing, so an absent flag counts as failure.
                        if (AppUtils.parseJson(intent.getStringExtra("result"), true).optString("isSuccessful", "false")
                                .equals("true")) {
                            driver.reportResult(1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success), driver.buildResultData(intent));
                        } else {
                            driver.handleFailedTransaction(intent);
                        }
                    } else {
                        driver.handleFailedTransaction(intent);
                    }
                } catch (Exception e) {
                    // The message is the resource text followed by the exception class and
                    // message, for example "…class java.lang.NullPointerException null" when the
                    // message is null.
                    driver.reportResult(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + e.getClass() + " "
                            + e.getMessage(), null);
                }
                return;
            }
            case 1: {
                AppLogger.warn("PaymentDriverBeyond.handleRefundTransactionResult:" + resultCode + ":::" + intent.getExtras());
                try {
                    // Same test as the payment branch. Only the log tag differs.
                    if (resultCode == -1) {
                        if (AppUtils.parseJson(intent.getStringExtra("result"), true).optString("isSuccessful", "false")
                                .equals("true")) {
                            driver.reportResult(1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success), driver.buildResultData(intent));
                        } else {
                            driver.handleFailedTransaction(intent);
                        }
                    } else {
                        driver.handleFailedTransaction(intent);
                    }
                } catch (Exception e) {
                    driver.reportResult(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + e.getClass() + " "
                            + e.getMessage(), null);
                }
                return;
            }
            default: {
                AppLogger.warn("PaymentDriverBeyond.handleVoidTransactionResult:" + resultCode + ":::" + intent.getExtras());
                try {
                    if (resultCode == -1) {
                        // The parsed object is kept so it can be read again on the failure path
                        // below.
                        JSONObject object = AppUtils.parseJson(intent.getStringExtra("result"), true);
                        if (object.optString("isSuccessful", "false").equals("true")) {
                            driver.reportResult(1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success), driver.buildResultData(intent));
                        } else {
                            // The actionCode is read with "empty" as its default before the
                            // failure is handed to the driver, which reads the same intent itself.
                            AppUtils.optString(object, "actionCode", "empty");
                            driver.handleFailedTransaction(intent);
                        }
                    } else {
                        driver.handleFailedTransaction(intent);
                    }
                } catch (Exception e) {
                    driver.reportResult(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + e.getClass() + " "
                            + e.getMessage(), null);
                }
                return;
            }
        }

    }
}
