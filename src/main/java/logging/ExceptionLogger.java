/*
 * Static string helpers that append parts to a caller's StringBuilder and, in the logging helpers,
 * pass the result to AppLogger. Many public methods are aliases of a few core ones: logTagged for
 * exceptions, appendRes for resource texts, appendSetting and appendSettingValueWithSeparator for
 * settings, appendFormatted for dates, concat for joins and nameAt for turning an int into a name.
 * Every helper that takes a builder leaves its appended text in it after returning. Nothing is
 * kept between calls except the two constant name tables.
 */
package logging;

import android.content.Context;
import android.content.res.Resources;

import java.util.Collection;
import java.util.List;

import app.log.AppLogger;
import dateformat.DateFormatter;
import app.settings3.SettingKey;
import time.DateTime;

/**
 * Shared string helpers for log lines, SQL clauses, labels and amounts: each appends its parts in
 * order (a resource text, a setting's value, a separator) to the builder it gets, and the "...AndGet" /
 * "...AndBuild" style ones return the finished text. The exception helpers log under the given tag.
 */
public final class ExceptionLogger {

    /** Names of the licensed feature types 1..7. */
    private static final String[] FEATURE_NAMES = {"Cashbox", "Scale", "UserMgmt", "Network", "Balance", "Payment", "Cloudsignature"};
    /** Names of the export/import file types 1..2. */
    private static final String[] FILE_TYPE_NAMES = {"CSV", "EXCEL"};

    /**
     * Private, so that a class with only static members is not instantiated from outside.
     */
    private ExceptionLogger() {
    }

    // ---- exceptions -------------------------------------------------------------------------

    private static void logTagged(Throwable e, StringBuilder sb, String separator, String tag) {
        // The exception text is appended after whatever the caller already put in the builder, and
        // a null message appears as "null". Example: a builder holding "Sync: ", the separator ":
        // " and an IllegalStateException with message "closed" log "Sync:
        // java.lang.IllegalStateException: closed".
        sb.append(e.getClass().getName()).append(separator).append(e.getMessage());
        // The builder is not reset after logging, so a caller that reuses it carries this text
        // into its next line.
        AppLogger.errorTagged(tag, sb.toString());
    }

    /**
     * appendAndLog, logException, logFailure, log, logError, logWithPrefix and logWithTag all
     * forward to logTagged with the same arguments and differ only in name.
     */
    public static void appendAndLog(Throwable e, StringBuilder sb, String separator, String tag) {
        logTagged(e, sb, separator, tag);
    }

    public static void logException(Throwable e, StringBuilder sb, String separator, String tag) {
        logTagged(e, sb, separator, tag);
    }

    public static void logFailure(Throwable e, StringBuilder sb, String separator, String tag) {
        logTagged(e, sb, separator, tag);
    }

    public static void log(Throwable e, StringBuilder sb, String separator, String tag) {
        logTagged(e, sb, separator, tag);
    }

    public static void logError(Throwable e, StringBuilder sb, String separator, String tag) {
        logTagged(e, sb, separator, tag);
    }

    public static void logWithPrefix(Throwable e, StringBuilder sb, String separator, String tag) {
        logTagged(e, sb, separator, tag);
    }

    public static void logWithTag(Throwable e, StringBuilder sb, String separator, String tag) {
        logTagged(e, sb, separator, tag);
    }

    /** The builder's text followed by the exception's message. */
    public static String appendMessage(Throwable e, StringBuilder sb) {
        // Unlike logTagged, this appends only the message, without the class name, and logs
        // nothing; the result is the builder's whole text, including earlier content.
        return sb.append(e.getMessage()).toString();
    }

    /**
     * exceptionText, formatException and withMessage are aliases of appendMessage.
     */
    public static String exceptionText(Throwable e, StringBuilder sb) {
        return appendMessage(e, sb);
    }

    public static String formatException(Throwable e, StringBuilder sb) {
        return appendMessage(e, sb);
    }

    public static String withMessage(Throwable e, StringBuilder sb) {
        return appendMessage(e, sb);
    }

    public static void logJoined(String prefix, Object value, String suffix) {
        // logJoined and warn log at warn level, while logWithArgs below sends the same joined text
        // to AppLogger.error; a null value shows as "null".
        AppLogger.warn(prefix + value + suffix);
    }

    public static void warn(String prefix, Object value, String suffix) {
        AppLogger.warn(prefix + value + suffix);
    }

    public static void logWithArgs(String prefix, Object value, String suffix) {
        AppLogger.error(prefix + value + suffix);
    }

    // ---- resource texts ---------------------------------------------------------------------

    private static void appendRes(Resources resources, int resId, StringBuilder sb, String suffix) {
        // Resources.getString throws Resources.NotFoundException for an id it does not have, and
        // in that case neither the text nor the suffix is appended.
        sb.append(resources.getString(resId)).append(suffix);
    }

    public static void appendLabel(Resources resources, int resId, StringBuilder sb, String suffix) {
        appendRes(resources, resId, sb, suffix);
    }

    public static void appendResource(Resources resources, int resId, StringBuilder sb, String suffix) {
        appendRes(resources, resId, sb, suffix);
    }

    /**
     * Unlike the four-argument Context overload, this one appends no suffix and returns the
     * builder's whole text, reading the string through Context.getString.
     */
    public static String appendResource(Context context, int resId, StringBuilder sb) {
        return sb.append(context.getString(resId)).toString();
    }

    /**
     * The Context overloads first get the Resources and then share appendRes with the Resources
     * overloads, so both kinds append the same text for the same id.
     */
    public static void appendResource(Context context, int resId, StringBuilder sb, String suffix) {
        appendRes(context.getResources(), resId, sb, suffix);
    }

    public static void appendResourceString(Resources resources, int resId, StringBuilder sb, String suffix) {
        appendRes(resources, resId, sb, suffix);
    }

    public static void appendResourceString(Context context, int resId, StringBuilder sb, String suffix) {
        appendRes(context.getResources(), resId, sb, suffix);
    }

    public static void appendResourceText(Resources resources, int resId, StringBuilder sb, String suffix) {
        appendRes(resources, resId, sb, suffix);
    }

    public static void appendString(Resources resources, int resId, StringBuilder sb, String suffix) {
        appendRes(resources, resId, sb, suffix);
    }

    public static void appendString(Context context, int resId, StringBuilder sb, String suffix) {
        appendRes(context.getResources(), resId, sb, suffix);
    }

    /**
     * Does the same append as appendRes, then returns the builder's whole text, including anything
     * the caller appended before.
     */
    public static String appendStringAndGet(Resources resources, int resId, StringBuilder sb, String suffix) {
        appendRes(resources, resId, sb, suffix);
        return sb.toString();
    }

    public static String appendResourceStringAndGet(Resources resources, int resId, StringBuilder sb, String suffix) {
        return appendStringAndGet(resources, resId, sb, suffix);
    }

    public static String appendResourceAndGet(Resources resources, int resId, StringBuilder sb, String suffix) {
        return appendStringAndGet(resources, resId, sb, suffix);
    }

    /**
     * This is the no-suffix Context form; appendResourceStringAndBuild and format(Context, ...)
     * below do the same.
     */
    public static String appendResourceAndGet(Context context, int resId, StringBuilder sb) {
        return sb.append(context.getString(resId)).toString();
    }

    public static String appendResourceWithSuffixAndGet(Context context, int resId, StringBuilder sb, String suffix) {
        return appendStringAndGet(context.getResources(), resId, sb, suffix);
    }

    public static String buildString(Context context, int resId, StringBuilder sb, String suffix) {
        return appendStringAndGet(context.getResources(), resId, sb, suffix);
    }

    /**
     * This is the no-suffix Resources form; appendResourceAndBuild, buildLabel and formatString
     * forward to it.
     */
    public static String appendLabelAndBuild(Resources resources, int resId, StringBuilder sb) {
        return sb.append(resources.getString(resId)).toString();
    }

    public static String appendResourceAndBuild(Resources resources, int resId, StringBuilder sb) {
        return appendLabelAndBuild(resources, resId, sb);
    }

    public static String appendResourceStringAndBuild(Context context, int resId, StringBuilder sb) {
        return sb.append(context.getString(resId)).toString();
    }

    public static String buildLabel(Resources resources, int resId, StringBuilder sb) {
        return appendLabelAndBuild(resources, resId, sb);
    }

    public static String formatString(Resources resources, int resId, StringBuilder sb) {
        return appendLabelAndBuild(resources, resId, sb);
    }

    /**
     * This sits beside format(int, String) below as an overload, and the argument types decide
     * which one runs.
     */
    public static String format(Context context, int resId, StringBuilder sb) {
        return sb.append(context.getString(resId)).toString();
    }

    // ---- settings ---------------------------------------------------------------------------

    public static String appendSetting(SettingKey key, StringBuilder sb) {
        // This two-argument form returns the builder's text, while the three-argument
        // appendSetting below appends a suffix and returns nothing.
        return sb.append(key.getString()).toString();
    }

    public static void appendSetting(SettingKey key, StringBuilder sb, String suffix) {
        sb.append(key.getString()).append(suffix);
    }

    /**
     * appendKey and appendSettingWithSeparator forward to the three-argument appendSetting and
     * return nothing.
     */
    public static void appendKey(SettingKey key, StringBuilder sb, String suffix) {
        appendSetting(key, sb, suffix);
    }

    public static void appendSettingWithSeparator(SettingKey key, StringBuilder sb, String suffix) {
        appendSetting(key, sb, suffix);
    }

    public static String appendSettingValueWithSeparator(SettingKey key, StringBuilder sb, String suffix) {
        // Appends the value and then the suffix, and returns the whole text; appendSettingAndGet,
        // appendSettingValueAndSuffix, appendValueAndBuild and formatCurrencySuffix are its
        // aliases.
        return sb.append(key.getString()).append(suffix).toString();
    }

    public static String appendSettingAndGet(SettingKey key, StringBuilder sb, String suffix) {
        return appendSettingValueWithSeparator(key, sb, suffix);
    }

    public static String appendSettingValueAndSuffix(SettingKey key, StringBuilder sb, String suffix) {
        return appendSettingValueWithSeparator(key, sb, suffix);
    }

    public static String appendValueAndBuild(SettingKey key, StringBuilder sb, String suffix) {
        return appendSettingValueWithSeparator(key, sb, suffix);
    }

    public static String formatCurrencySuffix(SettingKey key, StringBuilder sb, String suffix) {
        return appendSettingValueWithSeparator(key, sb, suffix);
    }

    /**
     * appendSettingAndBuild, appendSettingValue, appendCurrency, appendValue, buildName,
     * formatCurrencyLabel, formatWithCurrency and formatSetting all resolve to
     * appendSetting(SettingKey, StringBuilder), so none of them appends a suffix.
     */
    public static String appendSettingAndBuild(SettingKey key, StringBuilder sb) {
        return appendSetting(key, sb);
    }

    public static String appendSettingValue(SettingKey key, StringBuilder sb) {
        return appendSetting(key, sb);
    }

    public static String appendCurrency(SettingKey key, StringBuilder sb) {
        return appendSetting(key, sb);
    }

    public static String appendValue(SettingKey key, StringBuilder sb) {
        return appendSetting(key, sb);
    }

    public static String buildName(SettingKey key, StringBuilder sb) {
        return appendSetting(key, sb);
    }

    public static String formatCurrencyLabel(SettingKey key, StringBuilder sb) {
        return appendSetting(key, sb);
    }

    public static String formatWithCurrency(SettingKey key, StringBuilder sb) {
        return appendSetting(key, sb);
    }

    public static String formatSetting(SettingKey key, StringBuilder sb) {
        return appendSetting(key, sb);
    }

    /** Appends the setting's number (e.g. a number range bound) and the clause that follows. */
    public static void appendKeyClause(SettingKey key, StringBuilder sb, String suffix) {
        // Unlike the other setting helpers, this reads key.getLong(), so the number is appended in
        // decimal: 1000 with the suffix " AND " appends "1000 AND ".
        sb.append(key.getLong()).append(suffix);
    }

    // ---- dates ------------------------------------------------------------------------------

    public static void appendFormatted(DateTime dateTime, DateFormatter format, StringBuilder sb, String suffix) {
        // The date is formatted by DateTime.format with the given formatter and then the suffix is
        // appended; appendFormattedDate, appendRange and formatDateAndTimeForDB forward here
        // unchanged.
        sb.append(dateTime.format(format)).append(suffix);
    }

    public static void appendFormattedDate(DateTime dateTime, DateFormatter format, StringBuilder sb, String suffix) {
        appendFormatted(dateTime, format, sb, suffix);
    }

    public static void appendRange(DateTime dateTime, DateFormatter format, StringBuilder sb, String suffix) {
        appendFormatted(dateTime, format, sb, suffix);
    }

    public static void formatDateAndTimeForDB(DateTime dateTime, DateFormatter format, StringBuilder sb, String suffix) {
        appendFormatted(dateTime, format, sb, suffix);
    }

    // ---- plain joins ------------------------------------------------------------------------

    public static void appendRange(StringBuilder sb, String separator, long value, String suffix) {
        // This appendRange overload takes the builder first and puts the separator before the
        // number, so (sb, " AND ", 5, ")") appends " AND 5)". appendSeparated, appendIdLine and
        // appendWithLong append the same three parts in the same order.
        sb.append(separator).append(value).append(suffix);
    }

    public static void appendSeparated(StringBuilder sb, String separator, long value, String suffix) {
        sb.append(separator).append(value).append(suffix);
    }

    public static void appendIdLine(StringBuilder sb, String prefix, long id, String suffix) {
        sb.append(prefix).append(id).append(suffix);
    }

    public static void appendWithLong(StringBuilder sb, String prefix, long value, String suffix) {
        sb.append(prefix).append(value).append(suffix);
    }

    public static String appendStatus(StringBuilder sb, Object status, String suffix) {
        // StringBuilder.append(Object) writes "null" for a null status, and the whole text is
        // returned.
        return sb.append(status).append(suffix).toString();
    }

    /** The prefix followed by the value: concat(5, "SID") gives "SID5". */
    public static String concat(Object value, String prefix) {
        // The prefix comes first in the result even though it is the second parameter.
        return prefix + value;
    }

    public static String format(int value, String prefix) {
        // format, appendInt and numbered take an int and build the same text, so numbered(3, "v")
        // gives "v3"; wrapWithline above does the same for an Object.
        return prefix + value;
    }

    public static String appendInt(int value, String prefix) {
        return prefix + value;
    }

    public static String numbered(int value, String prefix) {
        return prefix + value;
    }

    public static String wrapWithline(Object value, String prefix) {
        return prefix + value;
    }

    public static String concat(Object a, Object b, Object c) {
        // String.valueOf turns the + into string concatenation, since + on two Object operands
        // would not compile, and any null part shows as "null". Example: concat("(", 5, ")") gives
        // "(5)".
        return String.valueOf(a) + b + c;
    }

    public static String concat(Object a, Object b, Object c, Object d) {
        return String.valueOf(a) + b + c + d;
    }

    /**
     * concatThree, join, enclose, wrapWith, buildUrl and inClause call the three-part concat;
     * concatQuad, the other join, joinAll and joinParts call the four-part one. None adds
     * separators, so separators must be passed as parts.
     */
    public static String concatThree(Object a, Object b, Object c) {
        return concat(a, b, c);
    }

    public static String concatQuad(Object a, Object b, Object c, Object d) {
        return concat(a, b, c, d);
    }

    public static String join(Object a, Object b, Object c) {
        return concat(a, b, c);
    }

    public static String join(Object a, Object b, Object c, Object d) {
        return concat(a, b, c, d);
    }

    public static String joinAll(Object a, Object b, Object c, Object d) {
        return concat(a, b, c, d);
    }

    public static String joinParts(Object a, Object b, Object c, Object d) {
        return concat(a, b, c, d);
    }

    public static String enclose(Object a, Object b, Object c) {
        return concat(a, b, c);
    }

    public static String wrapWith(Object a, Object b, Object c) {
        return concat(a, b, c);
    }

    public static String buildUrl(Object a, Object b, Object c) {
        return concat(a, b, c);
    }

    public static String inClause(Object a, Object b, Object c) {
        return concat(a, b, c);
    }

    public static StringBuilder describe(String a, String b, String c, String d, String e) {
        // Returns a new builder instead of a String so the caller can keep appending; null
        // arguments are appended as "null".
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }

    /** The elements separated by commas, as a column or parameter list. */
    public static String joinList(Collection<?> items) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            // The comma is written only when the builder is non-empty, so a first item with empty
            // text adds nothing: ["", "a"] gives "a", while ["a", ""] gives "a,". An empty
            // collection gives an empty string.
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(item);
        }
        return sb.toString();
    }

    public static String joinArray(Object[] items) {
        // The array is wrapped as a list view and joined the same way as a collection.
        return joinList(java.util.Arrays.asList(items));
    }

    /** The element n places from the end: 1 gives the last one. */
    public static Object getFromEnd(List<?> list, int n) {
        // n must be from 1 to size: n = 0 asks for index size and n > size asks for a negative
        // index, and List.get throws IndexOutOfBoundsException for both. In [a, b, c], n = 1 gives
        // c and n = 3 gives a.
        return list.get(list.size() - n);
    }

    public static Object fromEnd(List<?> list, int n) {
        return getFromEnd(list, n);
    }

    // ---- numbers ----------------------------------------------------------------------------

    /** value * (1 + percentage / hundred): a net amount with the tax percentage added. */
    public static double addPercentage(double percentage, double hundred, double one, double value) {
        // hundred and one come from the caller rather than being fixed. With 100 and 1, a
        // percentage of 20 on 200 gives (0.2 + 1) * 200, about 240 after double rounding.
        return (percentage / hundred + one) * value;
    }

    public static double applyPercentage(double percentage, double hundred, double one, double value) {
        return addPercentage(percentage, hundred, one, value);
    }

    // ---- named int values -------------------------------------------------------------------

    private static String nameAt(String[] names, int value) {
        // Values are 1-based, so 1 maps to the first name. Any value below 1 or above the table
        // length gives the text "null", not a null reference, so the result is never null.
        return value >= 1 && value <= names.length ? names[value - 1] : "null";
    }

    /** The name of a licensed feature type (1..7), the key of its count in the licence data. */
    public static String nameOf(int featureType) {
        // nameOf(1) gives the table's first name, and nameOf(8) gives "null" because the table has
        // seven entries.
        return nameAt(FEATURE_NAMES, featureType);
    }

    /** The name of an export/import file type: 1 CSV, 2 XLSX. */
    public static String fileTypeName(int fileType) {
        // fileTypeName(1) gives "CSV" and fileTypeName(2) gives "EXCEL"; typeName, getTypeName,
        // describeType and formatFileType are its aliases.
        return nameAt(FILE_TYPE_NAMES, fileType);
    }

    public static String typeName(int fileType) {
        return fileTypeName(fileType);
    }

    public static String getTypeName(int fileType) {
        return fileTypeName(fileType);
    }

    public static String describeType(int fileType) {
        return fileTypeName(fileType);
    }

    public static String formatFileType(int fileType) {
        return fileTypeName(fileType);
    }

    /** The file type stored under the given name; an unknown name has no file type. */
    public static int parseFileTypeIndex(String name) {
        // The match is exact and case-sensitive and returns the 1-based type, so "CSV" gives 1 and
        // "EXCEL" gives 2, the inverse of fileTypeName; a null name matches nothing.
        for (int i = 0; i < FILE_TYPE_NAMES.length; i++) {
            if (FILE_TYPE_NAMES[i].equals(name)) {
                return i + 1;
            }
        }
        // An unknown name, including the "null" text that fileTypeName gives for an out-of-range
        // type, ends here with IllegalArgumentException rather than a default value.
        throw new IllegalArgumentException("No file type " + name);
    }
}
