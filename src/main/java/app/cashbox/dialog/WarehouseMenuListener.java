/*
 * Reacts to the booking menu closing by mapping the picked label back to a receipt type and
 * building a matching title, then either completes the booking at once or opens a warehouse
 * picker. A user without the warehouse-select permission gets the configured default warehouse as
 * the source, and for that user a move is refused with a toast. Otherwise a selection dialog lists
 * all warehouses with inactive ones struck through and the default prefilled in the search field.
 * Its dismissal goes to WarehouseSelectListener in source mode.
 */
package app.cashbox.dialog;

import android.content.DialogInterface;

import com.pepperm.cashbox.demo.R;

import app.async.ItemStatus;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.notification.EntitySelectionAdapter;
import app.notification.PopupMenuDialog;
import app.notification.SelectionDialog;
import app.receipt.Balance;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;

import java.util.ArrayList;

public final class WarehouseMenuListener implements DialogInterface.OnDismissListener {
    public final WarehouseBookingCommand command;
    public final PopupMenuDialog dialog;
    /**
     * These are the same strings execute put into the menu, so comparing with equals identifies
     * the choice.
     */
    public final String inLabel;
    public final String outLabel;
    public final String moveLabel;
    public final String inventoryLabel;

    public WarehouseMenuListener(WarehouseBookingCommand command, PopupMenuDialog dialog,
                                 String inLabel, String outLabel, String moveLabel,
                                 String inventoryLabel) {
        this.command = command;
        this.dialog = dialog;
        this.inLabel = inLabel;
        this.outLabel = outLabel;
        this.moveLabel = moveLabel;
        this.inventoryLabel = inventoryLabel;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        String selectionCaption = null;
        // A negative selectedIndex means the menu closed without a pick, which leaves
        // selectionCaption null and ends the command.
        if (dialog.selectedIndex >= 0) {
            selectionCaption = dialog.labels.get(dialog.selectedIndex);
        }

        String title;
        if (selectionCaption == null) {
            command.finishExecution();
        } else {
            // receipt type of the chosen booking: 10 in, 11 out, 12 move, 13 inventory
            if (selectionCaption.equals(inLabel)) {
                command.warehouseType = 10;
                title = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouse) + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouseIn);
            } else if (selectionCaption.equals(outLabel)) {
                command.warehouseType = 11;
                title = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouse) + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouseOut);
            } else if (selectionCaption.equals(moveLabel)) {
                command.warehouseType = 12;
                title = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouse) + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouseOut);
            } else if (selectionCaption.equals(inventoryLabel)) {
                command.warehouseType = 13;
                title = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouse) + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouseInventoryBooking);
            } else {
                // Reached for a label that matches none of the four; it is logged and the command
                // ends without a receipt.
                AppLogger.errorTagged("Speedy","Command_ReceiptWarehouse.selectReceiptType: unknown menu item '" + selectionCaption + "' selected.");
                command.finishExecution();
                return;
            }

            SelectionDialog sourceSelectDialog = new SelectionDialog(command.context);
            // The warehouses come from listCoupons(false) and are copied into a new list that the
            // adapter receives.
            ArrayList<Balance> warehouses = new ArrayList<>(Balance.listCoupons(false));
            // One flag per warehouse, by list position, so the adapter can strike through inactive
            // entries.
            Boolean[] strikeFlags = new Boolean[warehouses.size()];

            for (int i = 0; i < warehouses.size(); ++i) {
                strikeFlags[i] = warehouses.get(i).status == ItemStatus.INACTIVE;
            }

            final EntitySelectionAdapter adapter = new EntitySelectionAdapter(command.context, warehouses);
            adapter.strikeFlags = strikeFlags;
            sourceSelectDialog.setListAdapter(adapter);

            // The default warehouse may be missing: the prefill below checks for null and id -1,
            // while the no-permission path assigns it as it is.
            Balance defaultWarehouse = Balance.findById(SettingKey.WAREHOUSE_DEFAULT_ID.getLong());
            if (!User.currentUser().hasPermission(PermissionKey.WAREHOUSE_SELECT, PermissionAction.ALLOWED)) {
                command.sourceWarehouse = defaultWarehouse;

                // A move needs a second, target warehouse that this user may not choose, so only
                // in, out and inventory complete here.
                if (command.warehouseType == 12) {
                    AppUtils.showToastShort(command.context, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_noPermissionFor).replace("$1", DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouseMove)));
                    command.finishExecution();
                } else {
                    command.completeSelection();
                }
            } else {
                if (defaultWarehouse != null && defaultWarehouse.id != -1L) {
                    sourceSelectDialog.hasTextChanged = false;
                    sourceSelectDialog.searchEditText.setText(defaultWarehouse.text);
                }

                sourceSelectDialog.setCloseVisible(true);
                sourceSelectDialog.setTitle(title);

                sourceSelectDialog.show();
                // The listener is attached after show; mode 0 marks this dialog as the source
                // pick.
                sourceSelectDialog.setOnDismissListener(new WarehouseSelectListener(command, sourceSelectDialog,0));
            }
        }
    }
}
