/*
 * Spinner adapter that shows the given entries followed by one extra entry, the localized "new"
 * label in angle brackets. Each entry is drawn as a single-line padded TextView styled from the
 * theme. The constructor reads padding, text size and colour once and copies the list. getView
 * reuses any TextView it is handed.
 */
package app.products.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.tse.UIUtility;
import app.notification.ZeroPaddingAdapter;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

public final class NewItemSpinnerAdapter extends ZeroPaddingAdapter {

    public final ArrayList items;
    public final String newItemLabel;
    public final int padding;
    public final int textSize;
    public final int textColor;

    public NewItemSpinnerAdapter(Context context, ArrayList items) {
        padding = UIUtility.dpToPxWithContext(context, 10);
        textSize = UIUtility.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        textColor = UIUtility.getThemeColor(context, R.attr.controlTextColor);
        newItemLabel = "<" + context.getString(R.string.lbl_new) + ">";
        // The list is copied before the label is appended, so the caller's list is left as it was.
        // The label always takes the last position: two entries give positions 0 and 1, and the
        // label sits at 2.
        this.items = new ArrayList(items);
        this.items.add(newItemLabel);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        return -1;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        TextView textView;
        if (view instanceof TextView) {
            textView = (TextView) view;
        } else {
            textView = new TextView(viewGroup.getContext());
            // Unit 0 is the pixel unit of TextView.setTextSize, which matches textSize because it
            // was read as a pixel size from the theme.
            textView.setTextSize(0, textSize);
            textView.setTextColor(textColor);
            textView.setPadding(padding, padding, padding, padding);
            textView.setMaxLines(1);
        }
        // Every entry is cast to CharSequence, so the list passed in may hold only CharSequence
        // values such as String.
        textView.setText((CharSequence) items.get(index));
        return textView;
    }
}
