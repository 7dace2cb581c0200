/*
 * Refreshes the bidirectional switch label on a PrintersActivity. While the switch is checked, the
 * label shows the enabled text, the printer status and a drawer notice; otherwise it shows only
 * the enabled text.
 */
package app.view;

import app.files2.Message2;
import com.brideto.cashbox.view.printers.PrintersActivity;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

public final class StatusUpdateRunnable implements Runnable {
    public final PrintersActivity activity;
    public final Message2 printerStatus;
    public final boolean drawerOpened;

    public StatusUpdateRunnable(PrintersActivity activity, Message2 printerStatus, boolean drawerOpened) {
        this.activity = activity;
        this.printerStatus = printerStatus;
        this.drawerOpened = drawerOpened;
    }

    @Override
    public void run() {
        PrintersActivity activity = this.activity;
        SwitchWithLabel label = activity.bidirectionalSwitch;
        if (label.isChecked(false)) {
            Message2 messageStatus = this.printerStatus;
            // The label takes three lines, for example '<enabled text>\n<status label>: <ready
            // text>\n' when the status is an empty info message and the drawer is closed.
            StringBuilder builder = new StringBuilder();
            builder.append(activity.getString(R.string.lbl_printerBidirectionalEnabled));
            builder.append("\n");
            builder.append(activity.getString(R.string.lbl_status));
            builder.append(": ");
            String statusText;
            // An info message with empty text is shown as the ready text; any other message shows
            // its own text, even when that text is empty.
            if (messageStatus.isInfo() && messageStatus.text.isEmpty()) {
                statusText = activity.getString(R.string.txt_printerDeviceStatusReady);
            } else {
                statusText = messageStatus.text;
            }
            builder.append(statusText);
            builder.append("\n");
            String drawerText;
            if (this.drawerOpened) {
                drawerText = activity.getString(R.string.txt_drawerOpened);
            } else {
                // With the drawer closed the third line is empty, but the newline before it stays.
                drawerText = "";
            }
            builder.append(drawerText);
            label.setLabel(builder.toString());
        } else {
            label.setLabel(activity.getString(R.string.lbl_printerBidirectionalEnabled));
        }
    }
}
