/*
 * Holds what writeResponse serialises: status code, reason phrase, optional content type and
 * optional body buffer, where a null body sends no Content-Type or Content-Length; the
 * two-argument constructor means 200 OK.
 */
package http;

import java.io.ByteArrayOutputStream;

public final class HttpResponse {

    public final int statusCode;
    public final String statusMessage;
    public final String contentType;
    public final ByteArrayOutputStream body;

    public HttpResponse(int statusCode, String statusMessage, String contentType, ByteArrayOutputStream body) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.contentType = contentType;
        this.body = body;
    }

    public HttpResponse(String contentType, ByteArrayOutputStream body) {
        this(200, "OK", contentType, body);
    }
}
