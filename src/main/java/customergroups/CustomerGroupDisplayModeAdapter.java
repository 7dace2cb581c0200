/*
 * Shows customer-group display modes as plain text rows in a dropdown-style adapter. displayModes
 * holds Integer mode codes and activity supplies resources. Both must be assigned before the
 * adapter is used.
 */
package customergroups;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.notification.ZeroPaddingAdapter;

import com.brideto.cashbox.view.customergroups.CustomerGroupsActivity;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

public final class CustomerGroupDisplayModeAdapter extends ZeroPaddingAdapter {

    public ArrayList displayModes;
    /**
     * The text size, color and padding fields are static, so they are shared by every instance.
     * They default to 0 and must be set before rows are created.
     */
    public static int textSizePx = 0;
    public static int textColor = 0;
    public CustomerGroupsActivity activity;
    public static int paddingPx = 0;

    @Override
    public final int getCount() {
        return displayModes.size();
    }

    @Override
    public final Object getItem(int position) {
        // Rows carry no item object. Callers read the mode code through getItemId.
        return null;
    }

    @Override
    public final long getItemId(int position) {
        // The ID is the mode code at that position, or 0 past the end. For example, [0, 3] at
        // position 1 gives 3.
        return (long)(position < this.displayModes.size() ? (Integer)this.displayModes.get(position) : 0);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        CustomerGroupsActivity currentActivity = this.activity;
        TextView textView;
        // Size, color and padding are applied only to newly created views. Later changes to the
        // static fields don't reach recycled views.
        if (convertView == null) {
            textView = new TextView(currentActivity);
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so textSizePx is taken as raw pixels.
            textView.setTextSize(0, (float)textSizePx);
            textView.setTextColor(textColor);
            textView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        } else {
            textView = (TextView)convertView;
        }

        // Codes 0 to 5 each pick one label. Any other code sets no text, so a recycled view keeps
        // its previous label.
        switch((Integer)this.displayModes.get(position)) {
            case 0:
                textView.setText(currentActivity.getResources().getText(R.string.txt_customerGroupDisplayMode_manuallySorted));
                break;
            case 1:
                textView.setText(currentActivity.getResources().getText(R.string.txt_customerGroupDisplayMode_alphabeticallySortedName1));
                break;
            case 2:
                textView.setText(currentActivity.getResources().getText(R.string.txt_customerGroupDisplayMode_alphabeticallySortedName2));
                break;
            case 3:
                textView.setText(currentActivity.getResources().getText(R.string.txt_customerGroupDisplayMode_graphically));
                break;
            case 4:
                textView.setText(currentActivity.getResources().getText(R.string.txt_customerGroupDisplayMode_sortedByRating));
                break;
            case 5:
                textView.setText(currentActivity.getResources().getText(R.string.txt_customerGroupDisplayMode_sortedByCustomerNumber));
                break;
            default:
        }

        return textView;
    }
}
