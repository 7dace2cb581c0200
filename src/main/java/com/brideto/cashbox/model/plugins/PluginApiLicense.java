/*
 * Gives plugin JavaScript read access to license information: the key and customer address come
 * straight from LicenseManager, and the partner address is the vendorAddress entry of the loaded
 * license JSON.
 */
package com.brideto.cashbox.model.plugins;

import android.webkit.JavascriptInterface;

import app.ui.helpers.AppUtils;
import app.log.AppLogger;
import app.settings3.LicenseManager;

import org.json.JSONObject;

import plugin.PluginBase;
import plugin.PluginRuntime;

public class PluginApiLicense extends PluginBase {

    @JavascriptInterface
    public String getLicenseKey() {
        AppLogger.warn("PluginApiLicense.getLicenseKey");
        return LicenseManager.getLicenseKey();
    }

    @JavascriptInterface
    public String getCustomerAddress() {
        AppLogger.warn("PluginApiLicense.getCustomerAddress");
        return LicenseManager.getCustomerAddress();
    }

    @JavascriptInterface
    public String getPartnerAddress() {
        AppLogger.warn("PluginApiLicense.getPartnerAddress");
        JSONObject licenseData = LicenseManager.licenseData;
        // With no license data loaded, or no vendorAddress entry, the partner address is an empty
        // string.
        if(licenseData == null) {
            return "";
        }
        return AppUtils.getStringOrDefault(licenseData, "vendorAddress", "");
    }

    @Override
    public void shutdown() {
        AppLogger.warn("PluginApiLicense.shutdown");
        super.shutdown();
    }

    @Override
    public void startup(PluginRuntime pluginRuntime) {
        AppLogger.warn("PluginApiLicense.startup");
        super.startup(pluginRuntime);
    }
}
