/*
 * Forwards data set notifications to a target chosen by kind: 0 refreshes a ListViewHorizontal, 1
 * refreshes a ListViewWithoutScrolling, and any other kind treats the target as a PopupDialog. The
 * target is cast on each call, so a kind that does not match the target type fails with a
 * ClassCastException.
 */
package app.model.tse;

import android.database.DataSetObserver;

import com.brideto.commonslib.view.ListViewHorizontal;
import com.brideto.commonslib.view.ListViewWithoutScrolling;

import app.report2.PopupDialog;

/**
 * Liefert einen Observer für Daten, an die entweder ein ListViewWithoutScrolling, ein ListViewHorizontl oder ein Popup gebunden werden können.
 */
public final class ViewDataObserver extends DataSetObserver {
    public final int kind;

    public final Object target;

    public ViewDataObserver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }


    @Override
    public void onChanged() {
        switch (kind) {
            case 0:
                super.onChanged();
                int orientation = ListViewHorizontal.ORIENTATION_HORIZONTAL;
                ((ListViewHorizontal)target).refreshViews();
                break;
            case 1:
                super.onChanged();
                orientation = ListViewWithoutScrolling.ORIENTATION_VERTICAL;
                ((ListViewWithoutScrolling)target).refreshViews();
                break;
            default:
                PopupDialog popupDialog = (PopupDialog)target;
                // A hidden popup stays hidden, and only a popup that is already showing is shown
                // again.
                if (popupDialog.popupWindow.isShowing()) {
                    popupDialog.show();
                }
                break;
        }
    }

    @Override
    public void onInvalidated() {
        switch (kind) {
            // Only kind 2 dismisses the popup, and every other kind falls through to the base
            // call.
            case 2:
                ((PopupDialog)target).dismiss();
                break;
            default:
                super.onInvalidated();
                break;
        }
    }
}
