/*
 * Drives how the system bars look and show through the window's WindowInsetsController; each
 * method fetches the controller again and does nothing when the window returns null.
 */
package v0;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import app.dispatch2.MultiListener;

/**
 * System bar control through the window's insets controller (API 30 on).
 */
public class i1_2 extends p2.l {
    public final Window window;
    public final MultiListener keyboardController;

    public i1_2(Window window, MultiListener keyboardController) {
        this.window = window;
        this.keyboardController = keyboardController;
    }

    public final void setAppearance(int appearance, boolean on) {
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            // The second argument is the mask of bits to change, so passing 0 clears that bit and
            // passing appearance sets it; other appearance bits keep their values.
            controller.setSystemBarsAppearance(on ? appearance : 0, appearance);
        }
    }

    @Override
    public void j0(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
    }

    @Override
    public void k0(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
    }

    @Override
    public void l0() {
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            // After K hides them, the bars come back only briefly when the user swipes from the
            // edge.
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    @Override
    public void K() {
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            // systemBars covers the status, navigation and caption bars.
            controller.hide(WindowInsets.Type.systemBars());
        }
    }
}
