package json;

import app.log.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers for reading and writing JSON values.
 */
public final class JsonUtils {

    /**
     * The escape of each ASCII character inside a JSON string; null where the character is
     * written as it is.
     */
    public static final String[] ESCAPES = new String[128];

    static {
        for (int i = 0; i < 0x20; i++) {
            ESCAPES[i] = String.format("\\u%04x", i);
        }
        ESCAPES['"'] = "\\\"";
        ESCAPES['\\'] = "\\\\";
        ESCAPES['\t'] = "\\t";
        ESCAPES['\b'] = "\\b";
        ESCAPES['\n'] = "\\n";
        ESCAPES['\r'] = "\\r";
        ESCAPES['\f'] = "\\f";
    }

    private JsonUtils() {
    }

    /**
     * True when the value's text is already a JSON object or array, so it can be written as it
     * is.
     */
    public static boolean isPlain(Object value) {
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        try {
            if (text.startsWith("{") && text.endsWith("}")) {
                new JSONObject(text);
                return true;
            }
            if (text.startsWith("[") && text.endsWith("]")) {
                new JSONArray(text);
                return true;
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    /** The string under key, or the default when the object is null or has no such string. */
    public static String getStringOrDefault(JSONObject object, String key, String defaultValue) {
        if (object == null || key == null) {
            return defaultValue;
        }
        return object.optString(key, defaultValue);
    }

    public static String getString(JSONObject object, String key, String defaultValue) {
        return getStringOrDefault(object, key, defaultValue);
    }

    public static void putString(JSONObject object, String key, String value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            AppLogger.errorException("JsonUtils.putString: failed for key " + key, e);
        }
    }

    /**
     * The object of the text; an empty object when the text is empty or not valid JSON. With
     * logErrors, invalid JSON is logged.
     */
    public static JSONObject parseObject(String text, boolean logErrors) {
        if (text == null || text.trim().isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            if (logErrors) {
                AppLogger.errorException("JsonUtils.parseObject: could not parse text.", e);
            }
            return new JSONObject();
        }
    }
}
