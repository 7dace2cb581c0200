/*
 * Starts a warehouse booking: execute may print vouchers for the current receipt, then shows a
 * popup menu listing only the booking kinds the current user may perform and hands the menu's
 * dismissal to WarehouseMenuListener. That listener and WarehouseSelectListener fill in
 * warehouseType and the source and target warehouses, then call completeSelection, which creates
 * the new receipt and ends execution. When the user cancels, the listeners call finishExecution
 * instead.
 */
package app.cashbox.dialog;

import com.brideto.cashbox.model.devices.printer.PrintManager2;
import com.pepperm.cashbox.demo.R;

import app.async.ReceiptStatus;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.helper.DbUtility;
import app.notification.PopupMenuDialog;
import app.receipt.Balance;
import app.receipt.Receipt;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;

import java.util.ArrayList;

public final class WarehouseBookingCommand extends ActionCommand {
    /**
     * Set by the listeners before completeSelection and stored as the new receipt's linked
     * receipt.
     */
    public Balance sourceWarehouse;
    /**
     * Chosen only for a move booking and stored as the new receipt's replaced receipt.
     */
    public Balance targetWarehouse;
    /**
     * Receipt type picked in the menu (10 to 13); a negative value makes completeSelection skip
     * creating a receipt.
     */
    public int warehouseType;

    @Override
    public void execute() {
        beginExecution();

        if (SettingKey.ENABLE_VOUCHER_PRINT.isEnabled()) {
            PrintManager2.printVouchers("req_ui", getCurrentReceipt(), true);
            // A print error is only reported as a toast, and the booking menu still opens.
            if (PrintManager2.lastStatus.isError()) {
                AppUtils.showToastShort(context, PrintManager2.lastStatus.text);
            }
        }

        final PopupMenuDialog dialog = new PopupMenuDialog(context);

        final String inLabel = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouseIn);
        final String outLabel = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouseOut);
        final String moveLabel = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouseMove);
        final String inventoryLabel = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouseInventoryBooking);

        ArrayList<String> labels = new ArrayList<String>();

        if (User.currentUser().hasPermission(PermissionKey.WAREHOUSE_IN, PermissionAction.ALLOWED)) {
            labels.add(inLabel);
        }

        if (User.currentUser().hasPermission(PermissionKey.WAREHOUSE_OUT, PermissionAction.ALLOWED)) {
            labels.add(outLabel);
        }

        if (User.currentUser().hasPermission(PermissionKey.WAREHOUSE_MOVE, PermissionAction.ALLOWED)) {
            labels.add(moveLabel);
        }

        // The dialog's label list is replaced so that the selected index the listener reads lines
        // up with these filtered labels.
        dialog.labels.clear();
        dialog.labels.addAll(labels);
        dialog.setTitle(R.string.lbl_warehouseBooking);
        dialog.setOnDismissListener(new WarehouseMenuListener(this, dialog, inLabel, outLabel, moveLabel, inventoryLabel));
        dialog.show();
    }

    @Override
    public int isAvailable() {
        if (mode == 1) {
            return 1;
        }

        if (!LicenseManager.hasLicensedFeature(5)) {
            return 1;
        }

        // Unavailable when the user holds none of the three booking permissions, because the menu
        // would then be empty.
        if (!User.currentUser().hasPermission(PermissionKey.WAREHOUSE_IN, PermissionAction.ALLOWED)
            && !User.currentUser().hasPermission(PermissionKey.WAREHOUSE_OUT, PermissionAction.ALLOWED)
            && !User.currentUser().hasPermission(PermissionKey.WAREHOUSE_MOVE, PermissionAction.ALLOWED)) {
            return 1;
        }

        Receipt receipt = getCurrentReceipt();
        // An existing open receipt of type 0 blocks the command for users without the inventory
        // permission; with receiptId -1, or any other status or type, the command is available.
        if (receipt.receiptId != -1L && receipt.status == ReceiptStatus.OPEN && receipt.receiptType == 0 && !User.currentUser().hasPermission(PermissionKey.WAREHOUSE_INVENTORY, PermissionAction.ALLOWED)) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean hasPermission() {
        return LicenseManager.hasLicensedFeature(5);
    }

    public void completeSelection() {
        // A current receipt, if there is one, gets its automatic payment applied before the new
        // booking receipt replaces it.
        if (getCurrentReceipt() != null) {
            getCurrentReceipt().applyAutoPayment();
        }

        if (warehouseType >= 0) {
            Receipt receipt = Receipt.create(warehouseType, "req_ui");
            if (sourceWarehouse != null) {
                receipt.linkedReceipt = sourceWarehouse;
            }
            if (targetWarehouse != null) {
                receipt.replacedReceipt = targetWarehouse;
            }

            setReceipt(receipt);
            finishExecution();
        }
    }
}
