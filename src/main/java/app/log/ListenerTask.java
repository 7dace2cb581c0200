/*
 * Runnable that hands a snapshot list of notifications to one NotificationUpdater.
 * NotificationManager2 posts it to the main thread. Both modes call updateItems the same way and
 * differ only in the message logged on failure. Exceptions are caught and logged under the
 * "Speedy" tag, so one failing listener does not escape onto the main looper.
 */
package app.log;

import app.notification.NotificationUpdater;

import java.util.ArrayList;

public final class ListenerTask implements Runnable {
    public final int mode;

    public final ArrayList<Notification2> items;

    public final NotificationUpdater listener;

    public ListenerTask(NotificationUpdater notificationUpdater, ArrayList arrayList, int i) {
        this.mode = i;
        this.listener = notificationUpdater;
        this.items = arrayList;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        NotificationUpdater notificationUpdater = this.listener;
        ArrayList<Notification2> arrayList = this.items;
        switch (i) {
            case 0:
                try {
                    notificationUpdater.updateItems(arrayList);
                    return;
                } catch (Exception e) {
                    AppLogger.wtfSpeedy("NotificationManager.notifyListeners: Error running listener.", e);
                    return;
                }
            default:
                try {
                    notificationUpdater.updateItems(arrayList);
                    return;
                } catch (Exception e2) {
                    AppLogger.wtfSpeedy("NotificationManager.registerListener: Error running listener.", e2);
                    return;
                }
        }
    }
}
