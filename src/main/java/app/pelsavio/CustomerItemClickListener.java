/*
 * Handles taps in two grids, chosen by kind. Kind 0 treats the tapped item as a customer group: it
 * becomes the activity's current group, the pending number and search text are cleared, and the
 * view is redrawn. Any other kind treats the item as a customer tile and passes that customer to
 * the activity's click processing.
 */
package app.pelsavio;

import android.view.View;
import android.widget.AdapterView;

import app.customer.Customer;
import app.customer.CustomerGroup;
import app.log.AppLogger;
import com.brideto.cashbox.view.pelsavio.PelsaVioActivity;

public final class CustomerItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final PelsaVioActivity activity;

    public CustomerItemClickListener(PelsaVioActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (this.kind) {
            case 0:
                PelsaVioActivity.currentCustomerGroup = (CustomerGroup) parent.getAdapter().getItem(position);
                this.activity.pendingCustomerNumber = "";
                this.activity.searchEditText.setText("");
                this.activity.refreshView();
                return;
            default:
                // Taps within 500 ms of the activity's last recorded event are dropped and only
                // logged; the log text ties this to clicks right after locking the screen.
                if (System.currentTimeMillis() - this.activity.lastEventTime >= 500) {
                    this.activity.selectedCustomerId = ((CustomerGridAdapter) parent.getAdapter()).getItemId(position);
                    // An id of -1 stands for no customer, and the tap is ignored.
                    if (this.activity.selectedCustomerId != -1) {
                        this.activity.processCustomerClicked(Customer.getById(this.activity.selectedCustomerId));
                        return;
                    }
                    return;
                }
                AppLogger.warn("PelsaVioActivity.customersGridView.onItemClick: A customer was clicked directly after locking the screen! > Skip customer click.");
                return;
        }
    }
}
