/*
 * Looks up the default display of a context through its window manager service.
 */
package display;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

/**
 * The display a context shows on.
 */
public final class DisplayProvider {

    /**
     * No instances; only the static lookup is used.
     */
    private DisplayProvider() {
    }

    public static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
