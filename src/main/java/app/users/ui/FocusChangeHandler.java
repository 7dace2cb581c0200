/*
 * Saves the edited user when a field's focus changes; the mode given to the constructor decides
 * how.
 */
package app.users.ui;

import android.view.View;

import com.brideto.cashbox.view.users.UsersActivity;

public final class FocusChangeHandler implements View.OnFocusChangeListener {
    private final int mode;
    private final UsersActivity activity;

    public FocusChangeHandler(UsersActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(final View v, final boolean hasFocus) {
        // Mode 0 saves, refreshes the list and updates the view whenever focus changes either way.
        // Any other mode saves and updates the view only when focus is lost, and does not refresh
        // the list.
        switch(mode) {
            case 0:
                activity.saveEntity();
                activity.refreshList();
                activity.updateView();
                break;
            default:
                if (!hasFocus) {
                    activity.saveEntity();
                    activity.updateView();
                }
        }
    }

}
