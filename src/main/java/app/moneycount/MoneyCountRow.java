package app.moneycount;

import android.widget.TextView;

import com.brideto.commonslib.view.NumberPickerWithLabel;

import app.pricing.PriceLine;

/**
 * This DTO holds the item and the views of one list row.
 */
public final class MoneyCountRow {
	/**
	 * A new row is created on every getView call and set as the tag of both pickers.
	 */
	public PriceLine item;
	public NumberPickerWithLabel countPicker;
	public NumberPickerWithLabel weightPicker;
	public TextView totalView;
}
