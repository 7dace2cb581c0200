/*
 * Routes item taps from many lists and grids to one of twenty handlers, chosen by the kind fixed
 * at construction, with target cast to the screen or dialog that kind expects. Cases 0 to 18
 * mostly read the tapped row from the adapter, write a selection field on the target, then
 * refresh, dismiss, finish or start another activity. Cases 3 to 5 only forward all click
 * arguments to static helpers of device address dialogs. Every kind outside 0 to 18 falls to the
 * default case, which opens a permission-dependent action popup for a time record row. A kind
 * paired with the wrong target fails with a ClassCastException at the first cast, on the click
 * rather than at construction.
 */
package app.ui.handlers;

import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.TimeRecordTask;
import app.group.User;
import app.group.UserGroup;
import app.cashbox.dialog.Command2;
import app.cashbox.ui.TipListAdapter;
import app.dialogs2.ExImportAdapter;
import app.exchange.AbstractHolder;
import app.helper.DbUtility;
import app.imagepicker.ImageSelectionDialog;
import app.imagepicker.ImageSelectionGridAdapter;
import app.layout.settings.CommandListAdapter;
import app.layout.settings.CommandSelectionDialog;
import app.model.tse.UIUtility;
import app.notification.ActionButtonAdapter;
import app.notification.DirectorySelectionDialog;
import app.notification.PopupMenuDialog;
import app.notification.SelectionDialog;
import app.report.timerecords.ItemAmount2;
import app.report.timerecords.ReportRow;
import app.report.timerecords.ReportTotals;
import app.selection.DiscountSelectionAdapter;
import app.services.account.ActionTask;
import app.ui.helpers.AppUtils;
import app.ui.tare.TimeRecordDialogClickListener;
import app.ui.tare.TimeRecordExportClickListener;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.b0_2;

import com.brideto.cashbox.model.devices.printer.AddressSelectionDialog_PrinterSiiAbstract;
import com.brideto.cashbox.view.closingruns.DaldaFenDisplayActivity;
import com.brideto.cashbox.view.closingruns.DaldaFenOverviewActivity;
import com.brideto.cashbox.view.discounts.DiscountSelectionActivity;
import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.brideto.cashbox.view.general.attachment.AttachmentsDialog;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.cashbox.view.main.TipActivity;
import com.brideto.cashbox.view.products.ProductsActivity;
import com.brideto.cashbox.view.statistics.credits.CreditOverviewActivity;
import com.brideto.cashbox.view.statistics.timeRecords.TimeRecordStatisticsActivity;
import com.brideto.cashbox.view.statistics.warehouses.WarehouseInventoryActivity;
import com.brideto.cashbox.view.timeRecording.TasksActivity;
import com.brideto.cashbox.view.usergroups.UserGroupsActivity;
import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_AbstractDeviceList;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer_AddressFinderDialog;
import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public final class ItemClickHandler implements AdapterView.OnItemClickListener {
    /**
     * Selects the switch branch: values 0 to 18 pick a named case, and any other value, negative
     * ones included, takes the time record popup branch.
     */
    public final int kind;
    public final Object target;

    public ItemClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                WarehouseInventoryActivity warehouseInventoryActivity = (WarehouseInventoryActivity) target;
                // The warehouse loader stores the warehouse balance id in timeStamp and the
                // product id in durationMillis, so the receipt selection screen gets that
                // warehouse as balanceID and that product as productID.
                ReportTotals reportTotals = (ReportTotals) warehouseInventoryActivity.dataListView.getAdapter().getItem(position);
                Intent intent = new Intent(warehouseInventoryActivity, ReceiptsSelectionActivity.class);
                intent.putExtra("balanceID", reportTotals.timeStamp);
                intent.putExtra("productID", reportTotals.durationMillis);
                warehouseInventoryActivity.startActivity(intent);
                break;
            case 1:
                DiscountSelectionActivity discountSelectionActivity = (DiscountSelectionActivity) target;
                int defaultFlag = DiscountSelectionActivity.DEFAULT_FLAG;
                DiscountSelectionAdapter discountSelectionAdapter = (DiscountSelectionAdapter) parent.getAdapter();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("discountID", discountSelectionAdapter.getItemId(position));
                // -1 is the value of Activity.RESULT_OK; the caller receives the tapped discount's
                // adapter row id under discountID.
                discountSelectionActivity.setResult(-1, resultIntent);
                discountSelectionActivity.finish();
                break;
            case 2:
                TasksActivity tasksActivity = (TasksActivity) target;
                int defaultFlags = TasksActivity.DEFAULT_FLAGS;
                // Runs before currentTask is replaced, so it still acts on the task shown until
                // now; the list refresh and view update then show the newly found task.
                tasksActivity.saveInputs();
                long itemId = tasksActivity.taskListView.getAdapter().getItemId(position);
                tasksActivity.currentTask = TimeRecordTask.findById(itemId);
                tasksActivity.refreshList();
                tasksActivity.updateViews();
                break;
            case 3:
                AddressSelectionDialog_PrinterSiiAbstract.invokeHandleAddressItemClick((AddressSelectionDialog_PrinterSiiAbstract) target, parent, view, position, id);
                break;
            case 4:
                AddressSelectionDialog_AbstractDeviceList.onAddressItemSelected((AddressSelectionDialog_AbstractDeviceList) target, parent, view, position, id);
                break;
            case 5:
                PrinterDriverNetworkPrintServer_AddressFinderDialog.invokeItemClick((PrinterDriverNetworkPrintServer_AddressFinderDialog) target, parent, view, position, id);
                break;
            case 6:
                ExImportActivity exImportActivity = (ExImportActivity) target;
                int modeUnset = ExImportActivity.MODE_UNSET;
                // A tap anywhere on the row flips the row's check box, and the new state is copied
                // into the adapter's holder at the same position so data and view agree before
                // applySelection runs.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.eximportCheckBox);
                checkBox.setChecked(!checkBox.isChecked());
                ((AbstractHolder) ((ExImportAdapter) parent.getAdapter()).items.get(position)).active = checkBox.isChecked();
                exImportActivity.applySelection();
                break;
            case 7:
                UserGroupsActivity userGroupsActivity = (UserGroupsActivity) target;
                int noSelectionIndex = UserGroupsActivity.NO_SELECTION_INDEX;
                // As with tasks, saveInput runs while the previous group is still current, then
                // the tapped group replaces it and the list and details are redrawn.
                userGroupsActivity.saveInput();
                userGroupsActivity.currentUserGroup = (UserGroup) userGroupsActivity.userGroupListView.getAdapter().getItem(position);
                userGroupsActivity.reloadList();
                userGroupsActivity.updateDetails();
                break;
            case 8:
                DirectorySelectionDialog directorySelectionDialog = (DirectorySelectionDialog) target;
                ListView listView = directorySelectionDialog.listView;
                // Navigates into the tapped directory: the adapter item is a File that becomes the
                // current directory, the list scrolls back to its top, and refresh runs for the
                // new directory.
                directorySelectionDialog.currentDirectory = (File) listView.getAdapter().getItem(position);
                listView.smoothScrollToPosition(0);
                directorySelectionDialog.refresh();
                break;
            case 9:
                PopupMenuDialog popupMenuDialog = (PopupMenuDialog) target;
                // The index is stored before dismiss, so it is already set when the dismissal
                // completes.
                popupMenuDialog.selectedIndex = position;
                popupMenuDialog.dismiss();
                break;
            case 10:
                SelectionDialog selectionDialog = (SelectionDialog) target;
                HashSet selectedItems = selectionDialog.selectedItems;
                ListView selectionListView = selectionDialog.selectionListView;
                BaseAdapter baseAdapter = (BaseAdapter) selectionListView.getAdapter();
                if (selectionDialog.multiSelect) {
                    // AbsListView updates a row's checked state before it calls this listener, so
                    // isItemChecked already reports the state after this tap; the set mirrors it
                    // and the adapter redraws.
                    if (selectionListView.isItemChecked(position)) {
                        selectedItems.add(selectionListView.getItemAtPosition(position));
                    } else {
                        selectedItems.remove(selectionListView.getItemAtPosition(position));
                    }
                    baseAdapter.notifyDataSetChanged();
                    break;
                } else {
                    // Single-select mode: the tapped index replaces any gathered set, and
                    // resultCode is set to 2 before the dialog is dismissed.
                    selectionDialog.selectedIndex = position;
                    selectedItems.clear();
                    selectionDialog.resultCode = 2;
                    selectionDialog.dismiss();
                    break;
                }
            case 11:
                AttachmentsDialog attachmentsDialog = (AttachmentsDialog) target;
                attachmentsDialog.selectedIndex = position;
                attachmentsDialog.setPreviewVisible(true);
                attachmentsDialog.loadPreview();
                break;
            case 12:
                ImageSelectionDialog imageSelectionDialog = (ImageSelectionDialog) target;
                String path = (String) ((ImageSelectionGridAdapter) parent.getAdapter()).items.get(position);
                imageSelectionDialog.selectedPath = path;
                if (imageSelectionDialog.localFileConversion) {
                    imageSelectionDialog.selectedPath = imageSelectionDialog.toDocumentPath(path);
                }
                imageSelectionDialog.L(false, false);
                break;
            case 13:
                CommandSelectionDialog commandSelectionDialog = (CommandSelectionDialog) target;
                Command2 command2 = (Command2) commandSelectionDialog.adapter.allCommands.get(position);
                CommandListAdapter commandListAdapter = commandSelectionDialog.adapter;
                // Tapping the command that is already selected clears the selection, while any
                // other tap selects it; in both cases the adapter redraws to show the change.
                if (commandListAdapter.selectedItem == command2) {
                    commandListAdapter.selectedItem = null;
                    commandListAdapter.notifyDataSetChanged();
                    break;
                } else {
                    commandListAdapter.selectedItem = command2;
                    commandListAdapter.notifyDataSetChanged();
                    break;
                }
            case 14:
                ReceiptsSelectionActivity receiptsSelectionActivity = (ReceiptsSelectionActivity) target;
                int resultCanceled = ReceiptsSelectionActivity.RESULT_CANCELED;
                Intent receiptIntent = new Intent(receiptsSelectionActivity, MainActivity.class);
                // The tapped receipt's adapter row id goes out as receiptID, both as the OK result
                // for the caller and to a newly started MainActivity, and then this screen closes.
                receiptIntent.putExtra("receiptID", receiptsSelectionActivity.receiptsListView.getAdapter().getItemId(position));
                receiptsSelectionActivity.setResult(-1, receiptIntent);
                receiptsSelectionActivity.startActivity(receiptIntent);
                receiptsSelectionActivity.finish();
                break;
            case 15:
                TipActivity tipActivity = (TipActivity) target;
                double grossAmount = tipActivity.grossAmount;
                // The amount to pay is the gross amount plus the tip chosen in the grid, e.g.
                // 20.00 gross and a 2.50 tip show 22.50.
                tipActivity.showAmountToPay(((TipListAdapter) tipActivity.tipBtnGridView.getAdapter()).getSelectedTipAmount() + grossAmount);
                break;
            case 16:
                ProductsActivity productsActivity = (ProductsActivity) target;
                int defaultIndex = ProductsActivity.DEFAULT_INDEX;
                List list = productsActivity.getSupportFragmentManager().getFragments();
                // Keeps the vertical scroll offset of the first fragment's view, only when a
                // fragment and its view exist, before selectProduct changes the screen.
                if (list.size() > 0) {
                    View fragmentView = ((b0_2) list.get(0)).c0;
                    if (fragmentView != null) {
                        productsActivity.scrollPosition = fragmentView.getScrollY();
                    }
                }
                productsActivity.selectProduct(productsActivity.productListView.getAdapter().getItemId(position));
                break;
            case 17:
                DaldaFenOverviewActivity daldaFenOverviewActivity = (DaldaFenOverviewActivity) target;
                int defaultCode = DaldaFenOverviewActivity.DEFAULT_CODE;
                Intent displayIntent = new Intent(daldaFenOverviewActivity, DaldaFenDisplayActivity.class);
                // Uses the adapter row id passed in by the ListView, not the position, as the key
                // for the display screen.
                displayIntent.putExtra("DaldaFenDisplayActivity.daldaFenId", id);
                daldaFenOverviewActivity.startActivity(displayIntent);
                break;
            case 18:
                CreditOverviewActivity creditOverviewActivity = (CreditOverviewActivity) target;
                ItemAmount2 itemAmount2 = (ItemAmount2) creditOverviewActivity.dataListView.getAdapter().getItem(position);
                Intent balanceIntent = new Intent(creditOverviewActivity, ReceiptsSelectionActivity.class);
                balanceIntent.putExtra("balanceID", itemAmount2.item.id);
                creditOverviewActivity.startActivity(balanceIntent);
                break;
            default:
                TimeRecordStatisticsActivity timeRecordStatisticsActivity = (TimeRecordStatisticsActivity) target;
                int initialState = TimeRecordStatisticsActivity.INITIAL_STATE;
                // The popup is anchored at the horizontal middle of the tapped row and at its top
                // edge in window coordinates; a negative left edge is clamped to 0 first, e.g.
                // left -10, width 400, top 300 give x 200, y 300.
                int[] location = new int[2];
                view.getLocationInWindow(location);
                int x = Math.max(location[0], 0) + (view.getWidth() / 2);
                int y = location[1];
                ReportRow reportRow = (ReportRow) timeRecordStatisticsActivity.selectedReport.rows.get(position);
                ActionTask actionTask = new ActionTask(8, timeRecordStatisticsActivity);
                User currentUser = User.currentUser();
                User user = reportRow.user;
                long userId = user.userId;
                long rowUserId = reportRow.userId;
                // If either the current user's id or the row user's id is -1, no popup is built
                // and the else branch shows the no-permission toast.
                if (currentUser.userId != -1 && userId != -1) {
                    SelectionDialog popupDialog = new SelectionDialog(timeRecordStatisticsActivity);
                    ActionButtonAdapter actionButtonAdapter = new ActionButtonAdapter(timeRecordStatisticsActivity, popupDialog);
                    // Rights are checked against OWN_RECORDS when the row's user is the current
                    // user, and against OTHER_RECORDS otherwise.
                    PermissionKey permissionKey = currentUser.userId == userId ? PermissionKey.OWN_RECORDS : PermissionKey.OTHER_RECORDS;
                    // CREATE allows inserting: above only when the row's own userId is not -1,
                    // below in every case.
                    if (currentUser.hasPermission(permissionKey, PermissionAction.CREATE)) {
                        if (rowUserId != -1) {
                            actionButtonAdapter.addEntry(DbUtility.resolveResourceString(timeRecordStatisticsActivity.getResources(), R.string.lbl_insertAbove), R.drawable.up, new TimeRecordExportClickListener(0, user, timeRecordStatisticsActivity, reportRow, actionTask));
                        }
                        actionButtonAdapter.addEntry(DbUtility.resolveResourceString(timeRecordStatisticsActivity.getResources(), R.string.lbl_insertBelow), R.drawable.down, new TimeRecordExportClickListener(1, user, timeRecordStatisticsActivity, reportRow, actionTask));
                    }
                    // CHANGE allows editing the start time when the row's userId is not -1, and
                    // the end time when the row has a recordId other than -1.
                    if (currentUser.hasPermission(permissionKey, PermissionAction.CHANGE)) {
                        if (rowUserId != -1) {
                            actionButtonAdapter.addEntry(DbUtility.resolveResourceString(timeRecordStatisticsActivity.getResources(), R.string.lbl_editStartTime), R.drawable.edit, new TimeRecordDialogClickListener(0, reportRow, timeRecordStatisticsActivity, actionTask));
                        }
                        if (reportRow.recordId != -1) {
                            actionButtonAdapter.addEntry(DbUtility.resolveResourceString(timeRecordStatisticsActivity.getResources(), R.string.lbl_editEndTime), R.drawable.edit, new TimeRecordDialogClickListener(1, reportRow, timeRecordStatisticsActivity, actionTask));
                        }
                    }
                    // When no entry was allowed, nothing is shown and the tap has no visible
                    // effect.
                    if (actionButtonAdapter.entries.size() != 0) {
                        popupDialog.setListAdapter(actionButtonAdapter);
                        // The popup gets a minimum height of 20 dp converted to pixels, no close
                        // button and no content background, and is placed at the point computed
                        // above.
                        int dpToPxWithContext = UIUtility.dpToPxWithContext(popupDialog.getContext(), 20);
                        popupDialog.outerContainer.setMinimumHeight(dpToPxWithContext);
                        popupDialog.applyDialogWidth();
                        popupDialog.setContentClickable(true);
                        popupDialog.clearContentBackground();
                        popupDialog.setCloseVisible(false);
                        popupDialog.positionAtPoint(x, y);
                        popupDialog.show();
                        break;
                    }
                } else {
                    // The message template has its $1 placeholder filled with the time recording
                    // label before the toast is shown.
                    AppUtils.showToastNoIcon(timeRecordStatisticsActivity, DbUtility.resolveResourceString(timeRecordStatisticsActivity.getResources(), R.string.lbl_noPermissionFor).replace("$1", DbUtility.resolveResourceString(timeRecordStatisticsActivity.getResources(), R.string.lbl_timeRecording)), 900);
                    break;
                }
                break;
        }
    }
}
