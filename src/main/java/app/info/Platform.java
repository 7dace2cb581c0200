package app.info;

import android.os.Build;

/**
 * The platform an app runs on, with its API level, as reported to the remote service.
 */
public enum Platform {
    ANDROID(Build.VERSION.SDK_INT);

    public final int level;

    Platform(int level) {
        this.level = level;
    }
}
