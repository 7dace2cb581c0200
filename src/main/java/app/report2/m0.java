package app.report2;

import android.content.Context;
import android.widget.ListAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.ListPopupWindow;

/**
 * The drop-down list of a spinner: b0 is the spinner it belongs to and Y the adapter of its
 * entries. A click on an entry selects it in the spinner and closes the list.
 */
public class m0 extends ListPopupWindow {
    public Spinner b0;
    public ListAdapter Y;

    public m0(Context context) {
        super(context);
    }
}
