/*
 * Routes every token call to an implementation picked from the external terminal's type and passes
 * the arguments through unchanged. The class holds no state, so each of its four public methods
 * resolves the target again on every call through the private selector.
 */
package eu.elnerex.mapi.opi.api.token;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.TokenApi;
import eu.elnerex.mapi.core.api.request.TokenPurpose;
import eu.elnerex.mapi.core.api.request.TokenRequest;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.nl.token.OpiNlTokenService;

/**
 * API token service implementation
 */
@Deprecated
public class TokenService implements TokenApi {

  /**
   * Only UNATTENDED_OPI_NL maps to an implementation, the one returned by
   * OpiNlTokenService.instance(); every other type ends in the default branch.
   */
  private TokenApi instance(final ExternalTerminal.TerminalType type) {
    TokenApi instance;

    switch (type) {
      case UNATTENDED_OPI_NL:
        instance = OpiNlTokenService.instance();
        break;
      default:
        // An unsupported type fails fast with an UnsupportedOperationException carrying the
        // UNSUPPORTED description, so no delegate is called for it.
        throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
    }

    return instance;
  }

  @Override
  public void abort(
      boolean byMerchantRequest, ExternalTerminal externalTerminal, TokenDelegate tokenDelegate) {
    instance(externalTerminal.terminalType())
        .abort(byMerchantRequest, externalTerminal, tokenDelegate);
  }

  @Override
  public void abortOnNewConnection(
      boolean onNewConnection, ExternalTerminal externalTerminal, TokenDelegate tokenDelegate) {
    instance(externalTerminal.terminalType())
        .abortOnNewConnection(onNewConnection, externalTerminal, tokenDelegate);
  }

  @Override
  public void token(
      ExternalTerminal externalTerminal, TokenPurpose tokenPurpose, TokenDelegate tokenDelegate) {
    instance(externalTerminal.terminalType()).token(externalTerminal, tokenPurpose, tokenDelegate);
  }

  @Override
  public void token(
      ExternalTerminal externalTerminal, TokenRequest tokenRequest, TokenDelegate tokenDelegate) {
    instance(externalTerminal.terminalType()).token(externalTerminal, tokenRequest, tokenDelegate);
  }
}
