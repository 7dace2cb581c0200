/*
 * Registers the given lifecycle callbacks on a single activity, so that only that activity's
 * events reach them, after null checks on both arguments.
 */
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;

import support.types.ObjectUtils;

public abstract class c0_2 {
    public static final void a(Activity activity, Application.ActivityLifecycleCallbacks callbacks) {
        ObjectUtils.requireNonNull(activity, "activity");
        ObjectUtils.requireNonNull(callbacks, "callback");
        activity.registerActivityLifecycleCallbacks(callbacks);
    }
}
