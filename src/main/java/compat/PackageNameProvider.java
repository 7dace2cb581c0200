package compat;

import android.content.Context;
import android.os.Build;

/**
 * The package name under which the app's own app-op checks are made.
 */
public final class PackageNameProvider {
    private PackageNameProvider() {
    }

    public static String resolvePackageName(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            return context.getOpPackageName();
        }
        return context.getPackageName();
    }
}
