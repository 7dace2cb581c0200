/*
 * Keeps the core TokenResult type available under this package.
 */
package eu.elnerex.mapi.opi.core.token;

import lombok.experimental.SuperBuilder;

@Deprecated
@SuperBuilder
public class TokenResult extends eu.elnerex.mapi.core.api.response.result.TokenResult {
}
