/*
 * Connects button selection, refresh, interval selection and sync events on the product turnover
 * screen to reloads of its data. One class implements all four interfaces, and the kind given at
 * construction is checked in refresh and onSelected. Every branch there performs the same reload
 * through reloadData(true), so the kind does not change the outcome. Sync events are the only path
 * that reloads with false, and they update button visibility first.
 */
package app.handlers;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.statistics.turnover.ProductsTurnoverActivity;

import app.async.DateIntervalEnum;
import app.notification.SelectionCallback;
import app.notification.SelectionCallback2;
import app.sync.SyncListener;
import app.ui.payment.ValueSelectedListener;

public final class ProductsTurnoverCallback implements SelectionCallback2, ValueSelectedListener, SyncListener, SelectionCallback {
    public final ProductsTurnoverActivity activity;
    public final int kind;

    public ProductsTurnoverCallback(ProductsTurnoverActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onButtonSelected(SelectionButtonWithLabel selectionButtonWithLabel) {
        // Every kind forwards the chosen button to the static startLoading, which receives the
        // activity explicitly.
        ProductsTurnoverActivity.startLoading(activity, selectionButtonWithLabel);
    }

    @Override
    public final void refresh() {
        // Each case, including default, calls reloadData(true), so any kind value produces the
        // same reload here.
        switch (kind) {
            case 0: {
                int mode = ProductsTurnoverActivity.DEFAULT_MODE;
                activity.reloadData(true);
                break;
            }
            case 1: {
                int mode = ProductsTurnoverActivity.DEFAULT_MODE;
                activity.reloadData(true);
                break;
            }
            case 2: {
                int mode = ProductsTurnoverActivity.DEFAULT_MODE;
                activity.reloadData(true);
                break;
            }
            case 3: {
                int mode = ProductsTurnoverActivity.DEFAULT_MODE;
                activity.reloadData(true);
                break;
            }
            case 4: {
                int mode = ProductsTurnoverActivity.DEFAULT_MODE;
                activity.reloadData(true);
                break;
            }
            case 9: {
                int mode = ProductsTurnoverActivity.DEFAULT_MODE;
                activity.reloadData(true);
                break;
            }
            case 11: {
                int mode = ProductsTurnoverActivity.DEFAULT_MODE;
                activity.reloadData(true);
                break;
            }
            case 12: {
                int mode = ProductsTurnoverActivity.DEFAULT_MODE;
                activity.reloadData(true);
                break;
            }
            default: {
                int mode = ProductsTurnoverActivity.DEFAULT_MODE;
                activity.reloadData(true);
                break;
            }
        }
    }

    @Override
    public final void onSelected(DateIntervalEnum dateIntervalEnum) {
        // As in refresh, kinds 5 and 8 and all other kinds reload with true.
        switch (kind) {
            case 5: {
                int mode = ProductsTurnoverActivity.DEFAULT_MODE;
                activity.reloadData(true);
                break;
            }
            case 8: {
                int mode = ProductsTurnoverActivity.DEFAULT_MODE;
                activity.reloadData(true);
                break;
            }
            default: {
                int mode = ProductsTurnoverActivity.DEFAULT_MODE;
                activity.reloadData(true);
                break;
            }
        }
    }

    @Override
    public final void onSyncEvent(int i) {
        int mode = ProductsTurnoverActivity.DEFAULT_MODE;
        // Only sync code 6 triggers work, and other codes are ignored. Button visibility is
        // updated before the reload, and reloadData receives false here, unlike the selection and
        // refresh paths above.
        if (i == 6) {
            ProductsTurnoverActivity activity = this.activity;
            activity.updateButtonVisibility();
            activity.reloadData(false);
        }
    }
}
