/*
 * Listener bound to one ProductGroupsActivity that serves three callbacks. A selection button
 * shows an indeterminate wait dialog, then starts a service-account connection that receives the
 * dialog and button through a ResultConsumer. A spinner choice saves the form and refreshes sort
 * orders, list and details. Sync event 6 refreshes the list.
 */
package productgroups;

import android.view.View;

import app.dialogs.ResultConsumer;
import app.cashbox.data.Cashbox;
import app.model.tse.SimpleAlertDialog;
import app.network.CommonUtils;
import app.notification.OnSpinnerItemListener;
import app.notification.SelectionCallback;
import app.sync.SyncListener;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.productgroups.ProductGroupsActivity;
import com.pepperm.cashbox.demo.R;

public final class ProductGroupActionHandler implements OnSpinnerItemListener, SelectionCallback, SyncListener {
    public final ProductGroupsActivity activity;

    public ProductGroupActionHandler(ProductGroupsActivity activity) {
        this.activity = activity;
    }

    @Override // app.notification.SelectionCallback
    public void onButtonSelected(SelectionButtonWithLabel selectionButton) {
        int i = ProductGroupsActivity.DEFAULT_INT;
        ProductGroupsActivity productGroupsActivity = this.activity;
        SimpleAlertDialog dialog = new SimpleAlertDialog(productGroupsActivity);
        // The dialog is visible before the connection starts; the same dialog object goes to the
        // ResultConsumer along with the button and the value 4.
        dialog.setIndeterminateVisible(true);
        dialog.setMessageResource(R.string.lbl_waitForResponse);
        dialog.show();
        Cashbox.connectWithServiceAccount(productGroupsActivity, new ResultConsumer(this, dialog, selectionButton, 4));
    }

    @Override // app.notification.OnSpinnerItemListener
    public void onItemSelected(SpinnerWithLabel spinner, View view, int position, long id) {
        ProductGroupsActivity productGroupsActivity = this.activity;
        // While userInteracted is false the selection is ignored and nothing is saved.
        if (productGroupsActivity.userInteracted) {
            int i = ProductGroupsActivity.DEFAULT_INT;
            // saveFormToGroup runs first so that updatePath and assignSortOrders work on the group
            // as just edited; the list and details are redrawn last from that result.
            productGroupsActivity.saveFormToGroup();
            productGroupsActivity.currentGroup.updatePath();
            CommonUtils.assignSortOrders(productGroupsActivity.currentGroup.parentId);
            productGroupsActivity.refreshListView();
            productGroupsActivity.refreshDetails();
        }
    }

    @Override // app.sync.SyncListener
    public void onSyncEvent(int type) {
        // Every other event type is ignored.
        if (type == 6) {
            int i = ProductGroupsActivity.DEFAULT_INT;
            this.activity.refreshListView();
        }
    }
}
