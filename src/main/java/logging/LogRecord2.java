package logging;

/**
 * A formatted log event: the message with its arguments and throwable, ready to be printed.
 */
public interface LogRecord2 {
}
