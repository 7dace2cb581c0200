package app;

import messages.Request;

@SuppressWarnings("LineLength")
public final class RequestRejectedException extends RequestException {

    public RequestRejectedException(PersistableState request) {
        super(request, ((Request) request).protocol + ": !" + ((Request) request).version, null, true, 4);
    }
}
