/*
 * Lets plugin JavaScript read and write application settings by name. getValue and setValue look
 * up a SettingKey, check its access code, and convert between the setting's typed value and a
 * string. Reads run on the calling thread, while writes are posted to a main-looper handler, so
 * startup must run before setValue.
 */
package com.brideto.cashbox.model.plugins;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import app.helper.DbUtility;
import app.log.AppLogger;
import app.settings3.SettingKey;
import app.files2.Utility;

import plugin.PluginBase;
import plugin.PluginRuntime;

public class PluginApiBasicSettings extends PluginBase {
    /**
     * Created in startup and set back to null in shutdown; setValue needs it non-null.
     */
    private Handler uiThreadHandler = null;

    /**
     * Picks the getter by type code and renders it as text: 1 string, 2 int, 3 double, 4 boolean
     * via yesNoLabel, 5 date as ISO date-time, 6 long. Any other code yields an empty string.
     */
    private String getValueInternal(SettingKey basicSetting) {
        return switch (basicSetting.type) {
            case 1 -> basicSetting.getStringValue();
            case 2 -> Integer.toString(basicSetting.getIntValue());
            case 3 -> Double.toString(basicSetting.getDoubleValue());
            case 4 -> Utility.yesNoLabel(basicSetting.getBooleanValue());
            case 5 -> Utility.formatDateTimeOrNull(basicSetting.getDateValue(), Utility.isoDateTime, false);
            case 6 -> Long.toString(basicSetting.getLongValue());
            default -> "";
        };
    }

    /**
     * Static entry that runs the private setter for the given instance directly on the caller's
     * thread, bypassing the handler.
     */
    public static void runSetValue(PluginApiBasicSettings pluginApiBasicSettings, SettingKey basicSetting, String value) {
        pluginApiBasicSettings.setValueInternal(basicSetting, value);
    }

    /**
     * Only type codes 1 (string) and 2 (int) are written; other types fall through with no change
     * and no log entry. For example '42' on an int setting stores 42, while 'abc' is logged and
     * leaves the value unchanged.
     */
    private void setValueInternal(SettingKey basicSetting, String value) {
        int type = basicSetting.type;
        String name = basicSetting.name;
        switch (type) {
            case 2:
                Integer i = Utility.parseIntOrDefault(value, false, null);
                if(i != null) {
                    AppLogger.warn("PluginApiBasicSettings.setValue(int): set " + name + " to '" + i + "'");
                    basicSetting.setIntValue(i);
                } else {
                    AppLogger.error("PluginApiBasicSettings.setValue(int): could not convert '" + value + " to a integer value!");
                }
                break;
            case 1:
                AppLogger.warn("PluginApiBasicSettings.setValue(string): set " + name + " to '" + value + "'");
                basicSetting.setStringValue(value, true);
                break;
        }
    }

    @JavascriptInterface
    public String getValue(String settingName) {
        SettingKey basicSetting = SettingKey.findByName(settingName);
        if(basicSetting != null) {
            // Codes 2 and 4 permit reading, and setValue accepts 3 and 4, so 4 is the read-write
            // code. An unknown or unreadable setting returns an empty string, which looks the same
            // as an empty value.
            if(basicSetting.access == 2 || basicSetting.access == 4) {
                // allowed to read
                return getValueInternal(basicSetting);
            }
            else {
                AppLogger.error("PluginApiBasicSettings.setValue: basicSetting '" + settingName + " is not writable!");
                return "";
            }
        }
        else {
            AppLogger.error("PluginApiBasicSettings.setValue: basicSetting '" + settingName + " is not known!");
            return "";
        }
    }

    @JavascriptInterface
    public void setValue(String settingName, String value) {
        SettingKey basicSetting = SettingKey.findByName(settingName);
        if(basicSetting != null) {
            // JavascriptInterface calls arrive on a WebView background thread, so the write is
            // posted to the main looper and this method returns before the value is stored.
            if(basicSetting.access == 4 || basicSetting.access == 3) {
                // allowed to write
                uiThreadHandler.post(() -> setValueInternal(basicSetting, value));
            }
            else {
                AppLogger.error("PluginApiBasicSettings.setValue: basicSetting '" + settingName + " is not writable!");
            }
        }
        else {
            AppLogger.error("PluginApiBasicSettings.setValue: basicSetting '" + settingName + " is not known!");
        }
    }

    @Override
    public void shutdown() {
        AppLogger.warn("PluginApiBasicSettings.shutdown");
        super.shutdown();

        uiThreadHandler = null;
    }

    @Override
    public void startup(PluginRuntime pluginRuntime) {
        AppLogger.warn("PluginApiBasicSettings.startup");
        super.startup(pluginRuntime);

        uiThreadHandler = new Handler(DbUtility.requireContext().getMainLooper());
    }
}
