/*
 * Runs the follow-up work for a dismissed dialog, where kind chooses both the action and the type
 * that target must have. The cases cover the HDMI display driver, external order editing, device
 * driver and spinner selection, command lists, receipt commands, sync wait dialogs, the main
 * screen, tip screens, product details and accounting rules. Any other kind restarts the
 * application from settings. A target of the wrong type for its kind fails with
 * ClassCastException.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.accounting.rules.AccountingRuleListAdapter;
import app.accounting.rules.AccountingRulesFragment;
import app.cashbox.dialog.ConfigurableDialog;
import app.cashbox.dialog.ReceiptCommand;
import app.database.DBManager;
import app.externalorder2.ExternalOrderEditDialog;
import app.layout.settings.CommandListAdapter;
import app.model.tse.SimpleAlertDialog;
import app.pos.proxy.LegacyClipData;
import app.products.view.ProductDetailFragment;
import app.receipt.ReceiptConfirmation;
import app.sync.ServiceSyncManager;
import app.timerecord.ViewClickHandler;
import app.pelsavio.CallbackDispatcher;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.cashbox.view.general.ReceiptDisplay;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.main.ApplicationStartActivity;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.main.TipActivity;
import com.brideto.cashbox.view.main.TipFlexibleActivity;
import com.brideto.cashbox.view.settings.SettingsActivity;
import com.brideto.devicedriverlib.drivers.DeviceDriverBase;
import com.brideto.devicedriverlib.drivers.ResultCode;
import com.pepperm.cashbox.demo.R;

/**
 * A simple dismiss listener class with some reuse ability.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final int kind;
    public final Object target;

    public DialogDismissListener(int actionKind, final Object passiveObj) {
        kind = actionKind;
        target = passiveObj;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0:
                CustomerDisplayDriverHdmi.onDialogDismissed((CustomerDisplayDriverHdmi) target, dialog);
                return;
            case 1:
                ExternalOrderEditDialog eoed = (ExternalOrderEditDialog) target;
                // The confirmation's cancel runs only when the wait dialog ended with result 4 and
                // a cancel is still pending. Clearing the flag keeps the cancel from running
                // twice, and the wait dialog reference is dropped in every case.
                if (eoed.waitDialog.result == 4 && eoed.cancelActionPending) {
                    ((ReceiptConfirmation)eoed.formState.c).onCancel();
                    eoed.cancelActionPending = false;
                }
                eoed.waitDialog = null;
                return;
            case 2:
                DeviceDriverSelection selection = (DeviceDriverSelection) target;
                ResultCode result;
                // Here the dismissed dialog itself is the driver. Only an OK result copies its
                // address into the selection and refreshes it; other results leave the selection
                // unchanged.
                if (dialog instanceof DeviceDriverBase) {
                    DeviceDriverBase driver = (DeviceDriverBase) dialog;
                    result = driver.getResult();
                    if (result == ResultCode.OK) {
                        selection.address = driver.getAddress();
                        selection.addressSelected = true;
                        selection.updateSelection();
                    }
                }
                return;
            case 3:
                SpinnerWithLabel spinner = (SpinnerWithLabel) target;
                // Result 2 applies the selected index. The spinner's child is replaced by the
                // adapter's view for that row, or removed when there is no adapter or the index is
                // negative.
                if (spinner.selectionDialog.resultCode == 2) {
                    int pos = spinner.selectionDialog.selectedIndex;
                    boolean finalStateChanged = false;
                    View view = spinner.adapter != null && pos >= 0 ? spinner.adapter.getUnpaddedView(pos, spinner) : null;
                    spinner.removeAllViews();
                    if (view != null)
                        spinner.addView(view);
                    // The listener is notified only for a non-negative index while notifyOnSelect
                    // is set, and refreshNeeded records whether that happened.
                    if (pos >= 0 && spinner.notifyOnSelect)
                        finalStateChanged = true;
                    spinner.refreshNeeded = finalStateChanged;
                    if (finalStateChanged && spinner.onItemSelectedListener != null)
                        spinner.onItemSelectedListener.onItemSelected(spinner, view, pos, spinner.adapter.getItemId(pos));  // after appending the selected view!
                    // notifyOnSelect is set back to true, so a suppressed notification covers only
                    // one selection.
                    spinner.notifyOnSelect = true;
                } else if (spinner.selectionDialog.resultCode == 1 && (spinner.selectionDialog.getSelectedItem() != null || !spinner.selectionDialog.getSelectedItems().isEmpty())) {
                    // Result 1 with at least one selected item only marks the spinner for refresh.
                    spinner.refreshNeeded = true;
                }
                return;
            case 4:
                CommandListAdapter commandListAdapter = (CommandListAdapter) target;
                commandListAdapter.notifyDataSetChanged();
                commandListAdapter.notifySelectionChanged();
                return;
            case 5:
                ((ReceiptCommand)target).onDialogDismissed();
                return;
            case 6:
                ConfigurableDialog dialog1 = (ConfigurableDialog) target;
                // On result 4, the sync-finished callback stored in secondary is unregistered and
                // a 900 ms toast reports the cancel.
                boolean canceledBySelf = ((SimpleAlertDialog)dialog1.item).result == 4;
                if (canceledBySelf) {
                    ServiceSyncManager.removeOnSyncFinishedListener(dialog1.getOwnerActivity2(), (CallbackDispatcher) dialog1.secondary);
                    AppUtils.showToastWithDuration(dialog1.getContext(), R.string.lbl_canceled, 900);
                }
                return;
            case 7:
                LegacyClipData clipData = (LegacyClipData) target;
                MainActivity mainActivity = (MainActivity) clipData.activity;
                // The main activity's screen status listener is registered again for sync
                // completion before the receipt display is refreshed.
                ServiceSyncManager.setOnSyncFinishedListener(mainActivity, mainActivity.screenStatusListener);
                ((ReceiptDisplay) clipData.receiptDisplay).refresh();
                return;
            case 8:
                TipActivity tipActivity = (TipActivity) target;
                tipActivity.finish();
                return;
            case 9:
                TipFlexibleActivity tipFlexibleActivity = (TipFlexibleActivity) target;
                tipFlexibleActivity.finish();
                return;
            case 10:
                ((ProductDetailFragment) target).updateFieldVisibility();
                return;
            case 11:
                AccountingRulesFragment accountingRulesFragment = (AccountingRulesFragment) target;
                // getClass() throws NullPointerException for a null target before the caches are
                // touched.
                accountingRulesFragment.getClass();
                // Caches are cleared first, so updateViews does not run on cached entries.
                DBManager.cleanupCaches();
                accountingRulesFragment.updateViews();
                return;
            case 12:
                // The target is a click handler wrapping the rule list adapter. Clearing
                // selectedRule and notifying the adapter redraws the list with no selection.
                AccountingRuleListAdapter ruleListAdapter = (AccountingRuleListAdapter) ((ViewClickHandler) target).target;
                ruleListAdapter.selectedRule = null;
                ruleListAdapter.notifyDataSetChanged();
                return;
            default:
                SettingsActivity setActivity = (SettingsActivity) target;
                setActivity.getClass();
                Intent intent = new Intent(setActivity, ApplicationStartActivity.class);
                // NEW_TASK together with CLEAR_TASK starts ApplicationStartActivity in a fresh
                // task and finishes the activities of the old task, including settings.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                setActivity.startActivity(intent);
        }
    }

}
