/*
 * Applies the choice from a popup menu to the receipts list when the menu closes. selectionIndexes
 * maps menu positions to filter or sort values. Mode 0 sets the date-time filter, and any other
 * mode sets the sort field. A negative selectedIndex leaves everything unchanged and skips the
 * reload.
 */
package app.cashbox.ui;

import android.content.DialogInterface;

import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;

import app.notification.PopupMenuDialog;

public final class ReceiptsSelectionDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final ReceiptsSelectionActivity activity;
    public final PopupMenuDialog selection;
    /**
     * Matches the menu entries by position: entry i maps to selectionIndexes[i].
     */
    public final int[] selectionIndexes;

    public ReceiptsSelectionDismissListener(ReceiptsSelectionActivity activity, PopupMenuDialog selection, int[] selectionIndexes, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.selection = selection;
        this.selectionIndexes = selectionIndexes;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (mode) {
            case 0: {
                int selectedIndex = selection.selectedIndex;
                if (selectedIndex >= 0) {
                    activity.dateTimeFilter = selectionIndexes[selectedIndex];
                    activity.reloadReceipts(true);
                }
                break;
            }
            default: {
                int selectedIndex = selection.selectedIndex;
                if (selectedIndex >= 0) {
                    int selectedValue = selectionIndexes[selectedIndex];
                    // Picking the current sort field again flips the direction between 1 and 2.
                    // For example, with order 3 and direction 1, picking 3 gives direction 2,
                    // while picking 5 changes the field and keeps direction 1.
                    if (activity.receiptOrder == selectedValue) {
                        activity.receiptOrderDir = (activity.receiptOrderDir == 1)? 2 : 1;
                    } else {
                        activity.receiptOrder = selectedValue;
                    }
                    activity.reloadReceipts(true);
                }
                break;
            }
        }
    }
}
