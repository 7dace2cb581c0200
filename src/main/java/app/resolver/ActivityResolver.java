/*
 * Resolves Intents to activities through the PackageManager of the application reached by casting
 * the inherited field b to HasApplication, and looks up single activities by ComponentName. Each
 * query picks between the flag-object overload added in API 33 and the older int-flag form by the
 * running SDK level. getActivityInfo only delegates to getComponentInfo, and any failure of that
 * lookup, checked or not, reaches the caller unwrapped.
 */
package app.resolver;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import androidx.fragment.app.m_2;

import app.data.HasApplication;

import java.util.List;

public final class ActivityResolver extends m_2 {
    @Override
    public final ComponentInfo a(ResolveInfo info) {
        // For an activity match the component details sit in activityInfo, whose packageName
        // ComponentFinder reads.
        return info.activityInfo;
    }

    @Override
    public final List b(Intent intent) {
        PackageManager packageManager = ((HasApplication) b).getApplication().getPackageManager();
        if (Build.VERSION.SDK_INT >= 33) {
            return packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0));
        }
        return packageManager.queryIntentActivities(intent, 0);
    }

    public final ComponentInfo getComponentInfo(ComponentName name) {
        // Catches Throwable so that a checked PackageManager.NameNotFoundException from
        // getActivityInfo reaches the caller unchanged, with no wrapping.
        try {
            PackageManager packageManager = ((HasApplication) b).getApplication().getPackageManager();
            if (Build.VERSION.SDK_INT >= 33) {
                return packageManager.getActivityInfo(name, PackageManager.ComponentInfoFlags.of(131072));
            }
            return packageManager.getActivityInfo(name, 131072);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** The activity's info (with its exported flag), under the name the ping support uses. */
    public final ComponentInfo getActivityInfo(ComponentName name) {
        return getComponentInfo(name);
    }

    public ActivityResolver(int type, Object owner) {
        super(type, owner);
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the original object be thrown as is; the RuntimeException return
        // type only lets callers write throw rethrow(...), and no value is ever returned.
        throw (T) thrown;
    }
}
