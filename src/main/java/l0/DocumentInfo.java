package l0;

import android.app.Notification;

/** The Android 10 (Q) settings a notification builder gets when the notification is built. */
public final class DocumentInfo {

    private DocumentInfo() {
    }

    /** Lets the system add its own contextual actions (the default). */
    public static void setupFirst(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(true);
    }

    /** The notification shows no bubble. */
    public static void setupSecond(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }
}
