/*
 * Handles the closing of a warehouse picker in one of two modes: 0 for the source warehouse and
 * any other value for the target. A result code of 1 cancels the booking, an inactive pick only
 * shows a toast, and any other pick is stored on the command. In source mode a move booking (type
 * 12) opens a second picker in target mode; any other type, and any target pick, goes straight to
 * completeSelection.
 */
package app.cashbox.dialog;

import android.content.DialogInterface;

import com.pepperm.cashbox.demo.R;

import app.async.ItemStatus;
import app.helper.DbUtility;
import app.notification.EntitySelectionAdapter;
import app.notification.SelectionDialog;
import app.receipt.Balance;
import app.ui.helpers.AppUtils;

import java.util.ArrayList;

public final class WarehouseSelectListener implements DialogInterface.OnDismissListener {
    public final WarehouseBookingCommand command;
    public final SelectionDialog dialog;
    public final int mode;

    public WarehouseSelectListener(WarehouseBookingCommand command, SelectionDialog dialog, final int mode) {
        this.mode = mode;
        this.command = command;
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        switch (mode) {
            case 0 -> {
                if (this.dialog.resultCode == 1) {
                    command.finishExecution();
                } else if (((Balance) dialog.getSelectedItem()).status == ItemStatus.INACTIVE) {
                    AppUtils.showToast(DbUtility.requireContext(), R.string.txt_warehouse_inactive_unselectable);
                } else {
                    command.sourceWarehouse = (Balance) dialog.getSelectedItem();

                    if ((command.warehouseType == 12)) {
                        // The target picker's title uses the warehouse-in label, since the picked
                        // warehouse is where the move ends.
                        String title = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouse) + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_warehouseIn);

                        SelectionDialog targetSelectDialog = new SelectionDialog(command.context);
                        ArrayList<Balance> warehouses = new ArrayList<>(Balance.listCoupons(false));
                        // Inactive warehouses are struck through in the same way as in the source
                        // picker.
                        Boolean[] strikeFlags = new Boolean[warehouses.size()];

                        for (int i = 0; i < warehouses.size(); ++i) {
                            strikeFlags[i] = warehouses.get(i).status == ItemStatus.INACTIVE;
                        }

                        final EntitySelectionAdapter adapter = new EntitySelectionAdapter(command.context, warehouses);
                        adapter.strikeFlags = strikeFlags;
                        targetSelectDialog.setListAdapter(adapter);
                        targetSelectDialog.setCloseVisible(true);
                        targetSelectDialog.setTitle(title);

                        targetSelectDialog.show();
                        // Mode 1 routes this second dismissal to the default branch, which sets
                        // the target.
                        targetSelectDialog.setOnDismissListener(new WarehouseSelectListener(command, targetSelectDialog,1));
                    } else {
                        command.completeSelection();
                    }
                }
            }
            default -> {
                if (dialog.resultCode == 1) {
                    command.finishExecution();
                } else {
                    if (((Balance) dialog.getSelectedItem()).status == ItemStatus.INACTIVE) {
                        AppUtils.showToast(DbUtility.requireContext(), R.string.txt_warehouse_inactive_unselectable);
                    } else {
                        // The source was already stored by the first picker, so completeSelection
                        // now has both ends of the move.
                        command.targetWarehouse = (Balance) dialog.getSelectedItem();
                        command.completeSelection();
                    }
                }
            }
        }
    }
}
