package platform;

import android.os.Build;

/**
 * The Android API level the app runs on.
 */
public final class SdkInfo {

    public static final Integer sdkVersion = Build.VERSION.SDK_INT;

    private SdkInfo() {
    }
}
