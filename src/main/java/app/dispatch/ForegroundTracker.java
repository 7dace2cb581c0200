/*
 * Tracks whether the app has a resumed activity by listening to Activity lifecycle and component
 * callbacks, which the constructor registers and dispose unregisters. onActivityResumed stores the
 * activity weakly and stamps lastResumedAt, while pause, stop and destroy go through
 * onActivityGone, which clears that state only for the current activity. Each change runs
 * notifyChange, which logs the new state and offers it to every registered listener, dropping
 * those that return true. isForeground falls back to the configured enabledFlag until the first
 * lifecycle event sets backgroundSince. dispose also makes isExpired true, so dispatch code that
 * checks Expirable targets skips work aimed at this tracker.
 */
package app.dispatch;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import app.connection.ClientConnector;
import app.data.ServerTimestamp;
import app.log2.DelegatingLogger;
import app.payment.ClientOptions;
import app.tls.AbstractConverter;
import logging.LogRecord2;
import logging.ExceptionLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2, Disposable {
    /**
     * Stays null until the first resume or the first departure of a non-current activity; once
     * set, nothing here clears it, and from then on isForeground depends only on lastResumedAt.
     */
    public volatile Long backgroundSince;
    public final ClientOptions config;
    /**
     * Held weakly so that a tracked activity can still be garbage collected when no callback
     * clears the reference.
     */
    public volatile WeakReference<Activity> activityRef;
    public final PaymentClient context;
    public final Application application;
    /**
     * A concurrent set; notifyChange copies it before iterating, so removals during a notification
     * do not disturb the loop.
     */
    public final Set<jb.q_2> listeners;
    /**
     * Set only by dispose and reported by isExpired.
     */
    public boolean stopped;
    /**
     * Non-null while an activity is resumed, holding the time of the latest onActivityResumed.
     */
    public volatile Long lastResumedAt;

    public ForegroundTracker(PaymentClient paymentClient) {
        this.context = paymentClient;
        this.config = paymentClient.config;
        final Application application = this.config.application;
        this.application = application;
        this.listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
        application.registerActivityLifecycleCallbacks(this);
        application.registerComponentCallbacks(this);
    }

    @Override
    public final boolean isExpired() {
        return this.stopped;
    }

    /**
     * Before any lifecycle event the configured flag is returned, and it may itself be null. After
     * a resume both fields are set, giving TRUE, and after the current activity pauses
     * lastResumedAt is null, giving FALSE.
     */
    public final Boolean isForeground() {
        return backgroundSince == null ? config.enabledFlag : Boolean.valueOf(lastResumedAt != null);
    }

    public final Boolean getValue() {
        return isForeground();
    }

    /**
     * Maps the three-state result to a short log tag: null gives "?", TRUE gives "F" and FALSE
     * gives "B".
     */
    public static final String describe(Boolean bool) {
        return bool == null ? "?" : bool.equals(Boolean.TRUE) ? "F" : "B";
    }

    @Override
    public final void dispose() {
        // After this, isExpired returns true, and with lastResumedAt cleared isForeground returns
        // FALSE whenever backgroundSince has already been set.
        this.stopped = true;
        this.lastResumedAt = null;
        WeakReference<Activity> weakReference = this.activityRef;
        if (weakReference != null) {
            weakReference.clear();
        }
        this.activityRef = null;
        this.listeners.clear();
        // Unregistering means no later lifecycle or memory event reaches this tracker.
        this.application.unregisterActivityLifecycleCallbacks(this);
        this.application.unregisterComponentCallbacks(this);
    }

    @Override
    public final void onActivityCreated(final Activity activity, final Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(final Activity activity) {
        this.onActivityGone(activity);
    }

    @Override
    public final void onActivityPaused(final Activity activity) {
        this.onActivityGone(activity);
    }

    @Override
    public final void onActivityResumed(final Activity activity) {
        // Any resumed activity becomes the current one and replaces the previous reference without
        // clearing it.
        this.activityRef = new WeakReference<>(activity);
        this.lastResumedAt = System.currentTimeMillis();
        // The first resume ends the fallback phase, so isForeground stops using the configured
        // flag.
        if (this.backgroundSince == null) {
            this.backgroundSince = this.lastResumedAt;
        }
        notifyChange();
    }

    @Override
    public final void onActivitySaveInstanceState(final Activity activity, final Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(final Activity activity) {
    }

    @Override
    public final void onActivityStopped(final Activity activity) {
        this.onActivityGone(activity);
    }

    @Override
    public final void onConfigurationChanged(final Configuration configuration) {
        // Only logs the new configuration; the foreground state and listeners are untouched.
        final PaymentClient context = this.context;
        final DelegatingLogger loggerOrNull = context.getLogger();
        if (loggerOrNull != null && loggerOrNull.delegate.isEnabled(3)) {
            final LogRecord2 record = loggerOrNull.delegate.format("Configuration change: %s -> %s", configuration, this.context);
            if (record != null) {
                loggerOrNull.endSpan(loggerOrNull.delegate.tag(), 3, record);
            }
            else if (record != null) {
                loggerOrNull.logObject(3, record, loggerOrNull.delegate.tag());
            }
        }
    }

    @Override
    public final void onLowMemory() {
    }

    @Override
    public final void onTrimMemory(int n) {
        // Only level 80 (TRIM_MEMORY_COMPLETE) or higher leads to a disconnect, and only when the
        // session registry is not in use and ByteList reports active; every other case does
        // nothing.
        final ClientManager session = this.context.getSession();
        if (n >= 80 && !session.registry.isInUse()) {
            // The reason text built from the level is used both in the log line and in the status
            // report.
            final String reason = ExceptionLogger.concat(n, "trim-memory:");
            final Object lock = ClientConnector.lock;
            if (ByteList.isActive()) {
                synchronized (lock) {
                    final ClientConnector connector = ClientConnector.instance;
                    // If no connector instance exists, nothing is logged or reported.
                    if (connector != null) {
                        final DelegatingLogger logger = connector.sessionFactory;
                        if (logger != null && logger.delegate.isEnabled(4)) {
                            final LogRecord2 record = logger.delegate.format("Disconnecting: %s -> %s: %s", new Object[]{"android", reason, connector});
                            if (record != null) {
                                logger.endSpan(logger.delegate.tag(), 4, record);
                            } else if (record != null) {
                                logger.logObject(4, record, logger.delegate.tag());
                            }
                        }
                        connector.reportStatus(490, 71, "android: " + reason);
                    }
                }
                return;
            }
        }
    }

    /**
     * Removes the listener first; when bl is true it then sends one final call with the current
     * state and TRUE as the second argument. notifyChange passes false, so listeners it drops get
     * no extra call.
     */
    public final void removeListener(jb.q_2 envelope, boolean bl) {
        this.listeners.remove(envelope);
        if (bl) {
            envelope.b(this.isForeground(), Boolean.TRUE, Boolean.FALSE);
        }
    }

    /**
     * Returns null both when no activity is tracked and when the weakly held activity has been
     * collected.
     */
    public final Activity currentActivity() {
        WeakReference<Activity> weakReference = this.activityRef;
        return weakReference == null ? null : weakReference.get();
    }

    public final void notifyChange() {
        final Boolean isForeground = this.isForeground();
        final PaymentClient context = this.context;
        final DelegatingLogger loggerOrNull = context.getLogger();
        final ClientManager session = context.getSession();
        final TimeUnit minutes = TimeUnit.MINUTES;
        // The server timestamp's localTime is used only to decide whether this change is still
        // worth logging.
        final ServerTimestamp serverOffset = session.client.listener;
        Long elapsedMinutes = null;
        if (serverOffset != null) {
            // convert truncates, so 299999 ms since localTime counts as 4 minutes and still logs;
            // with no server timestamp elapsedMinutes stays null and logging stays allowed.
            elapsedMinutes = minutes.convert(System.currentTimeMillis() - serverOffset.localTime, TimeUnit.MILLISECONDS);
        }
        // only logged while the server time is less than five minutes old
        final boolean recent = !(elapsedMinutes != null && elapsedMinutes.longValue() >= 5L);
        if (loggerOrNull != null && recent && loggerOrNull.delegate.isEnabled(3)) {
            final LogRecord2 record = loggerOrNull.delegate.format("Resumed change: '%s' -> %s: %s", describe((Boolean)isForeground), this.currentActivity(), context);
            if (record != null) {
                loggerOrNull.endSpan(loggerOrNull.delegate.tag(), 3, record);
            }
            else if (record != null) {
                loggerOrNull.logObject(3, record, loggerOrNull.delegate.tag());
            }
        }

        // Listeners are called from a snapshot copy, so listeners removed below, or added
        // meanwhile, do not change who is called in this pass.
        final Iterator<jb.q_2> iterator =
            new ArrayList<jb.q_2>(this.listeners).iterator();
        while (iterator.hasNext()) {
            final jb.q_2 envelope = iterator.next();
            // A listener that returns true asks to be dropped and is removed without the extra
            // final call.
            if ((boolean)envelope.b(isForeground, Boolean.FALSE, Boolean.FALSE)) {
                this.removeListener(envelope, false);
            }
        }
    }

    /**
     * Clears state only when the departing activity is the current one; when another activity
     * leaves, at most backgroundSince is stamped, and only once.
     */
    public final void onActivityGone(Activity activity) {
        if (currentActivity() == activity) {
            final WeakReference<Activity> activityRef = this.activityRef;
            if (activityRef != null) {
                activityRef.clear();
            }
            this.activityRef = null;
            this.lastResumedAt = null;
        } else {
            // Once backgroundSince is set, a non-current activity leaving changes nothing and
            // sends no notification. Example: before any resume, activity A stops; backgroundSince
            // is set, isForeground moves from the configured flag to FALSE, and listeners are
            // notified.
            if (this.backgroundSince != null) {
                return;
            }
            this.backgroundSince = System.currentTimeMillis();
        }
        notifyChange();
    }

    @Override
    public final String toString() {
        return AbstractConverter.describeWithArgs((Object)this,
            new Object[] { describe(this.isForeground()), this.lastResumedAt }, false);
    }
}
