/*
 * Reacts to a switch on the services settings screen, with the action chosen by the mode fixed at
 * construction. Each mode saves the fragment's settings and reloads them into the views; mode 0
 * also enables or disables service sync according to the new checked state, and mode 1 also logs
 * the device in with the stored service account name and password.
 */
package app.services.account;

import android.content.Context;
import android.widget.CompoundButton;

import app.receipt.position.ReceiptPositionProcedures;
import app.settings3.SettingKey;
import app.sync.ServiceSyncManager;

public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final ServicesConfigFragment fragment;

    public CheckedChangeHandler(ServicesConfigFragment configFragment, int jobmode) {
        this.mode = jobmode;

        this.fragment = configFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton cb, boolean checked) {
        final ServicesConfigFragment scf = this.fragment;

        switch (mode) {
            case 0:
                scf.saveSettings();
                if (checked) {
                    // The new checked state decides the direction: checked enables sync, unchecked
                    // disables it.
                    ServiceSyncManager.enable(false);
                }
                else{
                    ServiceSyncManager.disable();
                }
                scf.loadSettingsIntoViews();
            break;

            case 1:
                scf.saveSettings();

                scf.loadSettingsIntoViews();

                Context c = scf.H();

                // Name and password are read after saveSettings, so the values just entered on
                // screen are the ones used.
                ReceiptPositionProcedures.loginDevice(c, SettingKey.SERVICE_ACCOUNT_NAME.getValue(), SettingKey.SERVICE_ACCOUNT_PASSWD.getValue(), null);
            break;

            default:
                scf.saveSettings();
                scf.loadSettingsIntoViews();
            break;
        }
    }
}
