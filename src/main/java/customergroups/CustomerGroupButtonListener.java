/*
 * Handles a selection button on the customer-groups screen by showing an indeterminate wait dialog
 * and then starting a service-account connection. It also listens for sync events, and event 6
 * reloads the activity's group list.
 */
package customergroups;

import com.brideto.cashbox.view.customergroups.CustomerGroupsActivity;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.pepperm.cashbox.demo.R;

import app.cashbox.data.Cashbox;
import app.dialogs.ResultConsumer;
import app.model.tse.SimpleAlertDialog;
import app.notification.SelectionCallback;
import app.sync.SyncListener;

public final class CustomerGroupButtonListener implements SelectionCallback, SyncListener {

    public final CustomerGroupsActivity activity;

    public CustomerGroupButtonListener(CustomerGroupsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onButtonSelected(SelectionButtonWithLabel label) {
        CustomerGroupsActivity currentActivity = this.activity;
        SimpleAlertDialog dialog = new SimpleAlertDialog(currentActivity);
        dialog.setIndeterminateVisible(true);
        dialog.setMessageResource(R.string.lbl_waitForResponse);
        dialog.show();
        // The result consumer gets this listener, the open dialog, the button and the value 6.
        // That value matches the sync event onSyncEvent reacts to.
        Cashbox.connectWithServiceAccount(currentActivity, new ResultConsumer(this, dialog, label, 6));
    }

    @Override
    public void onSyncEvent(int syncEvent) {
        if (syncEvent == 6) {
            this.activity.refreshList();
        }

    }
}
