/*
 * Shows each PriceLine of a money-count holder as a list row with an image, a count picker, an
 * optional weight picker and a line total. getView inflates or reuses a row view, puts the item
 * and its views into a new MoneyCountRow, configures the pickers and then calls bindRow to copy
 * the item's values into the views. Every row uses the same two listener instances. The items list
 * is the holder's own list object, cast and not copied, so the row count follows whatever that
 * list holds.
 */
package app.moneycount;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.pepperm.cashbox.demo.R;

import app.files2.ImageHelper;
import app.files2.Utility;

import java.util.ArrayList;

import app.core.TypedHolder;
import app.pricing.PriceLine;
import app.settings3.SettingKey;
import app.dispatch3.SettingsDispatcher;
import app.dispatch3.ClockDispatcher;

/**
 * Adapter with two number pickers (quantity and weight).
 *
 * @see PriceLine
 */
public final class MoneyCountAdapter extends BaseAdapter {

	/**
	 * Same object as the holder's second slot, cast and not copied, so getCount follows that
	 * list's current size.
	 */
	public final ArrayList<PriceLine> items;

	/**
	 * When true, every row's weight picker is hidden, whatever the item's quantity.
	 */
	public final boolean hideWeight;

	/**
	 * Writes count and total into the two pickers and price times count into the label; for
	 * example price 0.5 and count 4 give 2 before formatting. The weight picker is written even
	 * when it is hidden.
	 */
	public static void bindRow(final MoneyCountRow row) {
		row.countPicker.setValue(row.item.count, false, true);
		row.weightPicker.setValue(row.item.total, false, true);

		row.totalView.setText(
				Utility.formatRounded(row.item.price * row.item.count, 2, Utility.twoDecimalFormat)
				+ " " + SettingKey.CURRENCY.getString()
		);
	}

	/**
	 * Both listeners are single instances shared by every row's pickers.
	 */
	public final SettingsDispatcher countChangeListener = new SettingsDispatcher(18);
	public final ClockDispatcher weightChangeListener = new ClockDispatcher(18);

	public MoneyCountAdapter(TypedHolder moneyCount, boolean hideWeight) {
		this.items = (ArrayList<PriceLine>) moneyCount.second;
		this.hideWeight = hideWeight;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// Items have no stable ids; every position returns -1.
		return -1;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PriceLine item = items.get(position);

		// A recycled row view is reused as it is, and only a missing one is inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_moneycount_listitem, parent, false);
		}

		ImageView image = convertView.findViewById(R.id.imageView);
		NumberPickerWithLabel count = convertView.findViewById(R.id.countNumberPicker);
		NumberPickerWithLabel weight = convertView.findViewById(R.id.measuredWeightNumberPicker);
		TextView resultLabel = convertView.findViewById(R.id.totalValueTextView);

		// the row is attached as tag to the pickers, so the listeners can find item and views
		final MoneyCountRow row = new MoneyCountRow();
		// A fresh row object is built on each call, even for a recycled view, so the picker tags
		// always point at the current item.
		row.item = item;
		row.countPicker = count;
		row.weightPicker = weight;
		row.totalView = resultLabel;

		// The image is loaded from the item's label each time the row is shown.
		image.setImageBitmap(ImageHelper.loadImage(parent.getContext(), item.label, -1, -1, true));

		count.setMinValue(0); // PickerMinValue=0
		count.setMaxValue(Integer.MAX_VALUE); // PickerMaxValue=2^31-1 .. unlimited
		count.setStepSize(1);
		count.setNumberOfAllowedDecimalPlaces(0);
		count.setLabel("");
		count.setMinimumHeight(0);
		count.setButtonsVisible(true);
		count.setTag(row);
		count.setOnValueChangedListener(countChangeListener);

		// For example, an item with quantity 0, or any item when hideWeight is set, shows no
		// weight picker at all.
		if (item.quantity <= 0 || hideWeight) {
			weight.setVisibility(View.GONE);
		} else {
			weight.setVisibility(View.VISIBLE);

			// The weight accepts two decimal places, from 0 up to Integer.MAX_VALUE, and shows a
			// gram suffix but no step buttons.
			weight.setMinValue(0); // PickerMinValue=0
			weight.setMaxValue(Integer.MAX_VALUE); // PickerMaxValue=2^31-1 .. unlimited
			weight.setNumberOfAllowedDecimalPlaces(2);
			weight.setLabel("");
			weight.setMinimumHeight(0);
			weight.setSuffixText("g");
			weight.setButtonsVisible(false);
			weight.setTag(row);
			weight.setOnValueChangedListener(weightChangeListener);
		}

		// Values are bound only after both pickers have their ranges, so the values are set within
		// 0 to Integer.MAX_VALUE.
		bindRow(row);
		return convertView;
	}
}
