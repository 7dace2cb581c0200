/*
 * Backs a list whose first row shows the product's original price, followed by one row for each
 * applied discount. getCount adds the header row only when discounts exist, so an empty discount
 * list shows nothing, not even the price. Row positions are one ahead of their index in items.
 * Each discount row shows its text, its percentage and an amount whose meaning depends on mode.
 */
package app.cashbox.ui;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.db.CommonUtils;
import app.files2.Utility;
import app.model.tse.UIUtility;
import app.receipt.ReceiptPositionDiscount;
import com.brideto.cashbox.view.main.PosDetailProductActivity;
import com.brideto.commonslib.view.TextViewWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

public final class DiscountListAdapter extends BaseAdapter {
	public final String currency;
	public final int textSize, textColor, iconSize;
	/**
	 * Shown in the header row; the caller sets it, and it defaults to 0.
	 */
	public double originalPrice;
	/**
	 * Holds ReceiptPositionDiscount entries; getItemId and getView cast them without checking.
	 */
	public ArrayList items;
	/**
	 * 1 shows each discount's discounted amount; any other value shows its discount amount.
	 */
	public final int mode;
	
	public DiscountListAdapter(PosDetailProductActivity activity, String currency, int mode) {
		this.textSize = UIUtility.dpToPxWithContext(activity, 14);
		this.textColor = UIUtility.getThemeColor(activity, R.attr.controlTextColor);
		this.iconSize = UIUtility.dpToPxWithContext(activity, 14);
		this.items = new ArrayList();
		this.currency = currency;
		this.mode = mode;
	}

	@Override
	public int getCount() {
		// Example: 2 discounts give 3 rows, the header and both discounts; 0 discounts give 0
		// rows.
		if (this.items.size() > 0) {
			return this.items.size() + 1;
		}
		else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// Position 0 is the price header and has no backing item.
		if (position == 0) {
			return null;
		}
		return this.items.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		if (position == 0) {
			// -1 marks the header row, which has no discount id.
			return -1;
		}
		return ((ReceiptPositionDiscount) this.items.get(position - 1)).discountId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextViewWithScaledImage textViewWithImage;
		// Only newly created views get the text size and color here; recycled views keep the ones
		// they already have.
		if (convertView == null) {
			textViewWithImage = new TextViewWithScaledImage(parent.getContext());
			textViewWithImage.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
			textViewWithImage.setTextColor(this.textColor);
		}
		else {
			textViewWithImage = (TextViewWithScaledImage) convertView;
		}
		String cur = this.currency;
		if (position == 0) {
			StringBuilder buf = new StringBuilder();
			buf.append(parent.getContext().getString(R.string.lbl_priceOrigianl));
			buf.append(" ");
			buf.append(Utility.formatRounded(this.originalPrice, 6, Utility.trailingZeroFormat));
			buf.append(" ");
			buf.append(cur);
			textViewWithImage.setText(buf.toString());
		}
		else {
			double amount;
			ReceiptPositionDiscount item = ((ReceiptPositionDiscount) this.items.get(position - 1));
			if (this.mode != 1) {
				amount = item.getDiscountAmount();
			}
			else {
				amount = item.getDiscountedAmount();
			}
			StringBuilder text = new StringBuilder();
			text.append(item.text);
			text.append(" (");
			text.append(Utility.formatRounded(item.percentage, 2, Utility.upToTwoDecimalsFormat));
			text.append("% = ");
			// The row reads "<text> (<percentage>% = <amount> <currency>)".
			textViewWithImage.setText(CommonUtils.concatFive(text.toString(), Utility.formatRounded(amount, 6, Utility.trailingZeroFormat), " ", cur, ")"));
			// The discount icon is sized to iconSize, 14 dp, on each discount row.
			textViewWithImage.setScaledSize(this.iconSize, this.iconSize);
			textViewWithImage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.discount, 0, 0, 0);
			textViewWithImage.setCompoundDrawablePadding(10);
		}
		return textViewWithImage;
	}
}
