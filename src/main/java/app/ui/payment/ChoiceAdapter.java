/*
 * Adapts three fixed choice lists to TextViews, chosen by a mode given at construction. Mode 0
 * lists every DateIntervalEnum value. Mode 1 lists four booking options from string resources. Any
 * other mode lists two discount types. Styling comes from static fields shared by all instances.
 * The context is a public field that the caller sets before the first getView.
 */
package app.ui.payment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.view.discounts.DiscountsActivity;
import com.pepperm.cashbox.demo.R;

import app.async.DateIntervalEnum;

import app.notification.ZeroPaddingAdapter;

import app.model.tse.BaseActivity;

public final class ChoiceAdapter extends ZeroPaddingAdapter {
    /**
     * Shared by every ChoiceAdapter: the Entry set styles mode 0, the plain set mode 1 and the
     * Discount set all other modes. They are read only when a new TextView is created, so they
     * must be assigned before the first getView.
     */
    public static int paddingEntry;
    public static int textSizeEntry;
    public static int textColorEntry;
    public static int padding;
    public static int textSize;
    public static int textColor;
    public static int paddingDiscount;
    public static int textSizeDiscount;
    public static int textColorDiscount;
    /**
     * 0 lists date intervals, 1 four booking options, and any other value the two discount types.
     */
    public final int mode;
    /**
     * Not set by the constructor. It must be assigned before getView, and in the discount mode it
     * must be a DiscountsActivity or the cast fails.
     */
    public Context context;

    @Override
    public final int getCount() {
        int count;
        switch (mode) {
            case 0:
                count = DateIntervalEnum.values().length;
                break;

            case 1:
                // Matches the four labelled positions 0 to 3 in getView.
                count = 4;
                break;

            default:
                count = 2;
                break;
        }
        return count;
    }

    @Override
    public final Object getItem(int position) {
        Object result;
        switch (mode) {
            case 0:
                // Only mode 0 returns a real item; a position outside the enum range throws
                // ArrayIndexOutOfBoundsException.
                result = DateIntervalEnum.values()[position];
                break;

            case 1:
                result = null;
                break;

            default:
                result = null;
                break;
        }
        return result;
    }

    @Override
    public final long getItemId(int position) {
        long itemId;
        // Every mode returns 0, so item ids cannot tell rows apart.
        switch (mode) {
            case 0:
                itemId = 0;
                break;

            case 1:
                itemId = 0;
                break;

            default:
                itemId = 0;
                break;
        }
        return itemId;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        switch (mode) {
            case 0:
                // Style is applied only to newly created views; a recycled convertView keeps its
                // earlier style and only gets new text. Text-size unit 0 means pixels.
                if (convertView == null) {
                    textView = new TextView(context);
                    textView.setTextSize(0, textSizeEntry);
                    textView.setTextColor(textColorEntry);
                    textView.setPadding(paddingEntry, paddingEntry, paddingEntry, paddingEntry);
                    textView.setSingleLine(true);
                    textView.setMaxLines(1);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    textView = (TextView) convertView;
                }
                textView.setText(DateIntervalEnum.values()[position].getLabel());
                break;

            case 1:
                Context optionContext = context;
                if (convertView == null) {
                    textView = new TextView(optionContext);
                    textView.setTextSize(0, textSize);
                    textView.setTextColor(textColor);
                    textView.setPadding(padding, padding, padding, padding);
                } else {
                    textView = (TextView) convertView;
                }
                // A position outside 0 to 3 sets no text, leaving whatever a recycled view showed
                // before.
                switch (position) {
                    case 0:
                        textView.setText(optionContext.getResources().getString(R.string.txt_productBooking_directSingle));
                        break;

                    case 1:
                        textView.setText(optionContext.getResources().getString(R.string.txt_productBooking_directMerge));
                        break;

                    case 2:
                        textView.setText(optionContext.getResources().getString(R.string.txt_productBooking_popupSingle));
                        break;

                    case 3:
                        textView.setText(optionContext.getResources().getString(R.string.txt_productBooking_popupMerge));
                        break;
                }
                break;

            default:
                BaseActivity discountActivity = (DiscountsActivity) context;
                if (convertView == null) {
                    textView = new TextView(discountActivity);
                    textView.setTextSize(0, textSizeDiscount);
                    textView.setTextColor(textColorDiscount);
                    textView.setPadding(paddingDiscount, paddingDiscount, paddingDiscount, paddingDiscount);
                } else {
                    textView = (TextView) convertView;
                }
                switch (position) {
                    case 0:
                        // getText keeps any styling held in the resource, whereas mode 1 uses
                        // getString.
                        textView.setText(discountActivity.getResources().getText(R.string.txt_discountTypeOpen));
                        break;

                    case 1:
                        textView.setText(discountActivity.getResources().getText(R.string.txt_discountTypeHidden));
                        break;
                }
                break;
        }
        return textView;
    }

    public ChoiceAdapter(int i) {
        super();
        this.mode = i;
    }
}
