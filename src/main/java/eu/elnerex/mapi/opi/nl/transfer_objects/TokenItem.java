/*
 * Holds the TokenPurpose, Token and SecretID attributes of a token entry as raw strings. Lombok's
 * @Builder creates instances through the three-argument constructor, and the no-arg one serves
 * Simple XML when parsing.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.request.TokenPurpose;

import org.simpleframework.xml.Attribute;

import lombok.Builder;

@Builder
public class TokenItem {

    @Attribute(name = "TokenPurpose", required = false)
    private String tokenPurpose;
    @Attribute(name = "Token", required = false)
    private String token;
    @Attribute(name = "SecretID", required = false)
    private String secretID;

    private TokenItem() {
    }

    private TokenItem(String tokenPurpose, String token, String secretID) {
        this.tokenPurpose = tokenPurpose;
        this.token = token;
        this.secretID = secretID;
    }

    public String secretID() {
        return this.secretID;
    }

    public String token() {
        return this.token;
    }

    /**
     * Converts the stored string on each call through TokenPurpose.byValue. The field keeps the
     * exact XML text, and the result depends on that lookup.
     */
    public TokenPurpose tokenPurpose() {
        return TokenPurpose.byValue(this.tokenPurpose);
    }
}
