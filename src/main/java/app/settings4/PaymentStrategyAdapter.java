/*
 * Spinner-style adapter that shows every PaymentStrategy, in declaration order, as a plain
 * TextView built in code. Padding, text size and text color are resolved once from the theme in
 * the constructor and reused for each view. FORCE_INPUT is struck through unless
 * forceInputStrikeDisabled is set.
 */
package app.settings4;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.model.tse.UIUtility;
import app.notification.ZeroPaddingAdapter;

public final class PaymentStrategyAdapter
        extends ZeroPaddingAdapter {
    public final PaymentStrategy[] strategies = PaymentStrategy.values();
    public final Context context;
    public final int paddingPx;
    public final int textSizePx;
    public final int textColor;
    /**
     * While false, the FORCE_INPUT entry is drawn struck through. The flag is only read in
     * getView, so a change shows on the next redraw.
     */
    public boolean forceInputStrikeDisabled = false;

    public PaymentStrategyAdapter(Context context) {
        this.context = context;
        // Padding is converted from 10 dp to pixels once; text size and color come from the theme
        // attributes of the given context.
        this.paddingPx = UIUtility.dpToPx(10);
        this.textSizePx = UIUtility.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        this.textColor = UIUtility.getThemeColor(context, R.attr.controlTextColor);
    }

    @Override
    public int getCount() {
        return strategies.length;
    }

    @Override
    public Object getItem(int position) {
        // ArrayIndexOutOfBoundsException is a subclass of IndexOutOfBoundsException, so a position
        // such as -1 or getCount() returns null instead of throwing. getView has no such guard.
        try {
            return strategies[position];
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = null;
        if (convertView == null) {
            textView = new TextView(context);
            // The theme dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from being
            // scaled again.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
            textView.setTextColor(textColor);
            textView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        } else {
            textView = (TextView) convertView;
        }

        PaymentStrategy strategy = strategies[position];
        // Recycled TextViews keep their paint flags, so the strike-through is explicitly cleared
        // for every other entry.
        if (!forceInputStrikeDisabled && strategy == PaymentStrategy.FORCE_INPUT) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        textView.setText(strategy.labelResId);
        return textView;
    }
}
