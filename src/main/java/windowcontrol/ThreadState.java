package windowcontrol;

import android.view.Window;
import app.dispatch2.MultiListener;

/**
 * Window insets controller for API levels below 26: the window whose system bars it controls and
 * the listener over the view that owns the soft keyboard.
 */
public class ThreadState {
    public final Window window;
    public final MultiListener keyboardListener;

    public ThreadState(Window window, MultiListener keyboardListener) {
        this.window = window;
        this.keyboardListener = keyboardListener;
    }
}
