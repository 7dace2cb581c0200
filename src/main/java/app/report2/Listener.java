package app.report2;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.appcompat.widget.TintInfo;

/**
 * Applies a stored tint to a drawable for the view's current drawable state.
 */
public final class Listener {

    private Listener() {
    }

    /**
     * The tint list's colour for the state goes on the drawable as a colour filter, blended with the
     * tint mode or, without one, AppCompatDrawableManager.DEFAULT_MODE. A tint with neither list
     * nor mode clears the filter.
     */
    public static void tintDrawable(Drawable drawable, TintInfo tint, int[] state) {
        if (tint.mHasTintList || tint.mHasTintMode) {
            ColorStateList tintList = tint.mHasTintList ? tint.mTintList : null;
            PorterDuff.Mode mode = tint.mHasTintMode ? tint.mTintMode : AppCompatDrawableManager.DEFAULT_MODE;
            drawable.setColorFilter(tintList == null || mode == null ? null
                    : ResourceManagerInternal.getPorterDuffColorFilter(tintList.getColorForState(state, 0), mode));
        } else {
            drawable.clearColorFilter();
        }
        // Older platforms do not redraw on a filter change by themselves.
        if (Build.VERSION.SDK_INT <= 23) {
            drawable.invalidateSelf();
        }
    }
}
