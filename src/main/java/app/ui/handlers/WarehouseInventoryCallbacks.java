/*
 * Connects selection callbacks and sync events to a warehouse inventory screen: both paths reload
 * the inventory, and the sync path updates button visibility first.
 */
package app.ui.handlers;

import com.brideto.cashbox.view.statistics.warehouses.WarehouseInventoryActivity;

import app.notification.SelectionCallback2;
import app.sync.SyncListener;

public final class WarehouseInventoryCallbacks implements SyncListener, SelectionCallback2 {
    public final int mode;
    public final WarehouseInventoryActivity activity;

    public WarehouseInventoryCallbacks(WarehouseInventoryActivity warehouseInventoryActivity, int i) {
        this.mode = i;
        this.activity = warehouseInventoryActivity;
    }

    @Override
    public void refresh() {
        int mode = this.mode;
        WarehouseInventoryActivity activity = this.activity;
        // Every branch, the default included, performs the same reload with true.
        switch (mode) {
            case 1: {
                int defaultMode = WarehouseInventoryActivity.DEFAULT_MODE;
                activity.reloadInventory(true);
                break;
            }
            case 2: {
                int defaultMode = WarehouseInventoryActivity.DEFAULT_MODE;
                activity.reloadInventory(true);
                break;
            }
            default: {
                int defaultMode = WarehouseInventoryActivity.DEFAULT_MODE;
                activity.reloadInventory(true);
                break;
            }
        }
    }

    @Override
    public void onSyncEvent(int i) {
        // Only sync event 6 has an effect; button visibility is updated before the reload, which
        // passes false where refresh passes true.
        int defaultMode = WarehouseInventoryActivity.DEFAULT_MODE;
        if (i == 6) {
            WarehouseInventoryActivity warehouseInventoryActivity = this.activity;
            warehouseInventoryActivity.updateButtonVisibility();
            warehouseInventoryActivity.reloadInventory(false);
        }
    }
}
