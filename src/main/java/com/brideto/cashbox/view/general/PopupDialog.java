/*
 * Wraps a content view in a PopupWindow that is built anew on each show(), so the setters only
 * take effect on the next show(). show() finds the hosting activity from the context and places
 * the popup at top-start of its decor view. dismiss() only closes the window of the last
 * successful show().
 */
package com.brideto.cashbox.view.general;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import app.model.tse.BaseActivity;
import app.model.tse.UIUtility;

/**
 * A small popup that shows a content view at a screen position, shifted right by offsetX. Width
 * is in dp. A cancelable popup closes when touched outside. Without animation it appears at once.
 */
public class PopupDialog {
    public final Context context;
    public View content;
    public PopupWindow popupWindow;
    /**
     * Kept in dp; show converts it and adds it to x, while x and y are used as given.
     */
    public int offsetX;
    /**
     * Stays WRAP_CONTENT until setWidth stores a width converted from dp.
     */
    public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    public boolean cancelable = true;
    public boolean showTitle = true;
    public boolean animated = true;
    public int x;
    public int y;

    public PopupDialog(Context context) {
        this.context = context;
    }

    public void setContent(View content) {
        this.content = content;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setWidth(int widthDp) {
        this.width = UIUtility.dpToPx(widthDp);
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void show() {
        Activity activity = BaseActivity.findActivity(context);
        // With no activity there is no window to attach to, so show returns and popupWindow keeps
        // its earlier value.
        if (activity == null || content == null) {
            return;
        }
        // The last argument makes the window focusable only when it is cancelable.
        popupWindow = new PopupWindow(content, width, ViewGroup.LayoutParams.WRAP_CONTENT, cancelable);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(cancelable);
        if (!animated) {
            // Style 0 turns off the window's enter and exit animations.
            popupWindow.setAnimationStyle(0);
        }
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.START, x + UIUtility.dpToPx(offsetX), y);
    }

    public void dismiss() {
        // popupWindow is null until a show gets past its early return.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
