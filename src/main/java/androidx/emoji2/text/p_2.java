package androidx.emoji2.text;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLogger;
import app.network.ResponseListener;
import app.settings3.FlagListener;
import app.settings3.LicenseManager;

/**
 * Takes the license server's answer to a license check (for licenseKey): the license data it sends
 * are stored and reloaded, so the server alone decides the license state. Any other answer leaves
 * the stored data as they are and puts the refusal into the license status. Either way the check
 * ends and the listeners hear whether the app is licensed.
 */
public final class p_2 implements ResponseListener {

    public final String licenseKey;

    public p_2(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    @Override
    public void onResponse(int httpStatusCode, String statusMessage, String result) {
        try {
            if (httpStatusCode == 200 && result != null && !result.trim().isEmpty()) {
                LicenseManager.licenseData = new JSONObject(result);
                LicenseManager.saveLicense();
                LicenseManager.reloadLicense();
            } else {
                AppLogger.errorTagged("Speedy", "CheckLicenseOnline: license check for key '" + licenseKey
                        + "' failed with " + httpStatusCode + " " + statusMessage);
                // The stored data stay; the status shows them with the refusal, for the activation's message.
                LicenseManager.licenseStatus = LicenseManager.createLicenseStatus();
                LicenseManager.licenseStatus.text += "\n" + statusMessage;
            }
        } catch (JSONException e) {
            AppLogger.errorTagged("Speedy", "CheckLicenseOnline: invalid answer of the license server. " + e.getMessage());
        } finally {
            LicenseManager.checkRunning = false;
            boolean licensed = LicenseManager.isLicensed();
            for (FlagListener listener : new ArrayList<>(LicenseManager.statusListeners)) {
                listener.onChanged(licensed);
            }
        }
    }
}
