/*
 * Lists every PriceLevelMode constant, in declaration order, as a plain TextView styled from the
 * theme's control text size and colour, with 10 dp padding on each side. Item IDs come from each
 * constant's value field, and labels from its string resource.
 */
package app.settings4;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.notification.ZeroPaddingAdapter;
import app.product.PriceLevelMode;
import app.model.tse.UIUtility;

public final class EnumListAdapter extends ZeroPaddingAdapter {
    public final int padding;
    public final PriceLevelMode[] items = PriceLevelMode.values();
    public final int textSize;
    public final int textColor;

    public EnumListAdapter(Context context) {
        this.padding = UIUtility.dpToPxWithContext(context, 10);
        this.textSize = UIUtility.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        this.textColor = UIUtility.getThemeColor(context, R.attr.controlTextColor);
    }

    @Override
    public final int getCount() {
        return this.items.length;
    }

    /**
     * A negative or too large position throws ArrayIndexOutOfBoundsException, a subclass of
     * IndexOutOfBoundsException, so it returns null here and -1 from getItemId.
     */
    @Override
    public final Object getItem(int position) {
        try {
            return this.items[position];
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public final long getItemId(int position) {
        try {
            return this.items[position].value;
        } catch (IndexOutOfBoundsException e) {
            return -1L;
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            textView = new TextView(parent.getContext());
            // Unit 0 is pixels, matching the pixel size read from the theme. Styling is applied
            // only to newly created views; recycled ones keep theirs, while the text is set on
            // every call.
            textView.setTextSize(0, this.textSize);
            textView.setTextColor(this.textColor);
            textView.setPadding(this.padding, this.padding, this.padding, this.padding);
        } else {
            textView = (TextView) convertView;
        }
        textView.setText(items[position].labelResId);
        return textView;
    }
}
