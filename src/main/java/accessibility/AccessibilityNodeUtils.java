/*
 * Static one-line wrappers around Bundle and AccessibilityNodeInfo calls, each returning the
 * platform call's result unchanged, so callers reach those methods through one class.
 */
package accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import app.activityresult.PermissionResult;

public abstract class AccessibilityNodeUtils {

    public static Object getParcelableValue(String key, Bundle bundle) {
        return bundle.getParcelable(key, PermissionResult.class);
    }

    public static String getNodeUniqueId(AccessibilityNodeInfo node) {
        return node.getUniqueId();
    }

    public static boolean isTextSelectable(AccessibilityNodeInfo node) {
        return node.isTextSelectable();
    }
}
