package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.Error;

/**
 * Receives the errors of a payment flow. The library reports each error in both forms, the code
 * and the Error built from it; a delegate takes the form it implements, the other one does nothing.
 */
public interface ErrorDelegate {

    /** The flow failed with the given error code. */
    default void onError(MAPIError error) {
    }

    /** The flow failed with the given error. */
    default void onError(Error error) {
    }
}
