package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.api.response.result.Error;

/**
 * Receives the card reader status that the terminal reports.
 */
public interface CardReaderStatusDelegate extends ErrorDelegate {
    void onSuccess(CardReaderResult result);

    void onFailure(CardReaderResult result);

    void onError(Error error);
}
