package androidx.lifecycle;

import android.app.Activity;

import support.types.ObjectUtils;

public final class g0_2 {
    /**
     * Each call registers a new h0_2.a_2, so calling twice for one activity registers two
     * callbacks.
     */
    public static void a(Activity activity) {
        ObjectUtils.requireNonNull(activity, "activity");
        activity.registerActivityLifecycleCallbacks(new h0_2.a_2());
    }
}
