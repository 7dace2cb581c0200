/*
 * Feeds every SyncMode to the sync mode spinner in enum declaration order and draws each as a
 * padded TextView showing the mode's label resource. Padding is 10 dp converted to pixels, while
 * text size and colour come from theme attributes; all three are read once at construction and
 * reused for every row.
 */
package app.services.account;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.model.tse.UIUtility;
import app.notification.ZeroPaddingAdapter;
import app.sync.SyncMode;

public final class SyncModeAdapter extends ZeroPaddingAdapter {
    public final int textPadding;
    public final int textSize;
    public final int textColor;
    /**
     * Positions match this array, so refreshControls finds a mode's position by scanning it.
     */
    public final SyncMode[] modes = SyncMode.values();

    public SyncModeAdapter(Context context) {
        this.textPadding = UIUtility.dpToPxWithContext(context, 10);
        this.textSize = UIUtility.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        this.textColor = UIUtility.getThemeColor(context, R.attr.controlTextColor);
    }

    @Override
    public final int getCount() {
        return this.modes.length;
    }

    @Override
    public final Object getItem(int n) {
        return this.modes[n];
    }

    @Override
    public final long getItemId(int n) {
        return 0L;
    }

    @Override
    public final View getView(int n, View convertView, ViewGroup parent) {
        TextView textView;
        // Styling is applied only when a new TextView is built; a recycled convertView is cast to
        // TextView and keeps its styling, so only its text is reset.
        if (convertView == null) {
            textView = new TextView(parent.getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) this.textSize);
            textView.setTextColor(this.textColor);
            textView.setPadding(this.textPadding, this.textPadding, this.textPadding, this.textPadding);
        } else {
            textView = (TextView) convertView;
        }

        textView.setText(parent.getContext().getString(this.modes[n].labelRes));

        return textView;
    }

}
