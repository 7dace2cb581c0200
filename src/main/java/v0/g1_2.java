/*
 * Drives how the system bars look and show by changing bits in the decor view's system UI flags;
 * every method goes through setFlag, which reads the current flags and sets or clears only the
 * given bits.
 */
package v0;

import android.os.Build;
import android.view.View;
import android.view.Window;

import app.dispatch2.MultiListener;

/**
 * System bar control through the decor view's system UI flags (below API 26: the navigation bar
 * icons keep their colour).
 */
public class g1_2 extends p2.l {
    public final Window window;
    public final MultiListener keyboardController;

    public g1_2(Window window, MultiListener keyboardController) {
        this.window = window;
        this.keyboardController = keyboardController;
    }

    public final void setFlag(int flag, boolean on) {
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }

    @Override
    public void j0(boolean light) {
        // The light status bar flag exists only from API 23, so older versions leave the status
        // bar as it is.
        if (Build.VERSION.SDK_INT >= 23) {
            setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
        }
    }

    /**
     * Nothing is done here; h1_2 overrides this to set the light navigation bar flag.
     */
    @Override
    public void k0(boolean light) {
    }

    @Override
    public void l0() {
        // IMMERSIVE is cleared so that only the sticky mode stays set.
        setFlag(View.SYSTEM_UI_FLAG_IMMERSIVE, false);
        setFlag(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, true);
    }

    @Override
    public void K() {
        setFlag(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, true);
    }
}
