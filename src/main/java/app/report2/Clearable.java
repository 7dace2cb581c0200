package app.report2;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Helpers for drawables loaded from attributes: the tint mode attribute's value and the state of
 * a drawable that is shown again.
 */
public final class Clearable {
    private Clearable() {
    }

    /**
     * Makes the drawable pick up its current state again (a drawable container can keep the
     * state of the view it was shown in before).
     */
    public static void fixDrawable(Drawable drawable) {
        int[] state = drawable.getState();
        if (state == null || state.length == 0) {
            drawable.setState(new int[]{android.R.attr.state_checked});
        } else {
            drawable.setState(new int[0]);
        }
        drawable.setState(state);
    }

    /** The tint mode of the android:tintMode attribute value, or the default. */
    public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
        switch (value) {
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
            default:
                return defaultMode;
        }
    }
}
