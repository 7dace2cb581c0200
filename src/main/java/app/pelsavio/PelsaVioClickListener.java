/*
 * Handles clicks on the buttons of the customer overview screen, with the actionId given at
 * construction choosing the action. The actions are opening the notification center, zooming out,
 * and forwarding zoom-in, clear-search, barcode-scan and close clicks to static activity helpers.
 * The remaining actions lock the screen or start customer creation. Zoom is persisted in settings,
 * one value per screen orientation, and applied to the graphical display.
 */
package app.pelsavio;

import android.content.Intent;
import android.view.View;

import app.cashbox.dialog.Command2;
import app.notification.NotificationCenterFragment;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.pelsavio.PelsaVioActivity;
import com.brideto.cashbox.view.customers.CustomersActivity;

public final class PelsaVioClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; values 0 to 6 have fixed actions, and any other value,
     * negative included, opens customer creation.
     */
    public final int actionId;

    public final PelsaVioActivity activity;

    public PelsaVioClickListener(PelsaVioActivity pelsaVioActivity, int actionId) {
        this.actionId = actionId;
        this.activity = pelsaVioActivity;
    }

    @Override
    public final void onClick(View view) {
        int actionId = this.actionId;
        PelsaVioActivity activity = this.activity;
        switch (actionId) {
            case 0:
                new NotificationCenterFragment(activity).show();
                return;
            case 1:
                // zoom out by 5 percent, stored separately per layout
                if (activity.graphicalDisplay != null) {
                    if (activity.isLandscape()) {
                        SettingKey settingKey = SettingKey.CUSTOMER_OVERVIEW_ZOOM_LANDSCAPE;
                        // The new value is read back from the setting and used for both the
                        // display and the label; for example, a stored 100 becomes 95, the display
                        // is set to 95 and the label shows "95%".
                        settingKey.setInt(settingKey.getInt() - 5);
                        activity.graphicalDisplay.setZoomPercentage(settingKey.getInt());
                        activity.zoomPercentageTextView.setText(settingKey.getInt() + "%");
                    } else {
                        SettingKey settingKey2 = SettingKey.CUSTOMER_OVERVIEW_ZOOM_PORTRAIT;
                        settingKey2.setInt(settingKey2.getInt() - 5);
                        activity.graphicalDisplay.setZoomPercentage(settingKey2.getInt());
                        activity.zoomPercentageTextView.setText(settingKey2.getInt() + "%");
                    }
                }
                return;
            case 2:
                PelsaVioActivity.forwardZoomInClick(activity, view);
                return;
            case 3:
                PelsaVioActivity.forwardClearSearchClick(activity, view);
                return;
            case 4:
                PelsaVioActivity.forwardBarcodeScanClick(activity, view);
                return;
            case 5:
                PelsaVioActivity.forwardCloseClick(activity, view);
                return;
            case 6:
                // Records the click time on the activity before the lock command runs.
                activity.lastEventTime = System.currentTimeMillis();
                Command2 command2 = Command2.LOCKSCREEN;
                command2.command.prepare(activity, null);
                command2.command.setReferenceId(-1L);
                // The lock command is prepared for this activity with a null second argument and
                // reference id -1, and it executes only when validate returns 0; otherwise the
                // click does nothing further.
                if (command2.command.validate() == 0) {
                    command2.command.execute();
                    return;
                }
                return;
            default:
                Intent intent = new Intent(activity, CustomersActivity.class);
                // Passes customer id -1, the current customer group id and the createCustomer
                // flag; the result returns to the activity's onActivityResult with request code 1.
                intent.putExtra("customerID", -1L);
                intent.putExtra("customerGroupID", PelsaVioActivity.currentCustomerGroup.id);
                intent.putExtra("createCustomer", true);
                activity.startActivityForResult(intent, 1);
        }
    }
}
