package v0;

import android.view.View;
import android.view.Window;

import app.dispatch2.MultiListener;

/**
 * System bar control through the system UI flags from API 26 on, which also colour the
 * navigation bar icons.
 */
public class h1_2 extends g1_2 {

    public h1_2(Window window, MultiListener keyboardController) {
        super(window, keyboardController);
    }

    @Override
    public void k0(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }
}
