/*
 * Gives activity lifecycle callbacks a base in which each method only passes the activity, plus
 * the outState bundle when saving, to ObjectUtils.requireNonNull, and does nothing more. A
 * subclass overrides just the events it needs.
 */
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import support.types.ObjectUtils;

public abstract class g_2 implements Application.ActivityLifecycleCallbacks {
    /**
     * A subclass that overrides a method without calling super drops that method's null checks.
     */
    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // savedInstanceState is not checked, because it is null for an activity created without
        // saved state.
        ObjectUtils.requireNonNull(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
        ObjectUtils.requireNonNull(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
        ObjectUtils.requireNonNull(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        ObjectUtils.requireNonNull(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        ObjectUtils.requireNonNull(activity, "activity");
        // Unlike savedInstanceState on create, outState is checked as well, since the platform
        // hands over a bundle to fill here.
        ObjectUtils.requireNonNull(outState, "outState");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        ObjectUtils.requireNonNull(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        ObjectUtils.requireNonNull(activity, "activity");
    }
}
