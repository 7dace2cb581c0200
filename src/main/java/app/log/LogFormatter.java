/*
 * Builds the returned text from the record's time, formatted as an ISO timestamp with
 * milliseconds, the source class name or "<None>", the level name and the message. When a
 * throwable is attached, its stack trace is added after a line break.
 */
package app.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import dateformat.DateFormatter;

import app.files2.Utility;

import time.DateTime;

public final class LogFormatter extends Formatter {
    public static final DateFormatter timestampFormat = Utility.isoDateTimeMillis;

    @Override // java.util.logging.Formatter
    public final String format(LogRecord logRecord) {
        DateTime dateTime = new DateTime(logRecord.getMillis());
        String sourceClassName = logRecord.getSourceClassName();
        if (sourceClassName == null) {
            sourceClassName = "<None>";
        }
        String name = logRecord.getLevel().getName();
        String message = logRecord.getMessage();
        String str = "";
        // The stack trace is printed into a string so it can become part of the returned text, and
        // it starts on a new line after the message.
        if (logRecord.getThrown() != null) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            printWriter.println();
            logRecord.getThrown().printStackTrace(printWriter);
            printWriter.close();
            str = stringWriter.toString();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(timestampFormat.format(dateTime));
        // The timestamp and source class name are separated by a tab.
        sb.append("\t");
        sb.append(sourceClassName);
        eu.elnerex.mapi.opi.ch.a_2.m(sb, "\t", name, "\t", message);
        return eu.elnerex.mapi.opi.ch.a_2.i(sb, str, "\n");
    }
}
