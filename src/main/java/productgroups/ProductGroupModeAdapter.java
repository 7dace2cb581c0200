/*
 * Adapter over a list of Integer display-mode codes, drawing each as a plain TextView labelled
 * from a string resource. Text size, colour and padding are static, so every instance shares them,
 * and they are read only when a new view is made. getItemId returns the code itself.
 */
package productgroups;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.tse.BaseActivity;
import app.notification.ZeroPaddingAdapter;

import com.brideto.cashbox.view.productgroups.ProductGroupsActivity;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

public final class ProductGroupModeAdapter extends ZeroPaddingAdapter {
    public static int padding;
    public static int textSize;
    public static int textColor;
    /**
     * activity and modes start null and must be assigned before getCount or getView is called.
     */
    public ProductGroupsActivity activity;
    public ArrayList modes;

    @Override // android.widget.Adapter
    public final int getCount() {
        return this.modes.size();
    }

    @Override // android.widget.Adapter
    public final Object getItem(int position) {
        // Always null; the code is exposed only through getItemId.
        return null;
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        ArrayList arrayList = this.modes;
        // Positions at or past the end yield 0, the same id as code 0; a negative position still
        // throws from get.
        if (i < arrayList.size()) {
            return ((Integer) arrayList.get(i)).intValue();
        }
        return 0L;
    }

    @Override // android.widget.Adapter
    public final View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        BaseActivity activity2 = this.activity;
        if (convertView == null) {
            TextView textView2 = new TextView(activity2);
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so textSize is in pixels.
            textView2.setTextSize(0, ProductGroupModeAdapter.textSize);
            textView2.setTextColor(ProductGroupModeAdapter.textColor);
            int i = ProductGroupModeAdapter.padding;
            textView2.setPadding(i, i, i, i);
            textView = textView2;
        } else {
            textView = (TextView) convertView;
        }
        int intValue2 = ((Integer) this.modes.get(position)).intValue();
        // Codes 0 to 3 each pick a label. Any other code sets no text, so a recycled view keeps
        // its old label and a new one stays empty.
        if (intValue2 != 0) {
            if (intValue2 == 1) {
                textView.setText(activity2.getResources().getText(R.string.txt_productGroupDisplayMode_alphabeticallySortedText));
            } else if (intValue2 == 2) {
                textView.setText(activity2.getResources().getText(R.string.txt_productGroupDisplayMode_alphabeticallySortedNumber));
            } else if (intValue2 == 3) {
                textView.setText(activity2.getResources().getText(R.string.txt_productGroupDisplayMode_sortedByRating));
            }
        } else {
            textView.setText(activity2.getResources().getText(R.string.txt_productGroupDisplayMode_manuallySorted));
        }
        return textView;
    }
}
