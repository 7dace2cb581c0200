/*
 * Forwards drawable lookups to a wrapped appcompat ResourceManagerInternal instance, and colour
 * filter lookups to appcompat's static method, so the tint code in this package calls a single
 * type.
 */
package app.report2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * The drawable and colour filter cache that the tint tables draw from: appcompat's
 * ResourceManagerInternal.
 */
public final class ResourceManagerInternal {
    public final androidx.appcompat.widget.ResourceManagerInternal manager;

    public ResourceManagerInternal(androidx.appcompat.widget.ResourceManagerInternal manager) {
        this.manager = manager;
    }

    public Drawable getDrawable(Context context, int resId) {
        return manager.getDrawable(context, resId);
    }

    /**
     * Static, so Listener.tintDrawable can get a filter without holding an instance of this class.
     */
    public static PorterDuffColorFilter getPorterDuffColorFilter(int color, PorterDuff.Mode mode) {
        return androidx.appcompat.widget.ResourceManagerInternal.getPorterDuffColorFilter(color, mode);
    }
}
