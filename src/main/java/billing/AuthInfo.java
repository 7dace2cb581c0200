package billing;

/**
 * Credentials read from a login bundle; the token is optional.
 */
public final class AuthInfo {
    public final String username;
    public final String password;
    public final String token;

    public AuthInfo(String username, String password, String token) {
        this.username = username;
        this.password = password;
        this.token = token;
    }

    @Override
    public String toString() {
        // The password is never printed.
        return "AuthInfo(username=" + username + ", token=" + (token != null ? "<set>" : "null") + ")";
    }
}
