package compat;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import androidx.appcompat.view.ActionMode;
import androidx.core.view.ViewPropertyAnimatorCompat;

/**
 * The window-side state of an activity's support action mode: the window and its content root
 * (subDecor), the action mode with its bar view (or popup and the runnable that shows it), the
 * fade animation of the bar, and the callback told when a mode ends.
 */
public final class DelegateImpl {
    public Window window;
    public ViewGroup subDecor;
    public Object appCompatCallback;
    public ActionMode actionMode;
    public View actionModeView;
    public PopupWindow actionModePopup;
    public Runnable showActionModePopup;
    public ViewPropertyAnimatorCompat fadeAnim;
    /** Whether a back press ends the action mode; true while one is shown. */
    public boolean backEndsActionMode;

    /** Brings backEndsActionMode up to date after the action mode started or ended. */
    public void updateBackCallback() {
        backEndsActionMode = actionMode != null;
    }
}
