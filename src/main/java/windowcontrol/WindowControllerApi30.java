package windowcontrol;

import android.view.Window;
import android.view.WindowInsetsController;
import app.dispatch2.MultiListener;

/** Window insets controller for API levels 30 to 34: works through the window's platform controller. */
public class WindowControllerApi30 extends ThreadState {
    public final WindowInsetsController controller;

    public WindowControllerApi30(Window window, MultiListener keyboardListener) {
        super(window, keyboardListener);
        this.controller = window.getInsetsController();
    }
}
