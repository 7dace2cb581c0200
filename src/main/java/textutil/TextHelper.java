package textutil;

import android.content.Context;

import app.settings3.SettingKey;

/** Appending resource texts and setting values to builders. */
public final class TextHelper {

    private TextHelper() {
    }

    /** Appends the resource text and the suffix. */
    public static void appendString(Context context, int resId, StringBuilder sb, String suffix) {
        sb.append(context.getString(resId));
        sb.append(suffix);
    }

    /** Appends the setting's value and the suffix, and returns the whole builder text. */
    public static String appendSetting(SettingKey key, StringBuilder sb, String suffix) {
        sb.append(key.getValue());
        sb.append(suffix);
        return sb.toString();
    }
}
