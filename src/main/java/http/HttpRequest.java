/*
 * Carries the method, URI, header map and declared Content-Length from parseRequest to a handler;
 * the body is passed separately as a string.
 */
package http;

import java.net.URI;
import java.util.HashMap;

public final class HttpRequest {

    public final URI uri;
    public final String method;
    public final HashMap headers;
    public final int contentLength;

    public HttpRequest(URI uri, String method, HashMap headers, int contentLength) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.contentLength = contentLength;
    }
}
