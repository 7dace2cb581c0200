/*
 * Request data pairing a token purpose with a Money amount, built by the Lombok builder and read
 * through fluent accessors.
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.payment.Money;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Builder
@Getter
@Accessors(fluent = true)
public class TokenRequest {
    private final TokenPurpose tokenPurpose;
    private final Money amount;
}
