/*
 * Turns any soft-keyboard editor action on a text field into a key event with key code 66,
 * Android's Enter key code, and dispatches it to the activity. It returns whether the activity
 * handled the event.
 */
package app.pelsavio;

import android.view.KeyEvent;
import android.widget.TextView;

import com.brideto.cashbox.view.pelsavio.PelsaVioActivity;

public final class CustomerEditorActionListener implements TextView.OnEditorActionListener {
    public final PelsaVioActivity activity;

    public CustomerEditorActionListener(PelsaVioActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return this.activity.dispatchKeyEvent(new KeyEvent(actionId, 66));
    }
}
