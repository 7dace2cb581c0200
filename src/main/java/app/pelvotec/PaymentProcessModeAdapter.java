/*
 * A list adapter that shows every PaymentProcessMode as a single TextView, in declaration order,
 * and uses each mode's value as its item id. Padding, text size and text color are resolved from
 * the theme once in the constructor and applied only to newly created views.
 */
package app.pelvotec;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.model.tse.UIUtility;
import app.notification.ZeroPaddingAdapter;

public final class PaymentProcessModeAdapter
        extends ZeroPaddingAdapter
{
    public final int textColor;
    public final int textSizePx;
    public final int paddingPx;
    public final PaymentProcessMode[] modes;
    
    public PaymentProcessModeAdapter(Context context)
    {
        this.modes = PaymentProcessMode.values();
        // 10 dp is converted to pixels once and used on all four sides.
        this.paddingPx = UIUtility.dpToPxWithContext(context, 10);
        this.textSizePx = UIUtility.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        this.textColor = UIUtility.getThemeColor(context, R.attr.controlTextColor);

    }
    
    @Override
    public final int getCount() {
        return this.modes.length;
    }
    
    @Override
    public final Object getItem(int position) {
        // An out-of-range position yields null instead of throwing, because array indexing throws
        // an IndexOutOfBoundsException subtype.
        try {
            return this.modes[position];
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
    }
    
    @Override
    public final long getItemId(int position) {
        try {
            // The id is the mode's value, not its position. An invalid position gives -1.
            return this.modes[position].value;
        }
        catch (IndexOutOfBoundsException e) {
            return -1;
        }
    }
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        // Only new views are styled. A recycled view keeps its earlier styling and just gets new
        // text.
        if (convertView == null) {
            view = new TextView(parent.getContext());
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the theme's pixel size is used as is and
            // not scaled again.
            view.setTextSize(0, this.textSizePx);
            view.setTextColor(this.textColor);
            view.setPadding(this.paddingPx, this.paddingPx, this.paddingPx, this.paddingPx);
        }
        else {
            view = (TextView)convertView;
        }
        view.setText(this.modes[position].labelResId);
        return view;
    }
}
