package app;

import app.data.Named;
import app.tls.AbstractConverter;
import messages.Request;

@SuppressWarnings("LineLength")
public class RequestException extends RuntimeException implements Named {
    public final boolean retryable;

    // Whether the request came from the remote side.
    public final boolean remote;

    public final PersistableState request;

    public RequestException(PersistableState request, String message, Exception errorDetails, boolean mayRetry, int flags) {
        this(request, message, (flags & 4) != 0 ? null:errorDetails,(flags & 8) != 0 ?
                (((Request)request).replyTo != null ? true:false):mayRetry);
    }

    @Override
    public final String getName() {
        PersistableState persistableState = this.request;
        return persistableState.getName();
    }

    @Override
    public final String toString() {
        PersistableState persistableState = this.request;
        String name = (getMessage());
        return AbstractConverter.describeWithArgs(this, new Object[]{
                name,
                ((Request)persistableState).subject(),
                ((Request)persistableState).protocol,
                ((Request)persistableState).bound,
                ((Request)persistableState).version
        },  false);
    }

    public RequestException(final PersistableState request, String error, Throwable cause, boolean mayRetry) {
        super((error == null ? "" : error) + " - " + ((Request) request).protocol + ":" + ((Request) request).bound + ":" + ((Request) request).version);
        retryable = mayRetry;
        remote = request instanceof Request && "remote".equals(((Request) request).origin);
        if (cause != null) {
            try {
                initCause(cause);
            } catch (Throwable ignored) {}
        }
        this.request = request;
    }
}
