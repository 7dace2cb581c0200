package app.report2;

import android.graphics.PorterDuff;

/**
 * Shared settings of drawable tinting; the class object also serves as the lock around the tint
 * filter cache.
 */
public final class AppCompatDrawableManager {
    /** The blend mode a tint uses when none is given. */
    public static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;

    private AppCompatDrawableManager() {
    }
}
