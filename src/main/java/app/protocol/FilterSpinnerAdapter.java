/*
 * Feeds a spinner in one of two modes fixed by the constructor: mode 0 lists every EntityType and
 * shows its label, and mode 1 lists a fixed set of sector names. The untyped items field holds an
 * EntityType array in mode 0 and a list of CharSequence in mode 1. Every adapter method casts it
 * according to viewType, so the two must never disagree. Both modes share the padding, text size
 * and colour taken from the theme.
 */
package app.protocol;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.helper.DbUtility;
import app.model.tse.UIUtility;
import app.notification.ZeroPaddingAdapter;
import app.settings3.BrandConfig;
import app.settings3.EntityType;

import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.cashbox.view.settings.DemoDataImportActivity;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.List;

public final class FilterSpinnerAdapter extends ZeroPaddingAdapter {
    public final int paddingPx;
    public final int textColor;
    public final int textSize;
    public final Object items;
    public final int viewType;

    public FilterSpinnerAdapter(ProtocolActivity activity) {
        this.viewType = 0;
        this.paddingPx = UIUtility.dpToPxWithContext(activity, 10);
        this.textSize = UIUtility.getThemeDimensionPixelSize(activity, R.attr.controlTextSize);
        this.textColor = UIUtility.getThemeColor(activity, R.attr.controlTextColor);
        this.items = EntityType.values();
    }

    @Override
    public int getCount() {
        switch (this.viewType) {
            case 0:
                return ((EntityType[])this.items).length;
            default:
                return ((ArrayList)this.items).size();
        }
    }

    @Override
    public Object getItem(int position) {
        switch (this.viewType) {
            case 0:
                return ((EntityType[])this.items)[position];
            default:
                return ((ArrayList)this.items).get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        switch (this.viewType) {
            case 0:
                // Mode 0 uses the entity type's own typeId as the row id; mode 1 has no id of its
                // own and returns 0 for every row.
                return ((EntityType[])this.items)[position].typeId;
            default:
                return 0L;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (this.viewType) {
            case 0: {
                TextView tv;
                // Only a reused TextView is taken over; any other recycled view is replaced by a
                // fresh, styled one.
                if (convertView instanceof TextView) {
                    tv = (TextView) convertView;
                } else {
                    tv = new TextView(parent.getContext());
                    // Unit 0 is TypedValue.COMPLEX_UNIT_PX, matching the pixel size read from the
                    // theme.
                    tv.setTextSize(0, this.textSize);
                    tv.setTextColor(this.textColor);
                    tv.setPadding(this.paddingPx, this.paddingPx, this.paddingPx, this.paddingPx);
                    tv.setMaxLines(1);
                }
                EntityType type = ((EntityType[])this.items)[position];
                tv.setText(DbUtility.resolveResourceString(DbUtility.resources, type.labelResId));
                return tv;
            }
            default: {
                TextView tv;
                // This mode casts any non-null recycled view to TextView and, unlike mode 0, sets
                // no line limit.
                if (convertView == null) {
                    tv = new TextView(parent.getContext());
                    tv.setTextSize(0, this.textSize);
                    tv.setTextColor(this.textColor);
                    tv.setPadding(this.paddingPx, this.paddingPx, this.paddingPx, this.paddingPx);
                } else {
                    tv = (TextView) convertView;
                }
                tv.setText((CharSequence)((ArrayList)this.items).get(position));
                return tv;
            }
        }
    }

    public FilterSpinnerAdapter(DemoDataImportActivity activity) {
        this.viewType = 1;
        this.paddingPx = UIUtility.dpToPxWithContext(activity, 10);
        this.textSize = UIUtility.getThemeDimensionPixelSize(activity, R.attr.controlTextSize);
        this.textColor = UIUtility.getThemeColor(activity, R.attr.controlTextColor);
        List<CharSequence> items = new ArrayList<>();
        // The empty first entry makes position 0 a blank choice, so the sector names start at
        // position 1.
        items.add("");
        items.add(activity.getText(R.string.txt_sectorGastronomy));
        items.add(activity.getText(R.string.txt_sectorBeauty));
        items.add(activity.getText(R.string.txt_sectorCafe));
        // The franchise sector is offered only when the brand config shows the banner, so the list
        // holds four or five entries.
        if (BrandConfig.SHOW_BANNER) {
            items.add(activity.getText(R.string.txt_sectorFranchise));
        }
        this.items = items;
    }
}
