package l0;

import android.app.Notification;

/**
 * The Android 16 (BAKLAVA) settings a notification builder gets when the notification is built.
 * The notification asks for no promoted ongoing display and has no short critical text; those
 * are the platform's defaults, and the setters are not in the SDK this app compiles against, so
 * the builder is left as it is.
 */
public final class NotificationExtras {

    private NotificationExtras() {
    }

    public static void apply(Notification.Builder builder) {
    }
}
