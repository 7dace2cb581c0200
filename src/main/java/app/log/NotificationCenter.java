/*
 * Holds one NotificationManager2 for the app and a singleton wrapper whose methods pass their
 * arguments unchanged to it and return its result.
 */
package app.log;

/**
 * The app's single notification manager. instance and manager are the same NotificationManager2;
 * INSTANCE offers the same notifications through this class.
 */
public final class NotificationCenter {

    public static final NotificationManager2 instance = new NotificationManager2();
    /**
     * Another name for the same object.
     */
    public static final NotificationManager2 manager = instance;
    public static final NotificationCenter INSTANCE = new NotificationCenter();

    private NotificationCenter() {
    }

    /**
     * Forwards to addNotificationWithAction; the notification it returns can later be passed to
     * remove.
     */
    public Notification2 addNotification(int severity, boolean dismissable, int group, CharSequence message, CharSequence details, ContextAction action, int duration) {
        return instance.addNotificationWithAction(severity, dismissable, group, message, details, action, duration);
    }

    public Notification2 addMessage(int severity, int group, String message, String details, IdCallback callback) {
        return instance.addNotificationWithCallback(severity, group, message, details, callback);
    }

    /**
     * Returns whatever removeNotification reports for this notification.
     */
    public boolean remove(Notification2 notification) {
        return instance.removeNotification(notification);
    }
}
