package app.network;

/**
 * The answer of an HTTP request: status code, status message and body (or error text).
 */
public final class ColorTriple {
    public final int statusCode;
    public final String statusMessage;
    public final String body;

    public ColorTriple(int statusCode, String statusMessage, String body) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.body = body;
    }

    @Override
    public String toString() {
        return "(" + statusCode + ", " + statusMessage + ", " + body + ")";
    }
}
