/*
 * Reacts to a switch on a screen chosen by kind. Kinds 0 and 1 push a PrintersActivity form into
 * its printer and reload the form. Any other kind turns service sync on or off and refreshes a
 * ServiceSyncStatusActivity. The target passed in must be the activity type its kind expects, or
 * the cast fails with ClassCastException.
 */
package app.view;

import android.widget.CompoundButton;

import app.notification.ThemedActivity;
import app.settings3.SettingKey;
import app.sync.ServiceSyncManager;
import com.brideto.cashbox.view.printers.PrintersActivity;
import com.brideto.cashbox.view.services.ServiceSyncStatusActivity;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final ThemedActivity target;

    public CheckedChangeListener(ThemedActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        switch (this.kind) {
            case 0:
                PrintersActivity activity0 = (PrintersActivity) this.target;
                // The save and reload happen only while userInteracted is true; otherwise the
                // change is ignored here.
                if (activity0.userInteracted) {
                    int defaultIndex0 = PrintersActivity.DEFAULT_INDEX;
                    activity0.saveFormToPrinter();
                    activity0.loadPrinterToForm();
                }
                break;
            case 1:
                PrintersActivity activity1 = (PrintersActivity) this.target;
                if (activity1.userInteracted) {
                    int defaultIndex1 = PrintersActivity.DEFAULT_INDEX;
                    activity1.saveFormToPrinter();
                    activity1.loadPrinterToForm();
                }
                break;
            default:
                if (checked) {
                    // The setting is written before sync is started or stopped, and the status
                    // view is refreshed last, after both.
                    SettingKey.SERVICE_SYNC_ENABLED.setBoolean(true);
                    ServiceSyncManager.enable(false);
                } else {
                    SettingKey.SERVICE_SYNC_ENABLED.setBoolean(false);
                    ServiceSyncManager.disable();
                }
                ServiceSyncStatusActivity activity = (ServiceSyncStatusActivity) this.target;
                int defaultFlag = ServiceSyncStatusActivity.DEFAULT_FLAG;
                activity.updateStatus();
                break;
        }
    }
}
