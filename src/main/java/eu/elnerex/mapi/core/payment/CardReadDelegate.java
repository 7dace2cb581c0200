package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.requests.ResultState;

/**
 * Receives the outcome of a card read at the terminal, and the terminal's output meanwhile.
 */
public interface CardReadDelegate extends TerminalOutputDelegate, ErrorDelegate {
    void onSuccess(CardReadResult result);

    void onFailure(ResultState resultState);

    void onError(Error error);
}
