package auth;

/**
 * An OAuth2 access token with its type (e.g. "Bearer"), its refresh token, and the epoch
 * milliseconds until which the token is valid and until which it can be refreshed.
 */
public final class TokenInfo {

    public final String tokenType;
    public final String accessToken;
    public final String refreshToken;
    public final long validUntil;
    public final long refreshableUntil;

    public TokenInfo(String tokenType, String accessToken, String refreshToken, long validUntil, long refreshableUntil) {
        this.tokenType = tokenType;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.validUntil = validUntil;
        this.refreshableUntil = refreshableUntil;
    }
}
