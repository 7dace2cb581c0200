package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.MAPIError;

/** A request value failed its check; the error code says which. */
public class ValidationException extends Exception {

    private final MAPIError errorCode;

    public ValidationException(MAPIError errorCode) {
        super(String.valueOf(errorCode));
        this.errorCode = errorCode;
    }

    public MAPIError errorCode() {
        return errorCode;
    }
}
