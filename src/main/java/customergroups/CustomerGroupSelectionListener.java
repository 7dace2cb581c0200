/*
 * Keeps the customer-group details in step with the spinner and list. Either event saves the
 * edited fields before rebuilding the details view. A change to the list's items also reloads the
 * group list.
 */
package customergroups;

import android.view.View;

import app.notification.ListCallback;
import app.notification.OnSpinnerItemListener;

import com.brideto.cashbox.view.customergroups.CustomerGroupsActivity;
import com.brideto.cashbox.view.general.SpinnerWithLabel;

import java.util.List;

public final class CustomerGroupSelectionListener implements OnSpinnerItemListener, ListCallback {

    public final CustomerGroupsActivity activity;

    public CustomerGroupSelectionListener(CustomerGroupsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(SpinnerWithLabel label, View view, int position, long id) {
        CustomerGroupsActivity currentActivity = this.activity;
        // Saving comes first, so the details view is rebuilt from the stored values.
        currentActivity.saveEditedFields();
        currentActivity.updateDetailsView();
    }

    @Override
    public void onItemsChanged(List items) {
        CustomerGroupsActivity currentActivity = this.activity;
        currentActivity.saveEditedFields();
        currentActivity.updateDetailsView();
        // Only list changes reload the list. A spinner pick leaves it as it is.
        currentActivity.refreshList();
    }
}
