/*
 * Shows PrintFormType labels as single-line TextViews. Recycled views are reused, and new ones are
 * styled from static size, color and padding values shared by every instance.
 */
package app.view;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.notification.ZeroPaddingAdapter;
import com.brideto.cashbox.model.printforms.PrintFormType;

import java.util.ArrayList;

public final class ItemListAdapter extends ZeroPaddingAdapter {

    /**
     * getCount and getView read this list directly, so it has to be set before rows are requested.
     */
    public ArrayList<PrintFormType> items;

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int index) {
        return this.items.get(index);
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        TextView result;
        // Styling is applied only when a view is created, so a recycled view keeps its earlier
        // style and only its text changes.
        if (convertView == null) {
            result = new TextView(parent.getContext());
            result.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            result.setTextColor(textColor);
            result.setPadding(padding, padding, padding, padding);
            result.setSingleLine();
            result.setMaxLines(1);
        } else {
            // cast view
            result = (TextView) convertView;
        }

        PrintFormType formType = this.items.get(index);
        result.setText(formType.getLabel());
        return result;
    }

    /**
     * textSize is applied in pixels, and these values must be set before the first view is
     * created.
     */
    public static int textSize;
    public static int textColor;
    public static int padding;
}
