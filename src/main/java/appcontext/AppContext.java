package appcontext;

import android.content.Context;

/**
 * Process-wide access to the application's Context for code that has none at hand (device drivers,
 * print helpers). MyApplication assigns the context once at start; instance and context name the
 * same holder.
 */
public final class AppContext {

    public static final AppContext instance = new AppContext();
    public static final AppContext context = instance;

    public Context application;

    private AppContext() {
    }

    /**
     * Throws IllegalStateException until MyApplication has assigned the context, so it never
     * returns null.
     */
    public final Context getContext() {
        Context current = this.application;
        if (current != null) {
            return current;
        }
        throw new IllegalStateException("AppContext: application context not set yet");
    }

    public final Context get() {
        return getContext();
    }

    public final Context getAppContext() {
        return getContext().getApplicationContext();
    }

    public static String getString(AppContext holder, int resId) {
        return holder.getContext().getString(resId);
    }
}
