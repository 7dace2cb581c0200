package compat;

import android.content.Context;
import android.os.Process;

/**
 * Whether the app holds a permission: 0 (PERMISSION_GRANTED) or -1 (PERMISSION_DENIED).
 */
public final class PermissionCompat {
    private PermissionCompat() {
    }

    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
