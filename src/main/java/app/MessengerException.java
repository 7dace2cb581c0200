package app;

import app.tls.AbstractConverter;

@SuppressWarnings("MagicNumber")
public final class MessengerException extends RuntimeException {

    public final boolean retryable;

    /** The same flag under the name the failure mapping reads: true means the failure came from the remote side. */
    public final boolean remote;


    public MessengerException(String text, Exception cause, boolean retryable) {
        super(text == null ? "" : text);
        this.retryable = retryable;
        this.remote = retryable;
        if (cause != null) {
            try {
                initCause(cause);
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public final String toString() {
        return AbstractConverter.describeWithArgs(this, new Object[]{getMessage(), retryable}, false);
    }
}
