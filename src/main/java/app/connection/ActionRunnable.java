package app.connection;

import callbacks.Envelope;
import functions.Mapper;

/**
 * Receives the reply to a message sent on a client connection and hands it on: to a Mapper as
 * (reply, error), to an Envelope as (connection, reply, error). key names the reply value the
 * request asked for, request is the message that was sent; a required reply that is missing
 * without an error is reported as an error.
 */
public final class ActionRunnable implements Envelope {
    public final Object key;
    public final Object callback;
    public final boolean required;
    public final Object request;

    public ActionRunnable(Object key, Object callback, boolean required, Object request) {
        this.key = key;
        this.callback = callback;
        this.required = required;
        this.request = request;
    }

    @Override
    public Object handle(Object connection, Object reply, Object error) {
        Object failure = error;
        if (failure == null && reply == null && required) {
            failure = new IllegalStateException("no reply for " + key + " ~ " + request);
        }
        if (callback instanceof Mapper) {
            return ((Mapper) callback).apply(reply, failure);
        }
        if (callback instanceof Envelope) {
            return ((Envelope) callback).handle(connection, reply, failure);
        }
        return null;
    }
}
