package text;

import android.content.Context;
import android.content.res.Resources;

import app.helper.DbUtility;
import app.settings3.SettingKey;
import dateformat.DateFormatter;
import time.DateTime;

/**
 * Small helpers that append a formatted value and a separator to a builder.
 */
public final class StringHelper {

    private StringHelper() {
    }

    /** All parts as one text. */
    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    /** Appends the formatted date and then separator to sb. */
    public static void appendFormatted(DateTime dateTime, DateFormatter format, StringBuilder sb, String separator) {
        sb.append(format.format(dateTime)).append(separator);
    }

    /** Appends the text of the string resource and then separator to sb. */
    public static void appendResource(Resources resources, int resId, StringBuilder sb, String separator) {
        sb.append(DbUtility.resolveResourceString(resources, resId)).append(separator);
    }

    public static void appendResource(Context context, int resId, StringBuilder sb, String separator) {
        sb.append(context.getString(resId)).append(separator);
    }

    /** Appends the text of the string resource to sb and returns the whole text. */
    public static String appendString(Resources resources, int resId, StringBuilder sb) {
        return sb.append(DbUtility.resolveResourceString(resources, resId)).toString();
    }

    public static void appendResourceString(Resources resources, int resId, StringBuilder sb, String separator) {
        appendResource(resources, resId, sb, separator);
    }

    /** Appends the setting's value and then separator to sb. */
    public static void appendSetting(SettingKey key, StringBuilder sb, String separator) {
        sb.append(key.getValue()).append(separator);
    }

    /** Appends the setting's value and separator to sb and returns the whole text. */
    public static String appendSettingValue(SettingKey key, StringBuilder sb, String separator) {
        return sb.append(key.getValue()).append(separator).toString();
    }
}
