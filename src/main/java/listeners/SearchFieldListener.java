package listeners;

import com.brideto.cashbox.view.statistics.warehouses.WarehouseInventoryActivity;

/**
 * Runs when the search text of a filter box changed: kind 5 loads the warehouse inventory again,
 * without a wait dialog.
 */
public final class SearchFieldListener implements Runnable {

    public final int kind;
    public final Object target;

    public SearchFieldListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 5) {
            ((WarehouseInventoryActivity) target).loadData(false);
        }
    }
}
