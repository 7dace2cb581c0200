/*
 * Handles the buttons of the receipt list screen, with the action given at construction choosing
 * the branch. Status buttons set a status filter, refresh the button states and reload the list.
 * Other buttons open a multi-select dialog for the own-receipts and all-receipts filters, open
 * popup menus for the date filter and the sort order, or create a receipt for a customer. The rest
 * close the screen or raise the result limit. Each menu's labels and icons are built in the order
 * of its options array, and the same array goes to its dismiss listener.
 */
package app.cashbox.ui;

import android.content.Intent;
import android.view.View;

import app.cashbox.dialog.ReceiptCommand;
import app.pelsavio.DismissHandler;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.notification.PopupMenuDialog;
import app.notification.SelectableListAdapter;
import app.notification.SelectionDialog;
import app.receipt.Receipt;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;

import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

import enums.BarcodeTypes;

public final class ReceiptsSelectionClickListener implements View.OnClickListener {
    public final int action;
    public final ReceiptsSelectionActivity activity;

    public ReceiptsSelectionClickListener(ReceiptsSelectionActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int action = this.action;
        ReceiptsSelectionActivity activity = this.activity;
        switch (action) {
            case 0:
                // Actions 0, 1, 2, 9 and the default differ only in the status filter they set: 4,
                // 5, 1, 2 and 3. Each then updates the status buttons and reloads the list.
                activity.statusFilter = 4;
                activity.updateStatusButtons();
                activity.reloadReceipts(true);
                break;
            case 1:
                activity.statusFilter = 5;
                activity.updateStatusButtons();
                activity.reloadReceipts(true);
                break;
            case 2:
                activity.statusFilter = 1;
                activity.updateStatusButtons();
                activity.reloadReceipts(true);
                break;
            case 3:
                // Builds two label lists for the current user, one of entries offered and one of
                // entries preselected, using the settings' label resources.
                long curUserId = activity.currentSession.userId;
                SettingKey settingFilterSelf = SettingKey.SHOW_MY_RECEIPTS_ONLY;
                boolean filterSelfEnabled = settingFilterSelf.isEnabledFor(curUserId);
                int filterSelfResId = settingFilterSelf.labelResId;
                ArrayList<String> dialogSelectedItems = new ArrayList<>();
                ArrayList<String> dialogAvailableItems = new ArrayList<>();
                // With licensed feature 3 and security handling 2, the own-receipts entry is
                // offered only to users allowed to view receipts. Users without that permission
                // still get it in the preselected list, and permitted users get it there only when
                // their setting is on.
                if (LicenseManager.hasLicensedFeature(3) && SettingKey.SECURITY_HANDLING.getInt() == 2) {
                    boolean isViewReceiptsAllowed = activity.currentSession.hasPermission(PermissionKey.VIEW_RECEIPTS, PermissionAction.ALLOWED);
                    if (isViewReceiptsAllowed) {
                        dialogAvailableItems.add(activity.getString(filterSelfResId));
                    }
                    if (!isViewReceiptsAllowed || filterSelfEnabled) {
                        dialogSelectedItems.add(activity.getString(filterSelfResId));
                    }
                } else if (LicenseManager.hasLicensedFeature(4) && !SettingKey.SERVICE_ACCOUNT_NAME.getString().isEmpty()) {
                    dialogAvailableItems.add(activity.getString(filterSelfResId));
                    if (filterSelfEnabled) {
                        dialogSelectedItems.add(activity.getString(filterSelfResId));
                    }
                } else {
                    // When neither case applies, the own-receipts setting is turned off for this
                    // user and the entry is left out of the dialog.
                    settingFilterSelf.setEnabledFor(curUserId, false);
                }
                SettingKey settingFilterAll = SettingKey.SHOW_ALL_RECEIPTS;
                int filterAllResId = settingFilterAll.labelResId;
                // The all-receipts entry is always offered, after the own-receipts entry when that
                // one is present. It is preselected when its setting is on.
                dialogAvailableItems.add(activity.getString(filterAllResId));
                if (settingFilterAll.isEnabledFor(curUserId)) {
                    dialogSelectedItems.add(activity.getString(filterAllResId));
                }
                SelectionDialog dialog = new SelectionDialog(activity);
                // With multi-select and no automatic selection of a single entry, both entries can
                // be cleared. The dialog goes to a DismissHandler with code 14 for when it closes.
                dialog.autoSelectSingle = false;
                dialog.setMultiSelect(true);
                dialog.setCloseVisible(true);
                dialog.setSelectionButtonsVisible(false);
                dialog.setTitle(R.string.lbl_receiptFilter);
                dialog.setListAdapter(new SelectableListAdapter(dialogAvailableItems));
                dialog.setSelectedItems(dialogSelectedItems);
                dialog.setOnDismissListener(new DismissHandler(activity, dialog, 14));
                dialog.show();
                break;
            case 4:
                int resultCanceled = ReceiptsSelectionActivity.RESULT_CANCELED;
                // Missing extras yield -1 and null, so -1 means that no customer was passed.
                long customerID = activity.getIntent().getLongExtra("customerID", -1L);
                String customerNumber = activity.getIntent().getStringExtra("customerNumber");
                if (customerID != -1) {
                    // For a passed customer, a new receipt is created with the customer id and,
                    // when non-empty, the customer number. It is then opened in MainActivity.
                    // setResult(-1), which is Activity.RESULT_OK, returns the same intent to the
                    // caller before this screen finishes.
                    Receipt newReceipt = Receipt.create(0, "req_ui");
                    newReceipt.setCustomerId(customerID);
                    if (customerNumber != null && customerNumber.length() > 0) {
                        newReceipt.setCustomerNumber(customerNumber);
                    }
                    Intent cashbox = new Intent(activity, MainActivity.class);
                    cashbox.putExtra("receiptID", newReceipt.receiptId);
                    activity.setResult(-1, cashbox);
                    activity.startActivity(cashbox);
                    activity.finish();
                } else {
                    // Without a customer, receipt command 15 runs with receipt id -1 and reports
                    // back through CommandResultListener action 0.
                    ReceiptCommand command = new ReceiptCommand(15);
                    command.attach(activity, new CommandResultListener(0, activity));
                    command.setReceiptId(-1L);
                    command.execute();
                }
                break;
            case 5:
                ReceiptsSelectionActivity.handleCloseClick(activity, v);
                break;
            case 6:
                int resultCanceled2 = ReceiptsSelectionActivity.RESULT_CANCELED;
                // Each date filter option gets a label through its sort key: 0 receipt date, 1
                // created date, 2 requested date and 3 confirmed date. Any other key gets an empty
                // label.
                int[] options = BarcodeTypes.getOptions(4);
                ArrayList<String> labels = new ArrayList<>();
                for (int option : options) {
                    int sortKey = BarcodeTypes.getSortKey(option);
                    String label = sortKey != 0 ? sortKey != 1 ? sortKey != 2 ? sortKey != 3 ? "" : activity.getString(R.string.lbl_confirmedDateTime) : activity.getString(R.string.lbl_requestedDateTime) : activity.getString(R.string.lbl_fieldNameCreatedDateTime) : activity.getString(R.string.lbl_fieldNameReceiptDateTime);
                    labels.add(label);
                }
                ArrayList<Integer> icons = new ArrayList<>();
                // Icons line up with the labels by index. The currently active date filter gets a
                // check mark and the others get null.
                for (int option : options) {
                    if (activity.dateTimeFilter == option) {
                        icons.add(R.drawable.check);
                    } else {
                        icons.add(null);
                    }
                }
                PopupMenuDialog menu = new PopupMenuDialog(activity);
                menu.setTitle(R.string.lbl_dateFilter);
                menu.labels.clear();
                menu.labels.addAll(labels);
                menu.icons.clear();
                menu.icons.addAll(icons);
                // The dismiss listener receives the same options array in label order, together
                // with action 0.
                menu.setOnDismissListener(new ReceiptsSelectionDismissListener(activity, menu, options, 0));
                menu.show();
                break;
            case 7:
                // Each click raises the result limit by the configured step and reloads; for
                // example, a limit of 100 with a step of 50 becomes 150.
                int maxCount = activity.maxResults;
                activity.maxResults = SettingKey.MAX_RESULTS_STEP.getInt() + maxCount;
                activity.reloadReceipts(true);
                break;
            case 8:
                int resultCanceled3 = ReceiptsSelectionActivity.RESULT_CANCELED;
                // Sort options get their labels the same way, from the seven sort keys 0 to 6.
                int[] options2 = BarcodeTypes.getOptions(7);
                ArrayList<String> labels2 = new ArrayList<>();
                for (int option : options2) {
                    String label;
                    int sortKey = BarcodeTypes.getSortKey(option);
                    switch (sortKey) {
                        case 0:
                            label = activity.getString(R.string.lbl_receiptNumber);
                            break;
                        case 1:
                            label = activity.getString(R.string.lbl_receiptNumberExternal);
                            break;
                        case 2:
                            label = activity.getString(R.string.lbl_fieldNameReceiptDateTime);
                            break;
                        case 3:
                            label = activity.getString(R.string.lbl_fieldNameCreatedDateTime);
                            break;
                        case 4:
                            label = activity.getString(R.string.lbl_customer);
                            break;
                        case 5:
                            label = activity.getString(R.string.lbl_requestedDateTime);
                            break;
                        case 6:
                            label = activity.getString(R.string.lbl_confirmedDateTime);
                            break;
                        default:
                            label = "";
                            break;
                    }
                    labels2.add(label);
                }
                ArrayList<Integer> icons2 = new ArrayList<>();
                for (int option : options2) {
                    // Only the current sort option shows an arrow: up when receiptOrderDir is 1,
                    // down otherwise.
                    if (activity.receiptOrder == option) {
                        int resId;
                        if (activity.receiptOrderDir == 1) {
                            resId = R.drawable.up;
                        } else {
                            resId = R.drawable.down;
                        }
                        icons2.add(resId);
                    } else {
                        icons2.add(null);
                    }
                }
                PopupMenuDialog menu2 = new PopupMenuDialog(activity);
                menu2.setTitle(R.string.lbl_sortBy);
                menu2.labels.clear();
                menu2.labels.addAll(labels2);
                menu2.icons.clear();
                menu2.icons.addAll(icons2);
                // Action 1, together with this menu's options array, lets the same dismiss
                // listener class handle the sort menu.
                menu2.setOnDismissListener(new ReceiptsSelectionDismissListener(activity, menu2, options2, 1));
                menu2.show();
                break;
            case 9:
                activity.statusFilter = 2;
                activity.updateStatusButtons();
                activity.reloadReceipts(true);
                break;
            default:
                activity.statusFilter = 3;
                activity.updateStatusButtons();
                activity.reloadReceipts(true);
                break;
        }
    }
}
