/*
 * Holds one shared application Context and small state values in a process-wide singleton.
 * INSTANCE and instance refer to the same object, whose state starts at 1.
 */
package app.log;

import android.content.Context;

public final class AppContextHolder {

    public static final AppContextHolder INSTANCE;
    public Context context;
    public int state;
    /** The keyboard type from the settings (KEYBOARD_TYPE), as its code. */
    public int keyboardType;

    static {
        AppContextHolder holder = new AppContextHolder();
        holder.state = 1;
        INSTANCE = holder;
    }

    public static final AppContextHolder instance = INSTANCE;

    /**
     * Throws IllegalStateException until context has been assigned, so the assignment must happen
     * before any call.
     */
    public final Context getContext() {
        Context context = this.context;
        if (context != null) {
            return context;
        }
        throw new IllegalStateException();
    }
}
