package windowcontrol;

import android.view.Window;
import app.dispatch2.MultiListener;

/** Window insets controller for API level 35 and up. */
public class WindowControllerApi35 extends WindowControllerApi30 {
    public WindowControllerApi35(Window window, MultiListener keyboardListener) {
        super(window, keyboardListener);
    }
}
