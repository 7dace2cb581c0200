package app.connection;

import app.payment.Verbosity;
import logger.Logger2;

/**
 * How one connection to the payment service talks: the logger it derives its loggers from, the
 * default reply timeout, and how much of the message traffic is logged. HIGH verbosity logs each
 * message with its content; MAXIMUM also logs the looper's message dispatch.
 */
public final class ConnectionConfig {
    public final Logger2 logger;
    public final long timeout;
    public final boolean verbose;
    public final boolean messageLogging;
    public final boolean debugEnabled;

    public ConnectionConfig(Logger2 logger, long timeout, Verbosity verbosity) {
        this.logger = logger;
        this.timeout = timeout;
        this.verbose = verbosity != null && verbosity.compareTo(Verbosity.HIGH) >= 0;
        this.messageLogging = verbosity == Verbosity.MAXIMUM;
        this.debugEnabled = verbose;
    }

    public final Logger2 createLogger(String tag) {
        return logger.withTag(tag);
    }
}
