/*
 * One shared instance, reached through get, passes each resource id straight to the given
 * context's getDrawable.
 */
package drawables;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Loads drawables for a context, themed by it.
 */
public final class DrawableManager {

    /**
     * Created when the class loads; the manager holds no state of its own.
     */
    private static final DrawableManager INSTANCE = new DrawableManager();

    private DrawableManager() {
    }

    public static DrawableManager get() {
        return INSTANCE;
    }

    public Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
