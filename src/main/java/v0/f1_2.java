package v0;

import android.os.Build;
import android.view.WindowInsets;

/**
 * The window insets that a view is given. Through a, f(typeMask) gives the insets of the kinds in
 * the mask (1 status bars, 2 navigation bars, 4 caption bar, 8 input method, 128 display cutout,
 * 512 system overlays ...); b is the platform object.
 */
public final class f1_2 {

    public final Impl a;
    public final WindowInsets b;

    public f1_2(WindowInsets insets) {
        this.b = insets;
        this.a = new Impl(insets);
    }

    /** Reads the insets of the platform object. */
    public static final class Impl {

        private final WindowInsets insets;

        Impl(WindowInsets insets) {
            this.insets = insets;
        }

        /** The insets of the kinds in the mask, combined (the largest per edge). */
        public o0.c_2 f(int typeMask) {
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets i = insets.getInsets(typeMask);
                return new o0.c_2(i.left, i.top, i.right, i.bottom);
            }
            // Before API 30 only the system window insets (bars and input method) are known.
            return new o0.c_2(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
    }
}
