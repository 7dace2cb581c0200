package app.core.commons.util;

import org.json.JSONObject;

import app.ui.helpers.AppUtils;

/**
 * JSON reading under the name the device driver views use; AppUtils does the work.
 */
public final class JsonHelper {

    /** The string under name, or defaultValue when it is missing or null. */
    public static String getString(JSONObject json, String name, String defaultValue) {
        return AppUtils.getStringOrDefault(json, name, defaultValue);
    }
}
