package app;

public final class RequestFailedException extends RequestException {

    public RequestFailedException(PersistableState request, String message, Exception error, boolean sortType, int params) {
        super(request, message, error, sortType, params);
    }
}
