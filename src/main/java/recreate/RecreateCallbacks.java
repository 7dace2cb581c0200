package recreate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.handlers.BackgroundTask;

/**
 * Watches an activity that is being recreated through the platform's relaunch call (Android 8.x).
 * When the old instance is destroyed without having been started again, its stop is queued at the
 * front of the main thread so that it stops before it is paused for good.
 */
public final class RecreateCallbacks implements Application.ActivityLifecycleCallbacks {
    /** The token of the activity being recreated; set on the main thread once the relaunch is posted. */
    public Object e;
    private Activity activity;
    private final int activityHash;
    private boolean started = false;
    private boolean destroyed = false;
    private boolean stopQueued = false;

    public RecreateCallbacks(Activity activity) {
        this.activity = activity;
        this.activityHash = activity.hashCode();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (this.activity == activity) {
            started = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (destroyed && !stopQueued && !started && queueStop(e, activityHash, activity)) {
            stopQueued = true;
            e = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
            destroyed = true;
        }
    }

    /** Queues performStopActivity for the paused activity if it is the one being recreated. */
    private static boolean queueStop(Object token, int hash, Activity activity) {
        try {
            Object activityToken = ActivityRecreator.tokenMap.get(activity);
            if (activityToken != token || activity.hashCode() != hash) {
                return false;
            }
            Object activityThread = ActivityRecreator.recordMap.get(activity);
            ActivityRecreator.handler.postAtFrontOfQueue(new BackgroundTask(activityToken, activityThread, 10));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
