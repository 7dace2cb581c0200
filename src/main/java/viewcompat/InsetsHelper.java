package viewcompat;

import android.view.View;

/**
 * Window inset helpers for views.
 */
public final class InsetsHelper {
    private InsetsHelper() {
    }

    /** Asks for the window insets to be dispatched to the view again. */
    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
