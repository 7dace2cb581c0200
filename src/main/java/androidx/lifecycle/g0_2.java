package androidx.lifecycle;

import android.app.Activity;

import support.types.ObjectUtils;

public final class g0_2 {
    /**
     * Each call registers a new ReportFragment.LifecycleCallbacks, so calling twice for one activity registers two
     * callbacks.
     */
    public static void a(Activity activity) {
        ObjectUtils.requireNonNull(activity, "activity");
        activity.registerActivityLifecycleCallbacks(new ReportFragment.LifecycleCallbacks());
    }
}
