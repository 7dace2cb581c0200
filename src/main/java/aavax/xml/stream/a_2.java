package aavax.xml.stream;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DecimalFormat;

import app.files2.Utility;
import app.files2.Message2;
import app.log.AppLogger;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineContext;

/**
 * Shared short helpers: string building, list item inflation, error texts and terminal action
 * logging, each called from many places.
 */
public final class a_2 {

    private a_2() {
    }

    /** Inflates a list item layout with the inflater of the parent's context. */
    public static View b(ViewGroup parent, int layoutId, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, root, attachToRoot);
    }

    /** Sets the protocol of the context's terminal on the log entry. */
    public static LogRequest.LogRequestBuilder c(OpiNlStateMachineContext context, LogRequest.LogRequestBuilder builder) {
        return builder.protocol(context.terminal().terminalType().toString());
    }

    /** Logs the entry with the given type and starts the result to return. */
    public static Result.ResultBuilder d(LogRequest.LogRequestBuilder builder, LogType logType, ElkLogger logger) {
        logger.log(builder.type(logType).build());
        return Result.builder();
    }

    public static String e(double value, int numDecimals, DecimalFormat format, StringBuilder sb) {
        sb.append(Utility.formatRounded(value, numDecimals, format));
        return sb.toString();
    }

    public static String f(int i, String prefix, String suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(i);
        sb.append(suffix);
        return sb.toString();
    }

    public static String h(Object str, String str2) {
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    public static String j(StringBuilder sb, String str, String str2, String str3) {
        sb.append(str);
        sb.append(str2);
        sb.append(str3);
        return sb.toString();
    }

    /** Appends the time in the given format, and returns the whole builder text. */
    public static String k(time.DateTime value, dateformat.DateFormatter format, StringBuilder sb) {
        sb.append(value.format(format));
        return sb.toString();
    }

    public static StringBuilder l(long l, String prefix, String suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(l);
        sb.append(suffix);
        return sb;
    }

    public static StringBuilder m(long l, String prefix, String suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(l);
        sb.append(suffix);
        return sb;
    }

    public static StringBuilder n(Object str) {
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        return sb;
    }

    public static StringBuilder o(Object str, String str2) {
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        sb.append(str2);
        return sb;
    }

    public static StringBuilder p(Object str, String str2) {
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        sb.append(str2);
        return sb;
    }

    /** Sets the text with the number in place of the placeholder. */
    public static void q(int i, String text, String placeholder, Message2 message) {
        message.setText(text.replace(placeholder, Integer.toString(i)));
    }

    /** For exceptions without a message: the text names the exception. */
    public static void s(Exception exception, Message2 message) {
        message.setText(exception.toString());
    }

    /** Appends the class and message of the exception to the builder, and adds it to the message. */
    public static void t(Exception exception, StringBuilder sb, String separator, Message2 message) {
        sb.append(exception.getClass().toString());
        sb.append(separator);
        sb.append(exception.getMessage());
        message.appendText(sb.toString());
    }

    /** Appends the class and message of the exception to the builder and logs it under the tag. */
    public static void u(Exception exception, StringBuilder sb, String separator, String tag) {
        sb.append(exception.getClass().toString());
        sb.append(separator);
        sb.append(exception.getMessage());
        AppLogger.wtfTagged(tag, sb.toString());
    }

    public static void v(StringBuilder sb, String str, String str2, String str3) {
        sb.append(str);
        sb.append(str2);
        sb.append(str3);
    }

    /** Appends the class and message of the throwable to the builder, and sets it as the text. */
    public static void w(Throwable throwable, StringBuilder sb, String separator, Message2 message) {
        sb.append(throwable.getClass().toString());
        sb.append(separator);
        sb.append(throwable.getMessage());
        message.setText(sb.toString());
    }

    public static void x(Throwable throwable, StringBuilder sb, String separator, String tag) {
        sb.append(throwable.getClass().toString());
        sb.append(separator);
        sb.append(throwable.getMessage());
        AppLogger.wtfTagged(tag, sb.toString());
    }

    public static String y(Object str, String str2, Object str3) {
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        sb.append(str2);
        sb.append(str3);
        return sb.toString();
    }

    /** Appends the class and message of the exception to the builder, and sets it as the text. */
    public static void z(Exception exception, StringBuilder sb, String separator, Message2 message) {
        sb.append(exception.getClass().toString());
        sb.append(separator);
        sb.append(exception.getMessage());
        message.setText(sb.toString());
    }
}
