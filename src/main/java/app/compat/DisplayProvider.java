package app.compat;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

/**
 * Runtime permission checks and requests.
 */
public final class DisplayProvider {

    private DisplayProvider() {
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /** Whether the app should explain why it needs the permission before asking again. */
    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
