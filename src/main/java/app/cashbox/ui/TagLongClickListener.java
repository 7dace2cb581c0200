/*
 * A long press shows the details of the ActionCommand in the view's tag, and returning true
 * consumes the event.
 */
package app.cashbox.ui;

import android.view.View;

import app.cashbox.dialog.ActionCommand;

public final class TagLongClickListener implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View v) {
        ((ActionCommand) v.getTag()).showDetails();
        return true;
    }
}
