package app.cashbox.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.files2.Utility;
import app.settings3.BookingValues;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

/**
 * The tip buttons of the tip screen, one per tip option in items. A percentage option shows its
 * percentage and the tip it gives on amount; a fixed option shows its amount. The row that gets
 * the focus becomes the selected tip (see {@link TipFieldFocusListener}).
 */
public final class TipListAdapter extends BaseAdapter {

    public ArrayList items;
    public Context context;
    public LayoutInflater inflater;
    /** The gross amount the percentage tips are taken of. */
    public double amount;
    public TipButtonListener listener;

    public BookingValues selectedTip;
    public View selectedView;
    public TextView percentView;
    public TextView realTipView;
    public TextView favoriteView;

    /** The tip of the selected option, rounded to cents; 0 while none is selected. */
    public final double getSelectedTipAmount() {
        if (selectedTip == null) {
            return 0.0;
        }
        return Utility.roundTo(tipAmountOf(selectedTip), 2);
    }

    private double tipAmountOf(BookingValues tip) {
        return tip.isFixed ? tip.amount : tip.amount / 100.0 * amount;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout row = (RelativeLayout) (convertView != null ? convertView
                : inflater.inflate(R.layout.fragment_tip_griditem, parent, false));
        TextView nameLabel = row.findViewById(R.id.tipNameText);
        TextView tipLabel = row.findViewById(R.id.tipAmountText);
        TextView favoriteLabel = row.findViewById(R.id.tipFavoriteText);

        BookingValues tip = (BookingValues) items.get(position);
        String tipText = Utility.formatRounded(tipAmountOf(tip), 2, Utility.twoDecimalFormat);
        nameLabel.setText(tip.isFixed ? tipText : Utility.formatRounded(tip.amount, 2, Utility.twoDecimalFormat) + " %");
        tipLabel.setText(tipText);
        favoriteLabel.setVisibility(tip.favorite ? View.VISIBLE : View.INVISIBLE);

        // The focus listener reads the row's index from the tag. A tap focuses only a clickable row.
        row.setTag(position);
        row.setClickable(true);
        row.setFocusableInTouchMode(true);
        row.setOnFocusChangeListener(new TipFieldFocusListener(this, nameLabel, tipLabel, favoriteLabel, row));
        return row;
    }
}
