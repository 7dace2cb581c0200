/*
 * Carries one request's parameters to a worker thread. run performs the blocking executeRequest
 * with the values fixed at construction and passes the resulting ColorTriple to the
 * DispatchConsumer on that same worker thread.
 */
package app.network;

import com.brideto.devicedriverlib.drivers.DispatchConsumer;

import java.nio.charset.Charset;
import java.util.Map;

public final class RequestRunnable implements Runnable {
    public final int connectTimeout;
    public final int readTimeout;
    public final Charset charset;
    public final String url;
    public final String body;
    public final String method;
    public final Map headers;
    public final DispatchConsumer callback;

    public RequestRunnable(int connectTimeout, int readTimeout, Charset charset, String url, String body, String method, Map headers, DispatchConsumer callback) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.charset = charset;
        this.url = url;
        this.body = body;
        this.method = method;
        this.headers = headers;
        this.callback = callback;
    }

    @Override
    public void run() {
        // executeRequest catches its own Exceptions, so the callback also receives a result for
        // failures, with codes such as 444 or 503.
        ColorTriple result = NetworkHttpRequest.executeRequest(
                this.connectTimeout,
                this.readTimeout,
                this.charset,
                this.url,
                this.body,
                this.method,
                this.headers
        );
        callback.accept(result);
    }
}
