package app.report2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import widget.PopupList;

/**
 * A list that drops down below an anchor view. While a touch rests on it (popupDialogClickTask)
 * or scrolls it (dismissTask) it gives up the input method and is shown again in its new size.
 */
public class PopupDialog {
    public final Context context;
    public final PopupWindow popupWindow;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PopupDismissTask dismissTask = new PopupDismissTask(this);
    public final PopupDismissTask popupDialogClickTask = new PopupDismissTask(this);
    public PopupList list;
    public ListAdapter adapter;
    public View anchor;

    public PopupDialog(Context context) {
        this.context = context;
        this.popupWindow = new PopupWindow(context);
        this.popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (list != null) {
            list.setAdapter(adapter);
        }
    }

    public void setAnchor(View anchor) {
        this.anchor = anchor;
    }

    /**
     * Shows the list below the anchor, or updates the size of a popup that is already showing.
     */
    public void show() {
        if (list == null) {
            list = new PopupList(context);
            list.setAdapter(adapter);
            popupWindow.setContentView(list);
        }
        int width = anchor != null ? anchor.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;
        if (popupWindow.isShowing()) {
            popupWindow.update(anchor, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else if (anchor != null) {
            popupWindow.setWidth(width);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.showAsDropDown(anchor);
        }
    }

    public void dismiss() {
        handler.removeCallbacks(dismissTask);
        handler.removeCallbacks(popupDialogClickTask);
        popupWindow.dismiss();
        popupWindow.setContentView(null);
        list = null;
    }
}
