/*
 * Click handler for one notification, whose behaviour is fixed by a mode chosen at construction.
 * Mode 0 runs the notification's action with the clicked view's context, and mode 1 dismisses it
 * through the shared NotificationCenter. Any other value opens a report-send dialog that carries
 * the notification as print data. The notification list adapter builds one of these for each of
 * its action, close and send buttons.
 */
package app.notification;

import android.content.Context;
import android.view.View;

import app.log.Notification2;
import app.log.NotificationCenter;

import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;

public final class NotificationActionListener implements View.OnClickListener {

    public final int mode;
    public final Notification2 notification;
    public NotificationActionListener(Notification2 notification, int mode) {
        this.mode = mode;
        this.notification = notification;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                this.notification.action.apply(v.getContext());
                break;
            case 1:
                NotificationCenter.instance.dismiss(this.notification);
                break;
            default:
                Context context = v.getContext();
                int mode = NotificationSendTask.DEFAULT_MODE;
                // The same map instance goes to both the dialog and its dismiss listener, with the
                // notification under OBJECT_NOTIFICATION.
                ByteArrayMap printData = new ByteArrayMap();
                PrintDataKey dataKey = PrintDataKey.OBJECT_NOTIFICATION;
                Notification2 notification = this.notification;
                printData.put(dataKey, notification);
                ReportSendDialog dialog = new ReportSendDialog(context, printData);
                DismissListener listener = new DismissListener(0, context, dialog, notification, printData);
                // The dismiss listener is attached before show so that it covers every way the
                // dialog closes.
                dialog.setOnDismissListener(listener);
                dialog.show();
        }
    }
}
