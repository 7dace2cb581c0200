/*
 * Keeps the current notifications in a concurrent sorted set and tells registered listeners after
 * each change. Every add or remove copies the set into a fresh list and posts one ListenerTask per
 * listener to the main thread, so listeners run on the main looper and never touch the live set.
 * The show, post, add and dismiss methods are aliases for the store, remove and create paths. New
 * notifications get a random UUID id and the current time.
 */
package app.log;

import android.os.Handler;
import android.os.Looper;

import app.group.SortComparator;

import app.notification.NotificationUpdater;

import time.DateTime;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NotificationManager2 {

    /**
     * Ordering and duplicate detection in the set come from this comparator, not from
     * Notification2.equals. The set treats two elements as the same when compare returns 0.
     */
    public static final SortComparator COMPARATOR = new SortComparator(11);

    /**
     * Copy-on-write, so notifyListeners can iterate while the list changes.
     */
    public final CopyOnWriteArrayList<NotificationUpdater> listeners;

    public final Handler mainHandler;

    public final ConcurrentSkipListSet<Notification2> notifications;

    public NotificationManager2() {
        // Bound to the main looper, so listener tasks run on the UI thread whatever thread made
        // the change.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.notifications = new ConcurrentSkipListSet<>(COMPARATOR);
        this.listeners = new CopyOnWriteArrayList<>();
    }

    public final void notifyListeners() {
        // One copy is made and the same list instance goes to every listener.
        ArrayList arrayList = new ArrayList(this.notifications);
        for (NotificationUpdater notificationUpdater : this.listeners) {
            this.mainHandler.post(new ListenerTask(notificationUpdater, arrayList, 0));
        }
    }

    public final Notification2 addNotificationWithCallback(int i, int i2, String message, String details, IdCallback callback) {
        // Notifications made here are never dismissable and have no action and a duration of 0.
        Notification2 notification2 = new Notification2(UUID.randomUUID().toString(), i, false, new DateTime(), i2, message, details, null, 0, callback);
        storeNotification(notification2);
        return notification2;
    }

    public final Notification2 addNotificationWithAction(int severity, boolean dismissable, int group, CharSequence message, CharSequence details, ContextAction action, int duration) {
        Notification2 notification2 = new Notification2(UUID.randomUUID().toString(), severity, dismissable, new DateTime(), group, message, details, action, duration, null);
        storeNotification(notification2);
        return notification2;
    }

    public final void addSimpleNotification(int severity, int group, CharSequence message, String details) {
        addNotificationWithAction(severity, false, group, message, details, null, 0);
    }

    public final void storeNotification(Notification2 notification2) {
        ConcurrentSkipListSet<Notification2> concurrentSkipListSet = this.notifications;
        // Replaces an existing entry so the newest instance is kept.
        if (!concurrentSkipListSet.add(notification2)) {
            concurrentSkipListSet.remove(notification2);
            concurrentSkipListSet.add(notification2);
        }
        // Listeners are notified after every store, whether the entry was new or replaced.
        notifyListeners();
    }

    public final boolean removeNotification(Notification2 notification2) {
        // A null argument returns false with no notification and no callback.
        if (notification2 == null) {
            return false;
        }
        // Listeners are notified and the callback runs even when the notification was not in the
        // set. The return value tells whether it was.
        boolean remove = this.notifications.remove(notification2);
        notifyListeners();
        IdCallback callback = notification2.callback;
        if (callback != null) {
            // The callback runs on the caller's thread, while the posted listener tasks run later
            // on the main thread.
            callback.onRemoved(notification2.id);
        }
        return remove;
    }

    public final Notification2 show(int severity, int group, String message, String details) {
        return addNotificationWithCallback(severity, group, message, details, null);
    }

    public final Notification2 show(int severity, int group, String message, String details, IdCallback callback) {
        return addNotificationWithCallback(severity, group, message, details, callback);
    }

    public final Notification2 addNotification(int severity, int group, String message, String details, IdCallback callback) {
        return addNotificationWithCallback(severity, group, message, details, callback);
    }

    public final void show(Notification2 notification2) {
        storeNotification(notification2);
    }

    public final void post(Notification2 notification2) {
        storeNotification(notification2);
    }

    public final boolean remove(Notification2 notification2) {
        return removeNotification(notification2);
    }

    public final boolean dismiss(Notification2 notification2) {
        return removeNotification(notification2);
    }
}
