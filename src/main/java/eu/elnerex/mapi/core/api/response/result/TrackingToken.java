/*
 * Pairs a token string with its purpose; Lombok supplies constructors, a builder and getters, and
 * the fluent readers return the same fields.
 */
package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.api.request.TokenPurpose;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@ToString
@Getter
@Builder
public class TrackingToken {

    TokenPurpose tokenPurpose;
    String token;

    public String token() {
        return token;
    }

    public TokenPurpose tokenPurpose() {
        return tokenPurpose;
    }
}
