package app.dialogs;

import app.imagepicker.PanelCallback;
import app.sync.SyncListener;

import com.brideto.cashbox.view.customers.CustomersActivity;

/** Image changes and finished syncs of the customers screen. */
public final class ImageSaveListener implements PanelCallback, SyncListener {
    public final CustomersActivity activity;

    public ImageSaveListener(CustomersActivity activity) {
        this.activity = activity;
    }

    /** Stores the new image path on the customer before the list and details show it. */
    @Override
    public final void onImageChanged() {
        activity.customer.setImagePath(activity.customerImageView.getImagePath());
        activity.refreshCustomerList();
        activity.updateDetailsView();
    }

    /** Only sync event 6 reloads the list; every other event is ignored. */
    @Override
    public final void onSyncEvent(int event) {
        if (event == 6) {
            activity.refreshCustomerList();
        }
    }
}
