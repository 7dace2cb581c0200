package adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.model.tse.UIUtility;
import app.notification.ZeroPaddingAdapter;

/**
 * The display modes of a scale: 0 shows the weight on demand, 1 always. The item id of a row is the
 * mode stored in the settings; getPositionForId maps a stored mode back to its row.
 */
public final class DriverSettings extends ZeroPaddingAdapter {
    private static final int[] MODE_IDS = {0, 1};
    private final String[] labels;
    private final int padding;
    private final int textSize;
    private final int textColor;

    public DriverSettings(Context context) {
        this.labels = new String[]{
                context.getString(R.string.lbl_scaleDisplayModeOnDemand),
                context.getString(R.string.lbl_scaleDisplayModeAlways)};
        this.padding = UIUtility.dpToPxWithContext(context, 10);
        this.textSize = UIUtility.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        this.textColor = UIUtility.getThemeColor(context, R.attr.controlTextColor);
    }

    /** The row of the given mode, or -1 when no row has it. */
    public int getPositionForId(int id) {
        for (int i = 0; i < MODE_IDS.length; i++) {
            if (MODE_IDS[i] == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        return MODE_IDS[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            textView = new TextView(parent.getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setTextColor(textColor);
            textView.setPadding(padding, padding, padding, padding);
        } else {
            textView = (TextView) convertView;
        }
        textView.setText(labels[position]);
        return textView;
    }
}
