/*
 * Groups static text helpers: concatenation through StringBuilder, where a null part shows as
 * "null"; splitting by underscores, by character type or by delimiter strings; amounts and dates
 * appended to a caller's builder; exception text shown in a Message2 and logged through AppLogger;
 * and terminal log entries built through OpiChHelpers. Many methods only delegate to one
 * implementation under another name, so a change to that implementation changes every alias.
 * Methods given a StringBuilder write into the caller's builder itself, not a copy.
 */
package text.util;

import app.group.BiActionConsumer;

import eu.elnerex.mapi.opi.nl.state_machines.c_2;

import collect.CollectorCharacteristics;
import collect.JoinCollector;
import collect.JoinDelimiter;
import collect.JoinSupplier;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.files2.Message2;
import app.files2.Utility;
import app.log.AppLogger;
import dateformat.DateFormatter;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineContext;
import time.DateTime;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public abstract class StringUtils {
    public static final int DEFAULT_INDEX;

    static {
        DEFAULT_INDEX = 0;
        Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    }

    public static boolean isNotEmpty( CharSequence str) {
        // False for null or a zero-length sequence; whitespace counts as content, so " " gives
        // true.
        return !(str == null ||( str.length() == 0));
    }

    public static String joinWithSpaces(Object[] items) {
        if (items == null) {
            return null;
        }
        int length = items.length;
        String delimiter = String.valueOf(' ');
        // skip(0) with limit(length) passes every item through to the collector, which is given a
        // single-space delimiter.
        Stream stream = Stream.of(items)
                .skip(0)
                .limit(Math.max(0, length));
        c_2 accumulator = new c_2(26);
        return (String) stream.collect(new JoinCollector(new JoinDelimiter(delimiter), new BiActionConsumer(accumulator), new JoinSupplier(), new c_2(28), CollectorCharacteristics.DEFAULT));
    }

    public static String[] splitUnderscores(String str) {
        if (str == null) {
            return null;
        }
        int strLen = str.length();
        String[] empty = ValueChecks.EMPTY_STRINGS;
        // An empty string gives the shared EMPTY_STRINGS array rather than a new one.
        if (strLen == 0) {
            return empty;
        }
        ArrayList list = new ArrayList<>();
        int i = 0;
        int sublen = 0;
        int start = 0;
        while (i < strLen) {
            char ch = str.charAt(i);
            // Each underscore ends a piece; sublen marks whether the current piece has any
            // characters, so runs of underscores and leading or trailing ones yield no empty
            // strings, e.g. "__a_b__c_" gives [a, b, c].
            if (ch == '_') {
                if (sublen != 0) {
                    list.add(str.substring(start, i));
                    sublen = 0;
                }
                start = i + 1;
                i = start;
                continue;
            }
            ++i;
            sublen = 1;
        }
        // Keeps the last piece when the string does not end with an underscore.
        if (sublen != 0) {
            list.add(str.substring(start, i));
        }
        return (String[]) list.toArray(empty);
    }

    public static String[] splitByCharType(String str) {
        if (str == null) {
            return null;
        }
        boolean isEmpty = str.isEmpty();
        String[] empty = ValueChecks.EMPTY_STRINGS;
        if (isEmpty) {
            return empty;
        }
        char[] c = str.toCharArray();
        ArrayList list = new ArrayList<>();
        int tokenStart = 0;
        // Character.getType gives 1 for upper-case and 2 for lower-case letters; a token ends
        // wherever the type changes.
        int currentType = Character.getType(c[tokenStart]);

        for (int pos = tokenStart + 1; pos < c.length; pos++) {
            int type = Character.getType(c[pos]);
            if (type != currentType) {
                // An upper-case letter followed by lower-case starts a new token at that
                // upper-case letter, so "ASFRules" gives [ASF, Rules]; other changes split at pos,
                // so "abc123" gives [abc, 123].
                if (type == 2 && currentType == 1) {
                    int newTokenStart = pos - 1;
                    // When the capital already starts the token, as the B in "fooBar", nothing is
                    // added and the token goes on, giving [foo, Bar].
                    if (newTokenStart != tokenStart) {
                        list.add(new String(c, tokenStart, newTokenStart - tokenStart));
                        tokenStart = newTokenStart;
                    }
                } else {
                    list.add(new String(c, tokenStart, pos - tokenStart));
                    tokenStart = pos;
                }

                currentType = type;
            }
        }

        // The text from the last boundary to the end is always the final token.
        list.add(new String(c, tokenStart, c.length - tokenStart));
        return (String[]) list.toArray(empty);
    }
    // ---------------------------------------------------------------- concatenation

    public static String concat(String a, String b) {
        // String.valueOf turns a null first part into "null", and append does the same for later
        // ones, so concat(null, null) gives "nullnull".
        return new StringBuilder(String.valueOf(a)).append(b).toString();
    }

    public static String concat(String a, String b, String c) {
        return new StringBuilder(String.valueOf(a)).append(b).append(c).toString();
    }

    public static String concatPair(String a, String b) {
        return concat(a, b);
    }

    public static String concatTriple(String a, String b, Object c) {
        // The third part may be any object and is appended through its string form, e.g. ("id",
        // "=", 42) gives "id=42".
        return new StringBuilder(String.valueOf(a)).append(b).append(c).toString();
    }

    public static String concatFive(String a, String b, String c, String d, String e) {
        return new StringBuilder(String.valueOf(a)).append(b).append(c).append(d).append(e).toString();
    }

    public static String concatWithSeparator(String a, String separator, String b) {
        // Same result as join and joinWithSeparator: a, separator and b in order, e.g. ("a", "-",
        // "b") gives "a-b".
        return concat(a, separator, b);
    }

    public static String joinWithSeparator(String a, String separator, String b) {
        return concat(a, separator, b);
    }

    public static StringBuilder createBuilder(String str) {
        return newBuilder(str);
    }

    public static String join(String a, String separator, String b) {
        return concat(a, separator, b);
    }

    public static String addSuffix(String str, String suffix) {
        return concat(str, suffix);
    }

    /** text with the marker appended, e.g. "main" and "!" give "main!". */
    public static String appendMarker(String text, String marker) {
        return concat(text, marker);
    }

    /** prefix, value and suffix as one text, e.g. (7, "P", "=>") gives "P7=>". */
    public static String wrap(long value, String prefix, String suffix) {
        return new StringBuilder(String.valueOf(prefix)).append(value).append(suffix).toString();
    }

    /** Keeps the last four characters of str and masks the rest with mask. */
    public static String pad(String str, String mask) {
        // Strings of four characters or fewer come back unchanged, e.g. pad("1234", "*") is
        // "1234", while pad("123456789", "*") gives "*****6789"; mask is repeated once per hidden
        // character, so a two-character mask doubles the hidden part's length.
        if (str == null) {
            return null;
        }
        int keep = Math.min(4, str.length());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length() - keep; i++) {
            sb.append(mask);
        }
        return sb.append(str.substring(str.length() - keep)).toString();
    }

    // ---------------------------------------------------------------- builders

    public static StringBuilder newBuilder(String str) {
        // A null str starts the builder with "null".
        return new StringBuilder(String.valueOf(str));
    }

    /** A builder holding prefix, value and suffix, to append more to. */
    public static StringBuilder newBuilder(Object value, String prefix, String suffix) {
        // Prefix comes first though value is the first parameter, e.g. (5, "[", "]") holds "[5]".
        return new StringBuilder(String.valueOf(prefix)).append(value).append(suffix);
    }

    public static StringBuilder builderOf(Object value, String prefix, String suffix) {
        return newBuilder(value, prefix, suffix);
    }

    /** A builder holding value and suffix, to append more to. */
    public static StringBuilder builderOf(Object value, String suffix) {
        // append(Object) writes a null value as "null".
        return new StringBuilder().append(value).append(suffix);
    }

    public static StringBuilder appendRange(Object value, String prefix, String suffix) {
        // appendRange and buildLogMessage build the same prefix, value, suffix builder as
        // builderOf.
        return newBuilder(value, prefix, suffix);
    }

    public static StringBuilder buildLogMessage(Object value, String prefix, String suffix) {
        return newBuilder(value, prefix, suffix);
    }

    public static StringBuilder newBuilderWithSuffix(String str, String suffix) {
        // E.g. ("ab", "c") holds "abc"; concatWith, concatToBuilder and appendBuilder return this
        // same builder.
        return new StringBuilder(String.valueOf(str)).append(suffix);
    }

    public static StringBuilder concatWith(String str, String suffix) {
        return newBuilderWithSuffix(str, suffix);
    }

    public static StringBuilder concatToBuilder(String str, String suffix) {
        return newBuilderWithSuffix(str, suffix);
    }

    public static StringBuilder appendBuilder(String str, String suffix) {
        return newBuilderWithSuffix(str, suffix);
    }

    /** Appends text to sb and returns the same builder. */
    public static StringBuilder appendAndCreate(StringBuilder sb, String text) {
        return sb.append(text);
    }

    public static void appendAll(StringBuilder sb, String a, String b, String c) {
        // Returns nothing; the three parts stay appended to the caller's builder.
        sb.append(a).append(b).append(c);
    }

    /** Mutates sb and returns its full contents. */
    public static String appendWithSeparators(StringBuilder sb, String a, String separator, String b) {
        return sb.append(a).append(separator).append(b).toString();
    }

    public static void appendClassName(Class<?> type, StringBuilder sb, String suffix) {
        // Uses the simple name, so String.class with ":" appends "String:".
        sb.append(type.getSimpleName()).append(suffix);
    }

    /** The text of sb followed by separator, as a new String. */
    public static String joinToBuilder(StringBuilder sb, String separator) {
        // The separator stays in sb, so calling this twice with "," leaves two commas.
        return sb.append(separator).toString();
    }

    /** Splits input at each of the delimiters. */
    public static List<String> split(CharSequence input, String[] delimiters, int flags) {
        List<String> parts = new ArrayList<>();
        String text = input.toString();
        int start = 0;
        int pos = 0;
        while (pos <= text.length()) {
            String found = null;
            for (String delimiter : delimiters) {
                // At each position the delimiters are tried in array order and the first match
                // wins, so with ["ab", "a"] the text "ab" is cut on "ab"; empty delimiters are
                // skipped, as startsWith would match them everywhere.
                if (!delimiter.isEmpty() && text.startsWith(delimiter, pos)) {
                    found = delimiter;
                    break;
                }
            }
            if (found != null) {
                // Adjacent delimiters give empty parts, e.g. "a,,b" split on "," gives [a, "", b].
                parts.add(text.substring(start, pos));
                pos += found.length();
                start = pos;
            } else {
                pos++;
            }
        }
        // The remainder after the last delimiter is always added, so the result has one more part
        // than there were matches, and "" gives [""].
        parts.add(text.substring(start));
        return parts;
    }

    // ---------------------------------------------------------------- formatting

    /** Appends the amount, rounded to decimals places, to sb and returns the whole text. */
    public static String formatAmountInto(double amount, int decimals, DecimalFormat format, StringBuilder sb) {
        // The rounding and format come from Utility.formatRounded; sb keeps the appended amount.
        return sb.append(Utility.formatRounded(amount, decimals, format)).toString();
    }

    public static String formatAmount(double amount, int decimals, DecimalFormat format, StringBuilder sb) {
        // formatAmount, formatAndAppend and formatAppend all return formatAmountInto's result.
        return formatAmountInto(amount, decimals, format, sb);
    }

    public static String formatAndAppend(double amount, int decimals, DecimalFormat format, StringBuilder sb) {
        return formatAmountInto(amount, decimals, format, sb);
    }

    public static String formatAppend(double amount, int decimals, DecimalFormat format, StringBuilder sb) {
        return formatAmountInto(amount, decimals, format, sb);
    }

    /** Appends the formatted date to sb and returns the whole text; a null date appends nothing. */
    public static String formatDateInto(DateTime dateTime, DateFormatter format, StringBuilder sb) {
        if (dateTime != null) {
            sb.append(format.format(dateTime));
        }
        // The returned text includes whatever sb held before the call.
        return sb.toString();
    }

    public static String appendFormattedAndBuild(DateTime dateTime, DateFormatter format, StringBuilder sb) {
        return formatDateInto(dateTime, format, sb);
    }

    public static String appendDate(DateTime dateTime, DateFormatter format, StringBuilder sb) {
        return formatDateInto(dateTime, format, sb);
    }

    // ---------------------------------------------------------------- views

    public static View inflate(ViewGroup parent, int layoutId, ViewGroup root, boolean attachToRoot) {
        // parent only supplies the Context; with attachToRoot true and a non-null root,
        // LayoutInflater returns root, otherwise the inflated view.
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, root, attachToRoot);
    }

    // ---------------------------------------------------------------- messages and exceptions

    /** Puts the number in place of placeholder in template and sets that as the text of message. */
    public static void replacePlaceholder(int number, String template, String placeholder, Message2 message) {
        // String.replace swaps every literal occurrence with no regular expression, e.g. (3, "{n}
        // of {n}", "{n}") sets "3 of 3".
        message.setText(template.replace(placeholder, Integer.toString(number)));
    }

    public static void setTextWithReplacement(int number, String template, String placeholder, Message2 message) {
        replacePlaceholder(number, template, placeholder, message);
    }

    private static String describe(Throwable e, StringBuilder sb, String separator) {
        // A null message is appended as "null", e.g. new IOException() with ": " adds
        // "IOException: null".
        return sb.append(e.getClass().getSimpleName()).append(separator).append(e.getMessage()).toString();
    }

    /** Appends the exception to sb and logs the text under tag. */
    public static void logException(Throwable e, StringBuilder sb, String separator, String tag) {
        // The text logged is the builder's whole content, including any text it held before.
        AppLogger.errorTagged(tag, describe(e, sb, separator));
    }

    public static void logError(Throwable e, StringBuilder sb, String separator, String tag) {
        logException(e, sb, separator, tag);
    }

    /** Appends the exception to sb, logs the text and makes message an error with that text. */
    public static void appendException(Throwable e, StringBuilder sb, String separator, Message2 message) {
        String text = describe(e, sb, separator);
        // Logs first, then marks the message as an error, then sets the same text on it.
        AppLogger.error(text);
        message.setError();
        message.setText(text);
    }

    public static void appendExceptionText(Throwable e, StringBuilder sb, String separator, Message2 message) {
        appendException(e, sb, separator, message);
    }

    public static void appendExceptionMessage(Throwable e, StringBuilder sb, String separator, Message2 message) {
        appendException(e, sb, separator, message);
    }

    public static void logWithResult(Throwable e, StringBuilder sb, String separator, Message2 message) {
        appendException(e, sb, separator, message);
    }

    public static void logFailure(Throwable e, StringBuilder sb, String separator, Message2 message) {
        appendException(e, sb, separator, message);
    }

    public static void logWithStatus(Throwable e, StringBuilder sb, String separator, Message2 message) {
        appendException(e, sb, separator, message);
    }

    public static void setErrorText(Throwable e, StringBuilder sb, String separator, Message2 message) {
        appendException(e, sb, separator, message);
    }

    public static void setExceptionStatus(Throwable e, StringBuilder sb, String separator, Message2 message) {
        appendException(e, sb, separator, message);
    }

    public static void showExceptionWithPrefix(Throwable e, String prefix, String separator, Message2 message) {
        // A null prefix makes the text start with "null".
        appendException(e, new StringBuilder(String.valueOf(prefix)), separator, message);
    }

    /** Makes message an error that names the exception. */
    public static void showException(Throwable e, Message2 message) {
        // A fresh builder with ": " gives "IllegalStateException: busy" for new
        // IllegalStateException("busy").
        appendException(e, new StringBuilder(), ": ", message);
    }

    public static void reportException(Throwable e, Message2 message) {
        // reportException and setExceptionText are aliases of showException.
        showException(e, message);
    }

    public static void setExceptionText(Throwable e, Message2 message) {
        showException(e, message);
    }

    // ---------------------------------------------------------------- terminal log entries

    /** Adds the protocol of the context's terminal to the log entry. */
    public static LogRequest.LogRequestBuilder applyContext(OpiNlStateMachineContext context, LogRequest.LogRequestBuilder builder) {
        // Passes only the context's terminal to OpiChHelpers.addTerminalProtocol and returns what
        // that call returns.
        return OpiChHelpers.addTerminalProtocol(context.terminal(), builder);
    }

    public static LogRequest.LogRequestBuilder addProtocol(OpiNlStateMachineContext context, LogRequest.LogRequestBuilder builder) {
        // addProtocol and addContext delegate here unchanged.
        return applyContext(context, builder);
    }

    public static LogRequest.LogRequestBuilder addContext(OpiNlStateMachineContext context, LogRequest.LogRequestBuilder builder) {
        return applyContext(context, builder);
    }

    /** Logs the entry with the given type and starts the flow's result. */
    public static Result.ResultBuilder logResult(LogRequest.LogRequestBuilder builder, LogType logType, ElkLogger logger) {
        // Logging comes first; if it throws, no result builder is made.
        OpiChHelpers.logTerminalAction(builder, logType, logger);
        return Result.builder();
    }

    public static Result.ResultBuilder logAndCreateResultBuilder(LogRequest.LogRequestBuilder builder, LogType logType, ElkLogger logger) {
        // Alias of logResult.
        return logResult(builder, logType, logger);
    }
}
