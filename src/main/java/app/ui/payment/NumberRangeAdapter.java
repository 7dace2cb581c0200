/*
 * Adapts an inclusive integer range to single-line TextViews, counting up from minValue in mode 0
 * and down from maxValue in mode 1. The no-argument constructor gives mode 0 and leaves context
 * and bounds for the caller to set. The Context constructor gives mode 1, fills the shared plain
 * styling statics and sets the range from 2014 up to the current time's getYear().
 */
package app.ui.payment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.async.SystemClock2;

import app.notification.ZeroPaddingAdapter;

import app.model.tse.UIUtility;

public final class NumberRangeAdapter extends ZeroPaddingAdapter {
    /**
     * Shared by all instances: the Small set styles mode 0 and is never assigned here. The plain
     * set is overwritten by every call to the Context constructor.
     */
    public static int paddingSmall;
    public static int textSizeSmall;
    public static int textColorSmall;
    public static int padding;
    public static int textSize;
    public static int textColor;
    public final int mode;
    /**
     * Both bounds are inclusive: min 3 and max 7 give 5 rows, and a max below min gives zero or a
     * negative count.
     */
    public int minValue;
    public int maxValue;
    public Context context;

    @Override
    public final int getCount() {
        int maximum;
        int minimum;
        switch (mode) {
            case 0:
                minimum = minValue;
                maximum = maxValue;
                break;

            default:
                minimum = minValue;
                maximum = maxValue;
                break;
        }
        return (maximum - minimum) + 1;
    }

    @Override
    public final Object getItem(int position) {
        switch (mode) {
            case 0:
                // With min 3 and max 7, position 0 is 3 in mode 0 and 7 in mode 1; the int comes
                // back boxed as an Integer.
                return minValue + position;

            default:
                return maxValue - position;
        }
    }

    @Override
    public final long getItemId(int position) {
        switch (mode) {
            case 0:
                return 0;

            default:
                return 0;
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        switch (mode) {
            case 0:
                if (convertView == null) {
                    textView = new TextView(context);
                    textView.setTextSize(0, textSizeSmall);
                    textView.setTextColor(textColorSmall);
                    textView.setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
                    textView.setSingleLine(true);
                    textView.setMaxLines(1);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    textView = (TextView) convertView;
                }
                // Uses the same arithmetic as getItem, so the shown text and the returned value
                // match for each position.
                textView.setText(Integer.toString(minValue + position));
                break;

            default:
                if (convertView == null) {
                    textView = new TextView(context);
                    textView.setTextSize(0, textSize);
                    textView.setTextColor(textColor);
                    textView.setPadding(padding, padding, padding, padding);
                    textView.setSingleLine(true);
                    textView.setMaxLines(1);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    textView = (TextView) convertView;
                }
                textView.setText(Integer.toString(maxValue - position));
                break;
        }
        return textView;
    }

    /**
     * Leaves context null and both bounds 0, giving one row with value 0 until the caller sets
     * context and the range.
     */
    public NumberRangeAdapter() {
        super();
        mode = 0;
    }

    public NumberRangeAdapter(Context context) {
        super();
        this.mode = 1;
        this.minValue = 0;
        this.maxValue = 0;

        this.context = context;
        padding = UIUtility.dpToPx(10);
        textSize = UIUtility.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        textColor = UIUtility.getThemeColor(context, R.attr.controlTextColor);

        // The descending mode lists the value from getYear() first and 2014 last.
        minValue = 2014;
        maxValue = SystemClock2.getCurrentTime().getYear();
    }
}
