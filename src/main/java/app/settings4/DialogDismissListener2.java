/*
 * Handles dismissal for many unrelated dialogs in one class: caseId picks the branch, and target
 * and value are cast to the types that branch expects. Each branch reads a result and acts only on
 * specific values, such as 3 for AlertDialog input and confirm dialogs, 1 for the PIN dialog and
 * the closing-run progress dialog, and 0 or 1 from a money count. Other results leave state
 * untouched. Branches update settings, receipts, license checks, TSE drivers, closing-run screens
 * and payment fields, then refresh the screen that owns the dialog.
 */
package app.settings4;

import android.content.DialogInterface;

import com.brideto.cashbox.view.basicsettings.CreditsActivity;
import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.brideto.cashbox.view.basicsettings.germany.BasicSettingsGermanyActivity;
import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;
import com.brideto.cashbox.view.closingruns.DaldaFenOverviewActivity;
import com.brideto.cashbox.model.devices.tse.TSEDriverRegistry;
import com.pepperm.cashbox.demo.R;

import app.notification.SelectionDialog;
import app.model.tse.AlertDialog;
import app.settings3.SettingKey;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.PlaceholderItem;
import app.cashbox.data.Cashbox;
import app.cashbox.data.ProtocolEntry;
import app.daldafen.DaldaFenCountCashFragment;
import app.daldafen.DaldaFenPaymentFragment;
import app.daldafen.CloseOpenReceiptsTask;
import app.moneycount.MoneyCountActivity;
import app.core.TypedHolder;
import app.async.ReceiptStatus;
import app.async.BaseAsyncTask;
import app.receipt.Receipt;
import app.database.DBManager;
import app.ui.helpers.AppUtils;
import app.files2.Utility;
import app.files2.Message2;
import app.pelsavio.DisplayTask;
import app.pelvotec.SendDataPerMailTask;
import app.pelvotec.TseCheckCallback;
import app.pelvotec.TseChangePinDialog;
import app.pelvotec.TseInfoDialog;

public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {
    /**
     * target is the screen or dialog that owns the listener; value is the dialog, setting, task or
     * activity that the chosen case reads.
     */
    public final Object target;
    public final Object value;
    public final int caseId;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.caseId) {
            case 0: {
                BasicSettingsGeneralFragment fragment = (BasicSettingsGeneralFragment) this.target;
                AlertDialog inputDialog = (AlertDialog) this.value;
                if (inputDialog.result == 3) {
                    // Input is trimmed before comparing, so old name Bar and input " Bar " count
                    // as unchanged and nothing is saved or renamed. oldName is read before
                    // setString, so renameCashbox receives the previous name.
                    String newName = inputDialog.getInputText().trim();
                    SettingKey cashboxNameSetting = SettingKey.CASHBOX_NAME;
                    String oldName = cashboxNameSetting.getString();
                    if (!oldName.equals(newName)) {
                        cashboxNameSetting.setString(newName, true);
                        Cashbox.renameCashbox(oldName, newName);
                        fragment.updateAboutTexts();
                    }
                }
                break;
            }
            case 1: {
                BasicSettingsMoneyFragment fragment = (BasicSettingsMoneyFragment) this.target;
                AlertDialog inputDialog = (AlertDialog) this.value;
                if (inputDialog.result == 3) {
                    String newCurrency = inputDialog.getInputText().trim();
                    SettingKey currencySetting = SettingKey.CURRENCY;
                    if (!currencySetting.getString().equals(newCurrency)) {
                        // The fragment's current field values are saved before the currency
                        // changes, then loadSettings reloads the fragment from settings.
                        fragment.saveSettings();
                        currencySetting.setString(newCurrency, true);
                        fragment.loadSettings();
                    }
                }
                break;
            }
            case 2: {
                ReceiptSettingsFragment fragment = (ReceiptSettingsFragment) this.target;
                AlertDialog confirmDialog = (AlertDialog) this.value;
                if (confirmDialog.result == 3) {
                    SettingKey receiptNumberSetting = SettingKey.RECEIPT_NUMBER_NEXT;
                    // oldNumber is captured before the reset so the protocol message can report
                    // it.
                    int oldNumber = receiptNumberSetting.getInt();
                    receiptNumberSetting.setInt(1);
                    // an open receipt without positions is dropped so it does not keep the old number
                    Receipt lastReceipt = Receipt.getLast();
                    // A receipt with id -1 is skipped, as is any receipt that has positions or is
                    // not OPEN.
                    if ((lastReceipt != null) && (lastReceipt.receiptId != -1L) && (lastReceipt.status == ReceiptStatus.OPEN) && (lastReceipt.posCount == 0)) {
                        lastReceipt.cancel();
                    }
                    DBManager.cleanupCaches();
                    fragment.saveSettings();
                    fragment.loadSettings();
                    // Example: old number 57 gives the reset text with $1 replaced by 57 and $2 by
                    // 1, then the manual label in parentheses. The same text goes to the protocol
                    // log and to a short toast.
                    String message = fragment.j(R.string.txt_receiptNumberResetSuccess).replace("$1", Integer.toString(oldNumber)).replace("$2", Integer.toString(1)) + " (" + fragment.j(R.string.lbl_manual) + ")";
                    ProtocolEntry.log(0L, "", message, EntityType.NONE);
                    AppUtils.showToastShort(fragment.H(), message);
                }
                break;
            }
            case 3: {
                CreditsActivity activity = (CreditsActivity) this.target;
                AlertDialog confirmDialog = (AlertDialog) this.value;
                if (confirmDialog.result == 3) {
                    AlertDialog progressDialog = new AlertDialog(activity);
                    progressDialog.setMessageResource(R.string.txt_documentCleanupRunning);
                    progressDialog.setTitleIcon(R.drawable.delete);
                    progressDialog.setTitle(R.string.lbl_documentCleanup);
                    progressDialog.setIndeterminateVisible(true);
                    // The progress dialog is shown before the cleanup thread starts; DisplayTask
                    // case 12 receives both the activity and that dialog.
                    progressDialog.show();
                    new Thread(new DisplayTask(activity, progressDialog, 12)).start();
                }
                break;
            }
            case 4: {
                LicenseActivity activity = (LicenseActivity) this.target;
                SelectionDialog selectionDialog = (SelectionDialog) this.value;
                Object selected = selectionDialog.getSelectedItem();
                // With no selected item, no license check is started.
                if (selected != null) {
                    PlaceholderItem item = (PlaceholderItem) selected;
                    activity.dialog.show();
                    // The status listener is registered before the online check starts, so a
                    // status reported by the check can reach deviceListRefresher.
                    LicenseManager.addStatusListener(activity.deviceListRefresher);
                    LicenseManager.checkLicenseOnline(activity.getLicenseKey(), 1, item.title, true, false);
                }
                break;
            }
            case 5: {
                BasicSettingsGermanyActivity activity = (BasicSettingsGermanyActivity) this.target;
                AlertDialog inputDialog = (AlertDialog) this.value;
                if (inputDialog.result == 3) {
                    activity.pendingTseDriver = new AlertDialog(activity);
                    activity.pendingTseDriver.setIndeterminateVisible(true);
                    activity.pendingTseDriver.setMessageResource(R.string.lbl_wait);
                    activity.pendingTseDriver.show();
                    BaseAsyncTask sendTask = new SendDataPerMailTask(activity, inputDialog.getInputText());
                    // The callback is attached before execute, so it is in place before the task
                    // runs.
                    sendTask.addCallback(new TseCheckCallback(activity, 1));
                    sendTask.execute();
                }
                break;
            }
            case 6: {
                TseChangePinDialog pinDialog = (TseChangePinDialog) this.target;
                SettingKey pinSetting = (SettingKey) this.value;
                if (pinDialog.result == 1) {
                    // The new PIN goes into whichever SettingKey was passed as value. The driver
                    // is then restarted with SMARTCARD_PIN read again, which is the new PIN when
                    // that was the key changed. Caches are cleared between saving and the startup
                    // that reads the settings.
                    pinSetting.setString(pinDialog.newPinField.getText().toString(), true);
                    DBManager.cleanupCaches();
                    TSEDriverRegistry.getDriver(SettingKey.SMARTCARD_DRIVER.getString(), SettingKey.SMARTCARD_ADDRESS.getString())
                            .startup(Long.toString(SettingKey.CASHBOX_ID.getLong()), SettingKey.SMARTCARD_PUK.getString(), SettingKey.SMARTCARD_PIN.getString());
                }
                break;
            }
            case 7: {
                TseInfoDialog infoDialog = (TseInfoDialog) this.target;
                AlertDialog confirmDialog = (AlertDialog) this.value;
                if (confirmDialog.result == 3) {
                    // The firmware update runs synchronously inside onDismiss. An info message
                    // gives a success toast of duration 900, any other message is shown itself,
                    // and the info is reloaded in both cases.
                    Message2 message = infoDialog.driver.updateFirmware(null);
                    if (message.isInfo()) {
                        AppUtils.showToastWithDuration(infoDialog.getContext(), R.string.txt_transmissionSuccess, 900);
                    } else {
                        AppUtils.showMessageToast(infoDialog.getContext(), message, 0);
                    }
                    infoDialog.loadInfo();
                }
                break;
            }
            case 8: {
                DaldaFenCountCashFragment fragment = (DaldaFenCountCashFragment) this.target;
                MoneyCountActivity moneyCountActivity = (MoneyCountActivity) this.value;
                // Result 0 stores the counted money and shows its sum rounded to two decimals;
                // result 1 clears both the count and the field; any other result changes nothing.
                int result = moneyCountActivity.result;
                TypedHolder moneyCount = moneyCountActivity.moneyCount;
                if (result == 0) {
                    fragment.daldaFen.setMoneyCount(moneyCount);
                    fragment.setField.setText(Utility.formatRounded(moneyCount.sumWeights(), 2, Utility.twoDecimalFormat));
                } else if (result == 1) {
                    fragment.daldaFen.setMoneyCount(null);
                    fragment.setField.setText("");
                }
                break;
            }
            case 9: {
                DaldaFenCreateActivity activity = (DaldaFenCreateActivity) this.target;
                BaseAsyncTask closeTask = (CloseOpenReceiptsTask) this.value;
                // Only result 1 cancels the close task and hides the progress dialog; any other
                // result leaves the task running.
                if (activity.progressDialog.result == 1) {
                    closeTask.cancel();
                    activity.hideProgressDialog();
                }
                break;
            }
            case 10: {
                DaldaFenOverviewActivity activity = (DaldaFenOverviewActivity) this.target;
                AlertDialog confirmDialog = (AlertDialog) this.value;
                if (confirmDialog.result == 3) {
                    activity.exportOverview();
                }
                break;
            }
            // Reached for any caseId outside 0 to 10. Result 1 shows zero formatted with two
            // decimals rather than an empty field, and clears resultListener, which otherwise
            // holds the count itself.
            default: {
                DaldaFenPaymentFragment fragment = (DaldaFenPaymentFragment) this.target;
                MoneyCountActivity moneyCountActivity = (MoneyCountActivity) this.value;
                int result = moneyCountActivity.result;
                TypedHolder moneyCount = moneyCountActivity.moneyCount;
                if (result == 0) {
                    fragment.paymentAmountField.setText(Utility.formatRounded(moneyCount.sumWeights(), 2, Utility.twoDecimalFormat));
                    fragment.resultListener = moneyCount;
                } else if (result == 1) {
                    fragment.paymentAmountField.setText(Utility.formatRounded(0.0D, 2, Utility.twoDecimalFormat));
                    fragment.resultListener = null;
                }
            }
        }
    }

    /**
     * caseId must match the types of target and value; otherwise the cast in onDismiss throws
     * ClassCastException when the dialog closes.
     */
    public DialogDismissListener2(Object target, Object value, int caseId) {
        this.caseId = caseId;
        this.target = target;
        this.value = value;
    }
}
