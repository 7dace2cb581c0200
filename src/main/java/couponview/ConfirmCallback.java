package couponview;

import com.brideto.cashbox.view.statistics.coupons.CouponOverviewActivity;

import app.notification.SelectionCallback2;
import app.sync.SyncListener;

/**
 * Reloads the coupon overview after a sync of the data and when the filter selection changes.
 */
public final class ConfirmCallback implements SyncListener, SelectionCallback2 {
    public final CouponOverviewActivity activity;

    public ConfirmCallback(CouponOverviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSyncEvent(int eventType) {
        // Event type 6: the synced data changed.
        if (eventType == 6) {
            activity.refreshButtonVisibility();
            activity.reloadCoupons(false);
        }
    }

    @Override
    public void refresh() {
        activity.reloadCoupons(true);
    }
}
