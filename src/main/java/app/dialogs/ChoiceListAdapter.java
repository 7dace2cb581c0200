/*
 * Supplies one TextView per item to a spinner, for both its closed view and its drop-down list.
 * The caller sets context and items after construction and before the spinner asks for views;
 * getCount, getItem and getView each check whether items is a List or an array.
 */
package app.dialogs;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.product.PriceLevel;
import app.notification.ZeroPaddingAdapter;

/**
 * A spinner adapter over a list of texts (kind 0) or the price levels (kind 1, shown by their
 * labels). Padding, text size (px) and colour are shared by all instances.
 */
public final class ChoiceListAdapter extends ZeroPaddingAdapter {
    /**
     * These are static, so setting one changes the views drawn next by every adapter.
     */
    public static int itemPadding;
    public static float textSize;
    public static int textColor;

    public final int kind;
    public Context context;
    /** A List of texts, or an array (e.g. PriceLevel.levels). */
    public Object items;

    public ChoiceListAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public int getCount() {
        if (items instanceof List) {
            return ((List) items).size();
        }
        // Anything else, null included, counts as empty, and the spinner shows no rows.
        if (items instanceof Object[]) {
            return ((Object[]) items).length;
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return items instanceof List ? ((List) items).get(position) : ((Object[]) items)[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A price level shows its label, any other item its toString, and a null item an empty string.
     */
    private String labelOf(Object item) {
        if (item instanceof PriceLevel) {
            return ((PriceLevel) item).getLabel();
        }
        return item == null ? "" : item.toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a TextView; padding and text are set on every
        // call.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
        // Zero means unset, and the view keeps the size or colour it already has.
        if (textSize > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (textColor != 0) {
            view.setTextColor(textColor);
        }
        view.setText(labelOf(getItem(position)));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
