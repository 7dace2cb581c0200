/*
 * Listener bound to one ProductGroupsActivity that writes the form back into the group whenever
 * the item list changes or a spinner item is chosen. A list change then refreshes both details and
 * list; a spinner choice refreshes only the details. Neither path checks userInteracted.
 */
package productgroups;

import android.view.View;

import app.notification.ListCallback;
import app.notification.OnSpinnerItemListener;

import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.productgroups.ProductGroupsActivity;

import java.util.List;

public final class ProductGroupChangeListener implements OnSpinnerItemListener, ListCallback {
    public final ProductGroupsActivity activity;

    public ProductGroupChangeListener(ProductGroupsActivity activity) {
        this.activity = activity;
    }

    @Override // app.notification.ListCallback
    public void onItemsChanged(List list) {
        int i = ProductGroupsActivity.DEFAULT_INT;
        ProductGroupsActivity productGroupsActivity = this.activity;
        // Saving comes before both refreshes so that they show the edited values.
        productGroupsActivity.saveFormToGroup();
        productGroupsActivity.refreshDetails();
        productGroupsActivity.refreshListView();
    }

    @Override // app.notification.OnSpinnerItemListener
    public void onItemSelected(SpinnerWithLabel spinner, View view, int position, long id) {
        int i = ProductGroupsActivity.DEFAULT_INT;
        ProductGroupsActivity productGroupsActivity = this.activity;
        productGroupsActivity.saveFormToGroup();
        productGroupsActivity.refreshDetails();
    }
}
