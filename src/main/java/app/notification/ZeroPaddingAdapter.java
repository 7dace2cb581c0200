/*
 * Adapter base that can return any row built without a recycled view and with all of its padding
 * removed.
 */
package app.notification;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class ZeroPaddingAdapter extends BaseAdapter {
    public View getUnpaddedView(int position, ViewGroup container) {
        View view = getView(position, null, container);
        view.setPadding(0, 0, 0, 0);
        return view;
    }
}
