/*
 * Logger2 that prints each message with a timestamp and a padded level tag, sending info, debug
 * and warn to standard output and error to standard error.
 */
package logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ConsoleLogger implements Logger2 {
    /**
     * Must be assigned before any logging call; nothing in this class sets it.
     */
    public SimpleDateFormat dateFormat;

    @Override
    public final void info(String message) {
        System.out.println(dateFormat.format(new Date()) + " INFO  " + message);
    }

    @Override
    public final void debug(String message) {
        System.out.println(dateFormat.format(new Date()) + " DEBUG " + message);
    }

    @Override
    public final void warn(String message) {
        System.out.println(dateFormat.format(new Date()) + " WARN  " + message);
    }

    @Override
    public final void error(String message) {
        System.err.println(dateFormat.format(new Date()) + " ERROR " + message);
    }
}
