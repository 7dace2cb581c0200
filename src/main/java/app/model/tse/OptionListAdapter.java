/*
 * List adapter that shows each item as one padded TextView and works in two modes. Mode 0 expects
 * CharSequence items and draws them with a fixed text appearance. Any other mode expects Printer2
 * items and shows their name using the theme's control text size and a transparent button
 * background. The list reference is stored as given, not copied.
 */
package app.model.tse;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.cashbox.data.Printer2;

import com.pepperm.cashbox.demo.R;

import java.util.List;

public final class OptionListAdapter extends BaseAdapter {
    public final int padding;
    public final List items;
    public final int mode;

    public OptionListAdapter(Context context, List items, int mode) {
        this.mode = mode;
        // Both branches do the same thing: 10 dp of padding converted once to pixels for every
        // row.
        switch (mode) {
            case 1:
                this.items = items;
                this.padding = UIUtility.dpToPxWithContext(context, 10);
                return;
            default:
                this.padding = UIUtility.dpToPxWithContext(context, 10);
                this.items = items;
                return;
        }
    }

    @Override
    public final int getCount() {
        switch (this.mode) {
            case 0:
                return this.items.size();
            default:
                return this.items.size();
        }
    }

    @Override
    public final Object getItem(int position) {
        switch (this.mode) {
            case 0:
                return this.items.get(position);
            default:
                return this.items.get(position);
        }
    }

    @Override
    public final long getItemId(int position) {
        // Mode 0 reports id 0 for every row and other modes report -1, so no row is identified by
        // its id.
        switch (this.mode) {
            case 0:
                return 0;
            default:
                return -1;
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TextView listItemTextView;
        TextView v;
        switch (this.mode) {
            case 0:
                // Mode 0 casts any non-null convertView to TextView, relying on the list to hand
                // back only views this adapter created.
                if (convertView == null) {
                    v = new TextView(parent.getContext());
                    v.setTextAppearance(parent.getContext(), 16973892);
                    v.setPadding(this.padding, this.padding, this.padding, this.padding);
                } else {
                    v = (TextView) convertView;
                }
                v.setText((CharSequence) this.items.get(position));
                return v;
            default:
                // The instanceof check builds a fresh view for any convertView that is not a
                // TextView; size unit 0 means raw pixels, since the theme dimension is already in
                // pixels.
                if (convertView instanceof TextView) {
                    listItemTextView = (TextView) convertView;
                } else {
                    listItemTextView = new TextView(parent.getContext());
                    listItemTextView.setPadding(this.padding, this.padding, this.padding, this.padding);
                    listItemTextView.setTextSize(0, (float) UIUtility.getThemeDimensionPixelSize(parent.getContext(), R.attr.controlTextSize));
                    listItemTextView.setBackgroundResource(R.drawable.background_button_transparent);
                }
                // Every item must be a Printer2 in this mode, or the cast throws.
                listItemTextView.setText(((Printer2) this.items.get(position)).name);
                return listItemTextView;
        }
    }

    @Override
    public boolean hasStableIds() {
        // Mode 1 declares ids unstable; other modes keep BaseAdapter's default.
        switch (this.mode) {
            case 1:
                return false;
            default:
                return super.hasStableIds();
        }
    }
}
