/*
 * Sends one HTTP request over HttpURLConnection and turns every outcome, failures included, into a
 * ColorTriple of status code, status text and body. Callers either block in requestWithHeaders,
 * which stores the result in lastResponseCode and lastResponseMessage and notifies the listener,
 * or use sendAsyncWithHeaders. That path wraps the same executeRequest call in a RequestRunnable
 * on the shared executor and hands the result to a DispatchConsumer. Both paths first ask
 * NetworkManager whether a network is connected and report 444 without sending when it is not.
 * Both can also append a snag query parameter to the URL.
 */
package app.network;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;

import app.log.AppLogger;
import com.brideto.devicedriverlib.drivers.DispatchConsumer;
import time.DateTime;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

import javax.net.ssl.SSLException;

public final class NetworkHttpRequest {
    public NetworkHttpRequest() {
    }

    /**
     * Appends a snag query parameter derived from the current date, or returns the URL unchanged
     * when generating the snag throws.
     */
    public static String addSnagToUrl(String serviceUrl) {
        String snag;
        try {
            CRC32 snagGenerator = new CRC32();
            DateTime dateTime = new DateTime();
            // The seed interleaves fixed digit groups with values from a fresh DateTime, and the
            // CRC32 checksum of its ASCII bytes becomes the snag.
            String snagSeed = "543" + dateTime.n() + "987" + dateTime.getMonth() + "765" + dateTime.k() + "321";
            snagGenerator.update(snagSeed.getBytes(StandardCharsets.US_ASCII));
            // getValue lies between 0 and 4294967295, so the hex text has one to eight digits and
            // is empty only when the catch below has run.
            snag = Long.toHexString(snagGenerator.getValue());
        } catch (Exception e) {
            AppLogger.wtf("NetworkHttpRequest.addSnagToUrl: error during snag generation.");
            snag = "";
        }
        // A URL that already carries a query gets '&snag=' and any other URL gets '?snag='; for
        // example '/items?page=2' takes the first separator and '/items' takes the second.
        if (snag.length() != 0) {
            return serviceUrl.contains("?") ? aavax.xml.stream.a_2.y(serviceUrl, "&snag=", snag) : aavax.xml.stream.a_2.y(serviceUrl, "?snag=", snag);
        } else {
            return serviceUrl;
        }
    }

    /**
     * Performs the request on the calling thread and catches every Exception thrown while
     * connecting, sending or reading. Connect failures map to 444 and TLS failures to 503. Other
     * failures map to the server's code when it can still be read, and otherwise to 444. On
     * failure the body holds the exception's simple class name and message, such as
     * 'ConnectException, <message>'.
     */
    public static ColorTriple executeRequest(int connectTimeout, int readTimeout, Charset encoding, String serviceUrl, String body, String httpMethod, Map headers) {
        // Sockets opened on this thread are counted by TrafficStats under a tag equal to the
        // thread id, cast from long to int.
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        int responseCode = 0;
        String responseMessage = "";
        HttpURLConnection connection = null;
        try {
            URL url = new URL(serviceUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // A non-empty body turns on output and defaults the method to POST; without a body the
            // default is GET. An explicit httpMethod below replaces either default, so body '{}'
            // with method null sends POST, and no body with 'DELETE' sends DELETE.
            if (body != null && body.length() > 0) {
                connection.setDoOutput(true);
                if (httpMethod == null || httpMethod.length() == 0) {
                    connection.setRequestMethod("POST");
                }
            } else {
                connection.setDoOutput(false);
                if (httpMethod == null || httpMethod.length() == 0) {
                    connection.setRequestMethod("GET");
                }
            }
            if (httpMethod != null && httpMethod.length() > 0) {
                connection.setRequestMethod(httpMethod);
            }
            connection.setDoInput(true);
            connection.setRequestProperty("connection", "close");
            // The JSON content type is set before the caller's headers, and setRequestProperty
            // replaces an earlier value for the same key, so a Content-Type from the caller wins.
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (headers != null) {
                Set<Map.Entry> set = headers.entrySet();
                for (Map.Entry entry : set) {
                    connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
            }
            if (body != null && body.length() > 0) {
                // The body is always encoded as UTF-8; the encoding parameter is used only to
                // decode the response.
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(body.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            }
            connection.connect();
            responseCode = connection.getResponseCode();
            responseMessage = NetworkManager.httpStatusMessage(connection.getResponseCode(), connection.getResponseMessage());
            String data;
            // getInputStream throws for error statuses such as 404, so both a null stream and an
            // exception fall back to the error stream.
            try {
                InputStream inputStream = connection.getInputStream();
                if (inputStream == null) {
                    AppLogger.error("NetworkHttpRequest.readFromNetworkInternal: getInputStream() failed, it's null. Try to read from error stream...");
                    data = NetworkHttpRequest.readStringFromStream(connection.getErrorStream(), encoding);
                } else {
                    data = NetworkHttpRequest.readStringFromStream(inputStream, encoding);
                    inputStream.close();
                }
            } catch (Exception e3) {
                AppLogger.error("NetworkHttpRequest.readFromNetworkInternal: read from inputStream failed with " + e3.getClass() + " " + e3.getMessage() + ". Try to read from error stream...");
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    data = NetworkHttpRequest.readStringFromStream(errorStream, encoding);
                } else {
                    // Without an error stream the read failure goes to the outer handlers; the
                    // generic handler asks the connection for the response code again.
                    throw e3;
                }
            }
            connection.disconnect();
            return new ColorTriple(responseCode, responseMessage, data);
        } catch (ConnectException e1) {
            // A refused or unreachable connection arrives as ConnectException and is reported as
            // 444, because no server response exists.
            AppLogger.errorException("NetworkHttpRequest.readFromNetworkInternal: error connecting to '" + serviceUrl + "'. Return HTTP code 444. ", e1);
            int httpStatusCode = 444;
            return new ColorTriple(httpStatusCode, NetworkManager.httpStatusMessage(httpStatusCode, null), e1.getClass().getSimpleName() + ", " + (e1.getMessage() != null ? e1.getMessage() : ""));
        } catch (SSLException e4) {
            // SSLException covers failed TLS handshakes, such as a chain rejected by the trust
            // manager, and is reported as 503.
            AppLogger.errorException("NetworkHttpRequest.readFromNetworkInternal: error connecting to '" + serviceUrl + "'. Return HTTP code 503. ", e4);
            int httpStatusCode = 503;
            return new ColorTriple(httpStatusCode, NetworkManager.httpStatusMessage(httpStatusCode, null), e4.getClass().getSimpleName() + ", " + (e4.getMessage() != null ? e4.getMessage() : ""));
        } catch (Exception e5) {
            AppLogger.errorException("NetworkHttpRequest.readFromNetworkInternal: error connecting to '" + serviceUrl + "' with exception ", e5);
            int httpStatusCode = responseCode;
            String statusMessage = responseMessage;
            // connection is null only when building the URL or opening the connection failed, for
            // example a MalformedURLException for a URL without a protocol.
            if (connection != null) {
                try {
                    // Asking again returns the stored status when one was received; it throws when
                    // no response exists, which leaves -1 and so 444.
                    httpStatusCode = connection.getResponseCode();
                    statusMessage = NetworkManager.httpStatusMessage(connection.getResponseCode(), connection.getResponseMessage());
                } catch (Exception e6) {
                    AppLogger.error("NetworkHttpRequest.readFromNetworkInternal: could not determine response code/text. " + e6.getClass() + " " + e6.getMessage() + ". This may happen if SSL/TLS failed.");
                    httpStatusCode = -1;
                    statusMessage = "";
                }
            } else {
                httpStatusCode = -1;
                statusMessage = "";
            }
            // no usable response code: report 444 instead of -1
            if (httpStatusCode == -1) {
                httpStatusCode = 444;
                statusMessage = NetworkManager.httpStatusMessage(444, "");
            }
            AppLogger.error("NetworkHttpRequest.readFromNetworkInternal: error connecting to '" + serviceUrl + "'. Return HTTP code " + httpStatusCode + ".");
            return new ColorTriple(httpStatusCode, statusMessage, e5.getClass().getSimpleName() + ", " + (e5.getMessage() != null ? e5.getMessage() : ""));
        }
    }

    /**
     * Decodes the whole stream with the given charset in chunks of 1024 chars. A null stream
     * raises NullPointerException, and read errors are logged and rethrown.
     */
    public static String readStringFromStream(InputStream inputStream, Charset charset) throws IOException {
        if (inputStream == null) {
            AppLogger.error("NetworkHttpRequest.readStringFromInputStream: passed InputStream is null. Raise NullPointerException...");
            throw new NullPointerException("InputStream is null!");
        }

        try {

        // Closing the reader also closes the wrapped stream, so the stream is closed when this
        // method returns.
        try (InputStreamReader reader = new InputStreamReader(inputStream, charset)) {
            StringBuilder builder = new StringBuilder(1024);
            char[] bytes = new char[1024];
            while (true) {
                int readBytes = reader.read(bytes);
                // read returns -1 only at end of stream, and each positive count is appended as
                // read; for example a 2500-char body could arrive as reads of 1024, 1024 and 452.
                if (readBytes < 0) {
                    break;
                }
                builder.append(bytes, 0, readBytes);
            }
            return builder.toString();
        }

        } catch (Exception e) {
            AppLogger.wtf("NetworkHttpRequest.readStringFromInputStream: error reading from stream. " + e.getClass() + " " + e.getMessage());
            throw e;
        }
    }

    /**
     * The executor is shared by every instance. With no core threads, tasks wait in the 50-slot
     * queue served by one worker, and more workers, up to six, start only when the queue is full.
     * Idle workers end after 15 seconds. Once six workers run and 50 tasks are queued, a new task
     * runs on the thread that called execute.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            0, 6,
            15L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(50),
            Executors.defaultThreadFactory(),
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * The handler is bound to the main looper, so anything posted through it runs on the UI
     * thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set true when a request starts; the blocking path clears it after storing the result, and
     * the async path does not clear it here.
     */
    public final AtomicBoolean busy = new AtomicBoolean(false);
    public ResponseListener listener;
    /**
     * These hold the status of the last blocking request, or 444 after an offline blocking call;
     * the async path does not update them.
     */
    public int lastResponseCode = 0;
    public String lastResponseMessage = "";
    /**
     * Both timeouts are in milliseconds and are read when a request starts.
     */
    public int readTimeout = 5000; // default - 5 secs
    public int connectTimeout = 5000; // default - 5 secs

    /**
     * Falls back to the standard text for lastResponseCode when no message was stored, for example
     * code 404 with an empty message.
     */
    public final String getLastResponseMessage() {
        if (this.lastResponseMessage == null || this.lastResponseMessage.length() == 0) {
            return NetworkManager.httpStatusMessage(this.lastResponseCode, "");
        }
        return this.lastResponseMessage;
    }

    /**
     * Fires a request with no extra headers and the snag appended, letting the body choose between
     * POST and GET.
     */
    public final void sendAsync(String serviceUrl, Charset charset, String body) {
        sendAsyncWithHeaders(serviceUrl, charset, body, null, true, null);
    }

    /**
     * Returns at once; the request runs on the shared executor, and its ColorTriple goes to a
     * DispatchConsumer built with this instance. When offline, the listener is called
     * synchronously with 444 and an empty body, and lastResponseCode keeps its old value.
     */
    public final void sendAsyncWithHeaders(String serviceUrl, Charset charset, String body, HashMap headers, boolean snag, String httpMethod) {
        if (charset == null) {
            charset = NetworkManager.UTF8_CHARSET;
        }

        if (NetworkManager.getInstance().isConnected()) {
            String url = snag ? NetworkHttpRequest.addSnagToUrl(serviceUrl) : serviceUrl;
            this.busy.set(true);

            // The timeouts are copied into the runnable here, so a later setTimeout does not
            // change a request that is already queued.
            RequestRunnable runnable = new RequestRunnable(
                    connectTimeout,
                    readTimeout,
                    charset,
                    url,
                    body,
                    httpMethod,
                    headers,
                    new DispatchConsumer(15, this)
            );

            executor.execute(runnable);


        } else {
            AppLogger.error("NetworkHttpRequest.readFromNetworkAsync: no network available. Do nothing.");
            ResponseListener currentListener = this.listener;
            if (currentListener != null) {
                currentListener.onResponse(444, NetworkManager.httpStatusMessage(444, null), "");
            }
        }
    }

    public final String request(String serviceUrl, Charset charset, String body) {
        return requestWithHeaders(serviceUrl, charset, body, null, true, null);
    }

    /**
     * Blocks the calling thread until the request ends, which Android forbids on the main thread.
     * It stores the code and message, notifies the listener on the same thread and returns the
     * body. When offline it returns null with code 444 and does not notify the listener.
     */
    public final String requestWithHeaders(String serviceUrl, Charset charset, String body, Map headers, boolean snag, String httpMethod) {
        if (charset == null) {
            charset = NetworkManager.UTF8_CHARSET;
        }

        if (NetworkManager.getInstance().isConnected()) {
            String url = snag ? NetworkHttpRequest.addSnagToUrl(serviceUrl) : serviceUrl;
            this.busy.set(true);
            ColorTriple result = executeRequest(connectTimeout, readTimeout, charset, url, body, httpMethod, headers);
            String data = result.body;
            // These are written before the listener runs, so the listener can already read them or
            // getLastResponseMessage.
            lastResponseCode = result.statusCode;
            lastResponseMessage = result.statusMessage;
            this.busy.set(false);

            // Reading the field once into a local means a listener cleared by another thread
            // between the check and the call is not dereferenced as null.
            ResponseListener currentListener = this.listener;
            if (currentListener != null) {
                currentListener.onResponse(lastResponseCode, lastResponseMessage, data);
            }

            return data;
        } else {
            lastResponseCode = 444;
            String lbl = NetworkManager.httpStatusMessage(444, null);
            lastResponseMessage = lbl;
            return null;
        }
    }

    /**
     * Sets only the read timeout, so the connect timeout keeps its current value; for example 30
     * gives a read timeout of 30000 ms.
     */
    public final void setTimeoutSeconds(int seconds) {
        this.readTimeout = seconds * 1000;
    }

    public final void setTimeout(int seconds) {
        setTimeoutSeconds(seconds);
    }

    /**
     * Behaves like sendAsync: asynchronous, no extra headers, snag appended.
     */
    public final void execute(String serviceUrl, Charset charset, String body) {
        sendAsync(serviceUrl, charset, body);
    }
}
