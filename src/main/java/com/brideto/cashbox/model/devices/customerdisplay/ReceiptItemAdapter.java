/*
 * Adapts a list of ReceiptPositions into rows on the customer display. Each row shows quantity,
 * unit and short text, the gross sales total, an optional deposit amount, and comma-joined
 * discount texts. The font size is read from settings on every bind and the colour comes from
 * textColor, so a style change shows up on the next redraw. The row whose position object is
 * identical to selectedItem plays a half-second background fade from grey to transparent each time
 * it is bound.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import text.util.StringUtils;

import app.files2.Utility;
import app.model.tse.UIUtility;
import app.product.Product;
import app.receipt.ReceiptPosition;
import app.receipt.ReceiptPositionDiscount;
import app.settings3.SettingKey;

import java.util.ArrayList;

public final class ReceiptItemAdapter extends BaseAdapter {
    /**
     * getView compares this with == against each position, so an equal but distinct instance is
     * not highlighted.
     */
    public ReceiptPosition selectedItem = null;
    /**
     * The list is changed from outside; BaseAdapter needs notifyDataSetChanged after such changes
     * before the list view shows them.
     */
    public final ArrayList<ReceiptPosition> items = new ArrayList<>();
    /**
     * Applied to all five text views of every row; the default is black.
     */
    public int textColor = Color.BLACK;


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View result;
        // Because recycled rows are reused, every text, colour and visibility below is set on
        // every bind; otherwise a row would keep state from an earlier position.
        if (null != convertView) {
            result = convertView;
        } else {
            result = StringUtils.inflate(parent, R.layout.fragment_customerdisplay_hdmi_listitem, parent, false);
        }

        final ReceiptPosition posData = (ReceiptPosition) items.get(position);
        // The product is looked up by id on each bind; its decimal places for this quantity and
        // its number format drive the quantity text.
        final Product productData = Product.getById(posData.productId);

        final TextView productTextView = (TextView) result.findViewById(R.id.productTextView);
        final TextView priceTotalTextView = (TextView) result.findViewById(R.id.priceTotalTextView);
        final TextView discountInfoTextView = (TextView) result.findViewById(R.id.discountInfoTextView);
        final TextView depositTextView = (TextView) result.findViewById(R.id.depositTextView);
        final TextView depositPriceTotalTextView = (TextView) result.findViewById(R.id.depositPriceTotalTextView);

        final float fontSize = SettingKey.CUSTOMER_DISPLAY_FONT_SIZE.getNumber();
        productTextView.setTextSize(fontSize);
        priceTotalTextView.setTextSize(fontSize);
        discountInfoTextView.setTextSize(fontSize);
        depositTextView.setTextSize(fontSize);
        depositPriceTotalTextView.setTextSize(fontSize);

        productTextView.setTextColor(textColor);
        priceTotalTextView.setTextColor(textColor);
        discountInfoTextView.setTextColor(textColor);
        depositTextView.setTextColor(textColor);
        depositPriceTotalTextView.setTextColor(textColor);

        // The formatted quantity, the quantity unit and the short position text are joined with
        // single spaces.
        productTextView.setText(Utility.formatRounded(posData.quantity, productData.getDecimalPlaces(posData.quantity), productData.getNumberFormat()) +
                " " + posData.getQuantityUnit() + " " + posData.getPosTextShort());
        // The gross sales total is always shown with two decimal places.
        priceTotalTextView.setText(Utility.formatRounded(posData.getSalesTotalGross(), 2, Utility.twoDecimalFormat));
        // The deposit line appears for any nonzero deposit total, negative as well as positive,
        // and is hidden for exactly zero.
        if (0 != posData.getDepositTotalGross()) {
            depositTextView.setVisibility(View.VISIBLE);
            depositPriceTotalTextView.setVisibility(View.VISIBLE);
            depositPriceTotalTextView.setText(Utility.formatRounded(posData.getDepositTotalGross(), 2, Utility.twoDecimalFormat));
        } else {
            depositTextView.setVisibility(View.GONE);
            depositPriceTotalTextView.setVisibility(View.GONE);
        }

        // Sub-positions with discountType 1 are skipped. For example, types 0, 1 and 2 with texts
        // A, B and C give "A, C". If every entry is type 1, the view stays visible with empty
        // text.
        if (posData.getSubPositions().size() > 0) {
            discountInfoTextView.setVisibility(View.VISIBLE);
            final StringBuilder sb = new StringBuilder();
            for (final ReceiptPositionDiscount posDiscount : (ArrayList<ReceiptPositionDiscount>) posData.getSubPositions()) {
                if (posDiscount.discountType == 1) {
                    continue;
                }
                // The separator is added only before the second and later texts, so the string
                // never starts with a comma.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(posDiscount.text);
            }

            discountInfoTextView.setText(sb);
        } else {
            discountInfoTextView.setVisibility(View.GONE);
        }

        // Reference equality: only the exact object stored in selectedItem gets the animation.
        if (posData == this.selectedItem) {
            final ObjectAnimator colorAnim = ObjectAnimator.ofObject(result, "backgroundColor",
                    new ArgbEvaluator(), UIUtility.getColorSafe(parent.getContext(), R.color.my_grey4_medium), UIUtility.getColorSafe(parent.getContext(), R.color.my_transparent));
            // The 500 ms fade ends at the same transparent colour that non-selected rows get, so a
            // highlighted row settles to match the others.
            colorAnim.setDuration(500);
            colorAnim.start();
        } else {
            result.setBackgroundColor(UIUtility.getColorSafe(parent.getContext(), R.color.my_transparent));
        }

        return result;
    }
}
