/*
 * Key handler shared by two screens: kind 0 lets Escape cancel a PasswordActivity, and other kinds
 * let Enter run a SelectionDialog's pending search at once.
 */
package app.notification;

import android.view.KeyEvent;
import android.view.View;

import app.pelsavio.TaskDispatcher;

import com.brideto.cashbox.view.general.PasswordActivity;

public final class PasswordKeyListener implements View.OnKeyListener {
    public final int kind;
    public final Object owner;

    public PasswordKeyListener(int paramInt, Object paramObject) {
        this.kind = paramInt;
        this.owner = paramObject;
    }

    @Override
    public boolean onKey(View paramView, int paramInt, KeyEvent paramKeyEvent) {
        boolean bool = false;
        switch (kind) {
            case 0:
                break;
            default:
                // owner must be a SelectionDialog here and a PasswordActivity for kind 0, or the
                // cast throws ClassCastException.
                TaskDispatcher runnable = ((SelectionDialog)owner).taskDispatcher;
                // 66 = KEYCODE_ENTER
                if (paramKeyEvent.getKeyCode() == 66) {
                    ((SelectionDialog)owner).searchEditText.removeCallbacks(runnable);
                    // Pending posts of the dispatcher on the edit text are dropped first, so the
                    // search is not run again later.
                    runnable.run();
                    // Enter counts as consumed only when autoSelectIfSingle returns true.
                    bool = ((SelectionDialog)owner).autoSelectIfSingle();
                }
                return bool;

        }
        PasswordActivity passwordActivity = (PasswordActivity)owner;
        // 111 = KEYCODE_ESCAPE
        if (paramInt == 111) {
            // Escape cancels only while the cancel button is VISIBLE (0).
            if (passwordActivity.cancelButton.getVisibility() == 0) {
                passwordActivity.cancel();
                return true;
            }
        } else {
            return false;
        }
        return false;
    }
}
