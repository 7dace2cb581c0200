/*
 * Handles clicks on named links in texts shown by the host fragment by opening an Android system
 * settings screen. The action id chosen at construction decides which link name is acted on, and
 * any other name is ignored. If the system screen cannot be started, a short toast reports the
 * failure.
 */
package app.settings4;

import android.content.Intent;
import android.provider.Settings;

import com.pepperm.cashbox.demo.R;

import app.model.tse.LinkCallback;
import app.ui.helpers.AppUtils;

public final class SettingsLinkListener implements LinkCallback {
    public final int actionId;
    public final BasicSettingsGeneralFragment host;

    public SettingsLinkListener(BasicSettingsGeneralFragment host, int actionId) {
        this.actionId = actionId;
        this.host = host;
    }

    @Override
    public void onLinkClicked(String link) {
        // Ids 0 and any unlisted id react only to "androidBatteryOptimizationSettings" and open
        // the battery optimization screen. Ids 1 and 2 react only to
        // "androidBackgroundActivitySettings" and open the background data restriction screen.
        switch (actionId) {
            case 0:
                if ("androidBatteryOptimizationSettings".equals(link)) {
                    BasicSettingsGeneralFragment fragment = host;
                    try {
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        fragment.H().startActivity(intent);
                    } catch (Exception ex) {
                        // startActivity throws, for example with ActivityNotFoundException, when
                        // the device has no activity for this settings action; the failure is then
                        // shown as a short toast instead of crashing.
                        AppUtils.showToastShort(fragment.H(), fragment
                                .j(R.string.txt_androidSettingsOpenFailed));
                    }
                }
                break;
            case 1:
                if ("androidBackgroundActivitySettings".equals(link)) {
                    BasicSettingsGeneralFragment fragment = host;
                    try {
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
                        fragment.H().startActivity(intent);
                    } catch (Exception ex) {
                        // Same fallback as above, reached when the background data restriction
                        // screen cannot be opened on this device.
                        AppUtils.showToastShort(fragment.H(), fragment
                                .j(R.string.txt_androidSettingsOpenFailed));
                    }
                }
                break;
            case 2:
                if ("androidBackgroundActivitySettings".equals(link)) {
                    BasicSettingsGeneralFragment fragment = host;
                    try {
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
                        fragment.H().startActivity(intent);
                    } catch (Exception ex) {
                        AppUtils.showToastShort(fragment.H(), fragment
                                .j(R.string.txt_androidSettingsOpenFailed));
                    }
                }
                break;
            default:
                if ("androidBatteryOptimizationSettings".equals(link)) {
                    BasicSettingsGeneralFragment fragment = host;
                    try {
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        fragment.H().startActivity(intent);
                    } catch (Exception ex) {
                        AppUtils.showToastShort(fragment.H(), fragment
                                .j(R.string.txt_androidSettingsOpenFailed));
                    }
                }
                break;
        }
    }
}
