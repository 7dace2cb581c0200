package app.log3;

import app.log2.LogContext;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Turns a log call's message and arguments into the text that is printed. A message with
 * arguments is a format pattern; one that does not fit its arguments is printed with the
 * arguments appended.
 */
public final class LogMessageFormatter {
    public final LogContext scope;
    public final IntLeveler levels;

    public LogMessageFormatter(LogContext scope, IntLeveler levels) {
        this.scope = scope;
        this.levels = levels;
    }

    public String format(int level, Object input, String tag, Throwable throwable, Object[] args) {
        String message = String.valueOf(input);
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(Locale.ROOT, message, args);
        } catch (IllegalFormatException e) {
            return message + " " + Arrays.toString(args);
        }
    }
}
