/*
 * Reacts to a license-status flag change in one of two ways chosen by kind: kind 0 forwards the
 * new status to the cloud TSE driver held in target, and every other kind treats target as the
 * main activity and, only when the status becomes true, logs, shows a short toast with the current
 * license text and rebuilds the main layout.
 */
package com.brideto.cashbox.model.devices.tse;

import com.brideto.cashbox.view.main.MainActivity;
import com.pepperm.cashbox.demo.R;

import app.log.AppLogger;

import app.settings3.FlagListener;
import app.settings3.LicenseManager;

import app.ui.helpers.AppUtils;

public final class TseStatusListener implements FlagListener {
    public final int kind;
    public final Object target;

    public TseStatusListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onChanged(boolean newDeviceStatus) {
        // target must have the type that kind selects, otherwise the cast throws
        // ClassCastException.
        switch (this.kind) {
            case 0: TSEDriver_CloudTSEFiskaly.forwardLicenseStatus((TSEDriver_CloudTSEFiskaly)(this.target), newDeviceStatus);
                    break;
            default: MainActivity activity = (MainActivity)(this.target);
                    if(newDeviceStatus){
                        AppLogger.debugSpeedy("License status has changed. Refresh entire screen!");
                        AppUtils.showToastShort(activity, activity.getString(R.string.txt_licenseStatusChanged)+"\n\n"+LicenseManager.licenseStatus.text);
                        activity.refreshMainLayout();
                    }
                    break;
        }
    }
}
