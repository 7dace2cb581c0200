package windowcontrol;

import android.view.Window;
import app.dispatch2.MultiListener;

/** Window insets controller for API levels 26 to 29. */
public class WindowControllerApi26 extends ThreadState {
    public WindowControllerApi26(Window window, MultiListener keyboardListener) {
        super(window, keyboardListener);
    }
}
