/*
 * Opens the customer details screen for a long-pressed customer tile, but only for users with read
 * permission on customers. Without that permission it returns false, so the long press is not
 * consumed.
 */
package app.pelsavio;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import com.brideto.cashbox.view.pelsavio.PelsaVioActivity;
import com.brideto.cashbox.view.customers.CustomersActivity;

public final class CustomerLongClickListener implements AdapterView.OnItemLongClickListener {
    public final PelsaVioActivity activity;

    public CustomerLongClickListener(PelsaVioActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!User.currentUser().hasPermission(PermissionKey.CUSTOMERS, PermissionAction.READ)) {
            return false;
        }

        Intent showCustomerDetailsIntent = new Intent(view.getContext(), CustomersActivity.class);
        // The id is stored on the activity as well as sent as the customerID extra.
        this.activity.selectedCustomerId = ((CustomerGridAdapter) parent.getAdapter()).getItemId(position);

        showCustomerDetailsIntent.putExtra("customerID", this.activity.selectedCustomerId);
        showCustomerDetailsIntent.putExtra("createCustomer", false);

        // Request code 1 lets the activity tell this result apart when it returns.
        this.activity.startActivityForResult(showCustomerDetailsIntent, 1);
        return true;
    }
}
