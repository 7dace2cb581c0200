/*
 * Runs a TSE function check in the background and returns a Message2 describing the first failure
 * or success. The steps run in a fixed order: the general setup check, driver lookup, startup with
 * the stored PUK and PIN, reading device info, requiring a serial number, and a test transaction
 * that is started and then finished. Each step runs only if the ones before it passed. Any
 * exception is logged and becomes an internal-error message with the exception's class name and
 * message on separate lines.
 */
package app.pelvotec;

import com.brideto.devicedriverlib.tse.TSEDriver_Dummy;
import com.pepperm.cashbox.demo.R;

import com.brideto.cashbox.model.devices.tse.TSEDriverRegistry;
import app.async.BaseAsyncTask;
import app.export.dsfinvk.ReceiptSignatureGermany;
import app.files2.Message2;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse2.TseDriverApi;
import app.model.tse2.TseInfo;
import app.model.tse2.TseTransaction;
import app.settings3.SettingKey;

public final class TseFunctionCheckTask extends BaseAsyncTask
{
    @Override
    public final Object doInBackground()
    {
        Message2 result = null;
        try {
            result = performFunctionCheck();
        } catch (Exception e) {
            AppLogger.wtfException("BasicSettingsGermanyActivity.FunctionCheckBackgroundTask: failed.", e);
            Message2 errorMessage = Message2.newError();
            errorMessage.setText(DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_internalError));
            errorMessage.appendNewline();
            errorMessage.appendText(e.getClass().getName());
            errorMessage.appendNewline();
            errorMessage.appendText(e.getMessage());
            result = errorMessage;
        }

        return result;
    }

    public static Message2 performFunctionCheck() {
        // The setup check stops on warnings too, but later steps stop only on errors, so a startup
        // or info warning does not end the check.
        Message2 tseSetupResult = ReceiptSignatureGermany.checkTseSetup(false);
        if (tseSetupResult.isWarningOrError()) {
            return tseSetupResult;
        } else {
            TseDriverApi driver = TSEDriverRegistry.getDriver(SettingKey.SMARTCARD_DRIVER.getValue(), SettingKey.SMARTCARD_ADDRESS.getValue());
            // The dummy driver means no real TSE is configured. Its error is tagged "(1)".
            if (driver instanceof TSEDriver_Dummy) {
                tseSetupResult = Message2.newError();
                tseSetupResult.setResource(R.string.lbl_connection_error);
                tseSetupResult.appendText(" (1) ");
                tseSetupResult.appendResource(R.string.txt_tseNoDriver);
                return tseSetupResult;
            } else {
                // The cashbox id in decimal form is the client id for startup and for both
                // transaction calls.
                String clientId = Long.toString(SettingKey.CASHBOX_ID.getLongValue());
                tseSetupResult = driver.startup(clientId, SettingKey.SMARTCARD_PUK.getValue(), SettingKey.SMARTCARD_PIN.getValue());
                if (tseSetupResult.isError()) {
                    return tseSetupResult;
                } else {
                    TseInfo tseInfo = driver.getInfo();
                    if (tseInfo.message.isError()) {
                        return tseInfo.message;
                    } else {
                        // A null serial number counts as empty and is reported as a remount error.
                        String sdcardId = tseInfo.serialNumber != null ? tseInfo.serialNumber : "";
                        if (sdcardId.isEmpty()) {
                            tseSetupResult = Message2.newError();
                            tseSetupResult.setResource(R.string.txt_tseSdcardRemountError);
                            return tseSetupResult;
                        } else {
                            // a test transaction with an empty receipt checks that signing works
                            TseTransaction transaction = driver.transactionStart(clientId);
                            // Finishing needs both a non-error start and a transaction id. If
                            // either is missing, the start message is returned.
                            if (!transaction.message.isError() && transaction.transactionId != null) {
                                // The finish call uses a fixed process type and a payload with all
                                // amounts at 0.00, so the check signs no real sale.
                                tseSetupResult = driver.transactionFinish(clientId, transaction.transactionId, transaction.transactionNumber, "Kassenbeleg-V1", "Beleg^0.00_0.00_0.00_0.00_0.00^0.00:Bar").message;
                                if (tseSetupResult.isError()) {
                                    // Failures of the two transaction steps are also written to
                                    // the error log, unlike those of the earlier steps.
                                    AppLogger.error("BasicSettingsGermanyActivity.FunctionCheckBackgroundTask.performFunctionCheck: transactionFinish failed with: " + tseSetupResult.text);
                                    return tseSetupResult;
                                } else {
                                    // Message2.frozenInstance is returned as the success value.
                                    return Message2.frozenInstance;
                                }
                            } else {
                                AppLogger.error("BasicSettingsGermanyActivity.FunctionCheckBackgroundTask.performFunctionCheck: TSE function check transactionStart failed with: " + transaction.message.text);
                                return transaction.message;
                            }
                        }
                    }
                }
            }
        }
    }
}
