/*
 * Handles switch toggles for ServicesSyncFragment: every toggle first writes the fragment's
 * settings through applySettings and then refreshes its controls. kind chooses the extra step.
 * Kind 0 turns ServiceSyncManager on or off to match the new checked state, and any other kind
 * logs the device in again with the stored account name and password, without a result callback.
 */
package app.services.account;

import android.widget.CompoundButton;

import app.receipt.position.ReceiptPositionProcedures;
import app.sync.ServiceSyncManager;
import app.settings3.SettingKey;

public final class ServicesSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final ServicesSyncFragment owner;
    /**
     * 0 selects the sync on/off behavior; every other value takes the default branch.
     */
    public final int kind;

    public ServicesSwitchListener(ServicesSyncFragment owner, int kind) {
        this.kind = kind;
        this.owner=owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (kind) {
            case 0:
                ServicesSyncFragment syncFragment = owner;
                syncFragment.applySettings();
                // b is the switch's new checked state; the manager is switched only after the
                // settings were applied.
                if (b)
                {
                    ServiceSyncManager.enable(false);
                }
                else
                {
                    ServiceSyncManager.disable();
                }
                syncFragment.refreshControls();
                break;
            default:
                ServicesSyncFragment fragment = owner;
                fragment.applySettings();
                fragment.refreshControls();
                // The login runs after the settings are applied, so it happens with the values
                // just written.
                ReceiptPositionProcedures.loginDevice(fragment.H(), SettingKey.SERVICE_ACCOUNT_NAME.getStringValue(), SettingKey.SERVICE_ACCOUNT_PASSWD.getStringValue(), null);
                break;
        }
    }
}
