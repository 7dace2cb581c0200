package eu.elnerex.mapi.opi.core.token;

import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;

/**
 * A token delegate that also receives the OPI token result, on success and on failure, before the
 * general callbacks.
 */
public interface TokenServiceDelegate extends TokenDelegate {

    void onTokenSuccess(TokenResult result);

    void onTokenError(TokenResult result);
}
