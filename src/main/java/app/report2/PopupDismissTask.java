package app.report2;

import android.widget.PopupWindow;

/**
 * Lets a drop-down popup that is in use by a touch give up the input method and shows it again in
 * the resulting size.
 */
public final class PopupDismissTask implements Runnable {
    public final PopupDialog popupDialog;

    public PopupDismissTask(PopupDialog popupDialog) {
        this.popupDialog = popupDialog;
    }

    @Override
    public void run() {
        PopupWindow popupWindow = popupDialog.popupWindow;
        if (popupDialog.list != null && popupDialog.list.isAttachedToWindow()
                && popupDialog.list.getCount() > popupDialog.list.getChildCount()) {
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            popupDialog.show();
        }
    }
}
