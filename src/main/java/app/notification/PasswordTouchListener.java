/*
 * Touch listener that swallows touches, so an enabled view's own onTouchEvent is skipped.
 */
package app.notification;

import android.view.MotionEvent;
import android.view.View;

public final class PasswordTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
        // consumes every touch event
        return true;
    }
}
