/*
 * Shows the toString text of each entry in items, in a TextView built in code. Styling is applied
 * only when a view is first created, and a recycled view keeps the style it was made with. Changes
 * to the static fields therefore reach only rows created afterwards.
 */
package app.view;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.notification.ZeroPaddingAdapter;
import com.brideto.cashbox.model.printforms.InvoicePrintSorting;

import java.util.ArrayList;

/**
 * One single-line text row per entry. The static text size (pixels), colour and padding are
 * shared by every instance and read when a row is created.
 */
public final class PrintFormAdapter extends ZeroPaddingAdapter {

    public ArrayList<InvoicePrintSorting> items;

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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        TextView result;
        if (convertView == null) {
            result = new TextView(parent.getContext());
            // COMPLEX_UNIT_PX takes textSize as raw pixels, with no scaling for density or the
            // user's font size.
            result.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            result.setTextColor(textColor);
            result.setPadding(padding, padding, padding, padding);
            result.setSingleLine();
            result.setMaxLines(1);
        } else {
            result = (TextView) convertView;
        }
        result.setText(this.items.get(index).toString());
        return result;
    }

    /**
     * Shared by every instance, so setting one value restyles rows that any adapter creates later.
     */
    public static int textSize;
    public static int textColor;
    public static int padding;
}
