/*
 * Feeds a list with the rows of a warehouse inventory report, one ReportTotals per row, and shows
 * nothing until the inventory field is assigned. getView reuses a recycled row view when one is
 * given and fills its text fields from the row. In compact mode it adds a two-line header for rows
 * that have an entry in the report's productTotals map. Two bar views are sized from the row's
 * numbers relative to totals held by the report.
 */
package app.ui.handlers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.view.statistics.warehouses.WarehouseInventoryActivity;
import com.pepperm.cashbox.demo.R;

import app.files2.Utility;

import app.model.tse.UIUtility;

import app.helper.DbUtility;
import app.settings3.SettingKey;
import app.report.timerecords.DoubleRange;
import app.report.timerecords.ReportTotals;
import app.report.timerecords.WarehouseInventoryReport;

public final class WarehouseInventoryAdapter extends BaseAdapter {
	public final LayoutInflater inflater;
	public final WarehouseInventoryActivity activity;
	public final int layoutId;
	
	/**
	 * Set from outside the adapter; while null, getCount reports 0 and getView returns an empty
	 * row.
	 */
	public WarehouseInventoryReport inventory;
	/**
	 * Compact rows show only the item text plus the optional header; otherwise comment and label
	 * are appended to the item text.
	 */
	public boolean compact = true;
	
	public WarehouseInventoryAdapter(WarehouseInventoryActivity activity, boolean smallScreen) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		// The small-screen choice is fixed at construction, so every row uses the same layout.
		layoutId =  smallScreen ? R.layout.fragment_statistics_warehouseinventory_listitem_smallscreen : R.layout.fragment_statistics_warehouseinventory_listitem;
	}
	
	@Override
	public int getCount() {
		return inventory == null ? 0 : inventory.rows.size();
	}

	@Override
	public Object getItem(int position) {
		return inventory != null ? inventory.rows.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View contentView;
		if(convertView == null) {
			contentView = inflater.inflate(layoutId, parent, false);
		}
		else {
			contentView = convertView;
		}
		
		// A view can still be requested after the inventory is cleared, so the unfilled view is
		// returned rather than reading rows.
		if(inventory == null) {
			return contentView;
		}
		
		ReportTotals rt = (ReportTotals) inventory.rows.get(position);
		
		TextView headerTextView = (TextView)contentView.findViewById(R.id.headerText);
		TextView header2TextView = (TextView)contentView.findViewById(R.id.headerText2);
		
		TextView itemTextView = (TextView)contentView.findViewById(R.id.itemText);
		TextView purchasePriceTextView = (TextView)contentView.findViewById(R.id.purchasePrice);
		TextView quantityTextView = (TextView)contentView.findViewById(R.id.quantity);
		View quantityRatingView =  contentView.findViewById(R.id.quantityRating);
		TextView valueTextView = (TextView)contentView.findViewById(R.id.value);
		View valueRatingView =  contentView.findViewById(R.id.valueRating);

		// The header lines are only shown for rows that have totals
		headerTextView.setVisibility(View.GONE);
		header2TextView.setVisibility(View.GONE);
		
		// The per-row totals are looked up with the row object itself as key; dr.low is shown as
		// the value total and dr.high as the quantity.
		DoubleRange dr = (DoubleRange) inventory.productTotals.get(rt);
		if(compact && dr != null) {
			headerTextView.setVisibility(View.VISIBLE);
			header2TextView.setVisibility(View.VISIBLE);
			
			headerTextView.setText(rt.comment);
			String labelText = "";
			// The warehouse-number part ends in ", " so it joins directly onto the value total
			// inside the parentheses.
			if(!rt.label.isEmpty()) {
				labelText = DbUtility.getString(activity, R.string.lbl_warehouseNumber) + ": " + Utility.toSingleLine(rt.label) + ", ";
			}
			header2TextView.setText("(" + labelText + DbUtility.getString(activity,R.string.lbl_valueTotal) + ": " + Utility.formatNumber(dr.low, 2, Utility.amountFormat) + " " + SettingKey.CURRENCY.getStringValue()
					+ ", " + DbUtility.getStringFromResources(activity.getResources(), R.string.lbl_quantity) + ": " + Utility.formatNumber(dr.high, 6, Utility.quantityFormat)
					+ ")");
		}
		
		if(compact) {
			itemTextView.setText(rt.text);
		}
		else {
			// For example text "Flour", comment "Main" and label "3" give "Flour (Main, 3)"; an
			// empty label drops the ", 3" part.
			itemTextView.setText(rt.text + " (" + rt.comment + (rt.label.isEmpty() ? "" :  ", " + rt.label) + ")");
		}
		purchasePriceTextView.setText(Utility.formatNumber(rt.amount, 2, Utility.amountFormat));
		quantityTextView.setText(Utility.formatNumber(rt.total, 6, Utility.quantityFormat) + " " + rt.note);
		// The width starts at 0 and is always written back, because a reused view otherwise keeps
		// the bar width of the row it showed before.
		int width = 0;
		if(rt.total > 0 && inventory.totalPurchaseValueNet > 0) {
			// For example total 5 against totalPurchaseValueNet 20 gives 5 / 20 * 70 = 17.5, cut
			// to 17, which UIUtility.toPixels then converts.
			width = (int) (rt.total / inventory.totalPurchaseValueNet * 70.0);
			width = UIUtility.toPixels(activity, width);
		}
		quantityRatingView.getLayoutParams().width = width;
		
		valueTextView.setText(Utility.formatNumber(rt.rate, 2, Utility.amountFormat));
		width = 0;
		// A zero or negative rate, or a zero totalProductCount, leaves the bar at width 0 and also
		// avoids dividing by zero.
		if(rt.rate > 0 && inventory.totalProductCount > 0) {
			width = (int) (rt.rate / inventory.totalProductCount * 70.0);
			width = UIUtility.toPixels(activity, width);
		}
		valueRatingView.getLayoutParams().width = width;

		return contentView;
	}

}
