/*
 * Receives a finished request's HTTP status code, status text and response body.
 */
package app.network;

public interface ResponseListener {
    void onResponse(int httpStatusCode, String statusMessage, String result);
}
