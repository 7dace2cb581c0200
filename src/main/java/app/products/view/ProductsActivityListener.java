/*
 * Routes spinner and sync events to the products screen. Any spinner selection clears the selected
 * product and redraws the list and the detail views, and sync status 6 reloads the list.
 */
package app.products.view;

import android.view.View;

import app.notification.OnSpinnerItemListener;
import app.sync.SyncListener;

import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.products.ProductsActivity;

public final class ProductsActivityListener
        implements OnSpinnerItemListener, SyncListener {

    public final ProductsActivity activity;

    public ProductsActivityListener(ProductsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(
            SpinnerWithLabel p_spinner,
            View p_selectedView,
            int p_position,
            long p_id) {

        // -1 = no product selected
        activity.selectProduct(-1L);
        activity.refreshList();
        activity.updateDetailViews();
    }

    @Override
    public void onSyncEvent(int p_syncStatus) {
        // Only this one status refreshes; every other sync status is ignored.
        if (p_syncStatus == 6) {
            activity.refreshList();
        }
    }
}
