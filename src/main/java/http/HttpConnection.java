/*
 * Serves one HTTP request per connection: run opens the TCP or Bluetooth socket's streams,
 * processRequest parses the head with parseRequest and readLine, reads a POST body with readBody,
 * picks a RequestHandler from the shared path map and writes at most one response with
 * writeResponse before the socket closes. Classified parse errors become 400, an unknown path 404
 * and a handler failure 500, while any other read failure ends the exchange without a response.
 * Every response carries Connection: close.
 */
package http;

import android.bluetooth.BluetoothSocket;

import app.log.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class HttpConnection implements Runnable {

    /**
     * Byte cap per token read by readLine; a method, URI, version or header line that reaches 2048
     * bytes gets a 400.
     */
    private static final int MAX_LENGTH_REQUEST_HEADER = 2048;
    /**
     * 1 MiB; a larger declared POST body gets a 400 before any body byte is read.
     */
    private static final int MAX_LENGTH_REQUEST_BODY = 1024 * 1024;
    public final Socket socket;
    public final BluetoothSocket bluetoothSocket;
    public final Map handlers;
    /**
     * Handed to handlers for TCP connections; Bluetooth connections always pass false.
     */
    public final boolean secure;

    public HttpConnection(Socket socket, BluetoothSocket bluetoothSocket, Map handlers, boolean secure) {
        this.socket = socket;
        this.bluetoothSocket = bluetoothSocket;
        this.handlers = handlers;
        this.secure = secure;
    }

    public static void processRequest(InputStream inputStream, OutputStream outputStream, Map handlers, boolean secure) throws IOException {

        HttpRequest request;
        URI uri;
        // Stays empty for GET and for a POST whose Content-Length is absent, zero or negative, so
        // handlers never receive null.
        String requestBody = "";
        try {
            request = parseRequest(inputStream);
            uri = request.uri;
            if ("POST".equals(request.method)) {
                int contentLength = request.contentLength;
                if (contentLength > 0) {
                    requestBody = readBody(inputStream, contentLength);
                }
            }
        } catch (MalformedRequestException e) {
            AppLogger.wtfException("HttpRequestHandler.handleRequest: reading request header failed due to malformed request.", e);
            writeResponse(outputStream, new HttpResponse(400, "bad request, invalid http header", null, null));
            return;
        } catch (InvalidRequestException e) {
            AppLogger.wtfException("HttpRequestHandler.handleRequest: reading request header failed due to invalid request content.", e);
            String errorMessage = e.getMessage();
            // The exception text becomes the reason phrase of the status line, so a fixed text is
            // used when it has none.
            if (errorMessage == null) {
                errorMessage = "invalid request";
            }
            writeResponse(outputStream, new HttpResponse(400, errorMessage, null, null));
            return;
        } catch (Throwable e) {
            AppLogger.wtfException("HttpRequestHandler.handleRequest: reading http header failed.", e);
            return;
        }

        String requestPath = uri.getPath();
        if (requestPath == null || requestPath.length() == 0) {
            requestPath = "/";
        }

        RequestHandler requestHandler = (RequestHandler) handlers.get(requestPath);
        // Prefix fallback: /api/items/5 tries /api/items, then /api, then stops at the empty
        // string. The loop never tries "/", so a root handler only answers the exact root path.
        if (requestHandler == null) {
            String truncRequestPath = requestPath;
            do {
                int index = truncRequestPath.lastIndexOf('/');
                truncRequestPath = truncRequestPath.substring(0, index);
                if (truncRequestPath.length() == 0) {
                    break;
                }
                requestHandler = (RequestHandler) handlers.get(truncRequestPath);
            } while (requestHandler == null);
        }

        HttpResponse response;
        if (requestHandler == null) {
            AppLogger.wtfTagged("Speedy", "HttpRequestHandlingThread.run: No listener registered for request URL " + requestPath);
            response = new HttpResponse(404, "Request path does not point to a valid endpoint.", null, null);
        } else {
            try {
                AppLogger.warnTagged("Speedy", "HttpRequestHandlingThread.run: Handle request '" + uri.toASCIIString() + "'. Call listener class " + requestHandler.getClass() + ".");
                response = requestHandler.handleRequest(request, requestBody, secure);
            } catch (Throwable e) {
                AppLogger.wtfException("HttpRequestHandlingThread.processRequest: Request handler for '" + requestPath + "' encountered an error.", e);
                response = new HttpResponse(500, "internal error", null, null);
            }
        }

        writeResponse(outputStream, response);
    }

    /**
     * Reads one token byte by byte and returns it as UTF-8 without its terminator. CRLF ends it;
     * with allowSpace a space also ends it, which is how the request line is split, and
     * requireNewLine makes that space an error. A bare LF, or a CR without LF, is malformed. For
     * "GET /x HTTP/1.1\r\n", (false, true) gives "GET" then "/x", and (true, true) gives
     * "HTTP/1.1"; a blank line gives "".
     */
    public static String readLine(InputStream inputStream, boolean requireNewLine, boolean allowSpace) throws IOException, InvalidRequestException, MalformedRequestException {
        ByteArrayOutputStream tokenStream = new ByteArrayOutputStream();

        while (tokenStream.size() < MAX_LENGTH_REQUEST_HEADER) {
            int actChar = inputStream.read();

            if (actChar == '\n') {
                throw new MalformedRequestException("Malformed line break in HTTP header.");
            } else if (actChar == '\r') {
                actChar = inputStream.read();
                if (actChar != '\n') {
                    throw new MalformedRequestException("Malformed line break in HTTP header.");
                }
                return tokenStream.toString("UTF-8");
            } else if (allowSpace && actChar == ' ') {
                if (requireNewLine) {
                    throw new MalformedRequestException("Malformed HTTP request, found a space when line break was expected.");
                }
                return tokenStream.toString("UTF-8");
            }

            tokenStream.write(actChar);
        }

        throw new InvalidRequestException("Length of header token exceeds allowed length of " + MAX_LENGTH_REQUEST_HEADER + ".");
    }

    /**
     * Reads exactly contentLength bytes, one read() at a time, then decodes them as UTF-8; the
     * length counts bytes, so a body of "é" needs Content-Length 2.
     */
    public static String readBody(InputStream inputStream, int contentLength) throws IOException, InvalidRequestException {
        if (contentLength > MAX_LENGTH_REQUEST_BODY) {
            throw new InvalidRequestException("Body length of '" + contentLength + "' exceeds allowed maximum of " + MAX_LENGTH_REQUEST_BODY + ".");
        }
        AppLogger.warn("HttpRequestHandler.readRequestBody: read post body with " + contentLength + " bytes.");

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (int i = 0; i < contentLength; i++) {
            byteArrayOutputStream.write(inputStream.read());
        }
        return byteArrayOutputStream.toString("UTF-8");
    }

    /**
     * Consumes the request line and headers up to the blank line, leaving the stream at the first
     * body byte for readBody. A method other than GET or POST is reported as a 400 with this
     * message, and a version other than HTTP/1.1 is only logged.
     */
    public static HttpRequest parseRequest(InputStream inputStream) throws IOException, InvalidRequestException, MalformedRequestException {
        // read request line
        String method = readLine(inputStream, false, true);
        if ("GET".equals(method) || "POST".equals(method)) {
            // supported
        } else {
            throw new InvalidRequestException("This API only supports GET or POST");
        }

        String uriString = readLine(inputStream, false, true);
        URI uri;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            throw new MalformedRequestException("Invalid request URI '" + uriString + "'.");
        }

        String httpVersion = readLine(inputStream, true, true);
        if (!"HTTP/1.1".equals(httpVersion)) {
            AppLogger.error("HttpRequestHandler.handleRequest: unsupported HTTP version '" + httpVersion + "'.");
        }

        HashMap headers = new HashMap();
        String headerLine;
        while ((headerLine = readLine(inputStream, true, false)).length() != 0) {
            // Splits at the first colon only, so "Host: localhost:8080" keeps "localhost:8080" as
            // the value; a repeated name keeps its last value and a line without a colon is
            // malformed.
            String[] headersLineParts = headerLine.split(":", 2);
            if (headersLineParts.length == 2) {
                headers.put(headersLineParts[0].trim(), headersLineParts[1].trim());
            } else {
                throw new MalformedRequestException("Invalid header line '" + headerLine + "'.");
            }
        }

        int contentLength = 0;
        // Case-sensitive lookup: a header sent as content-length is not found, and the body counts
        // as empty.
        String contentLengthString = (String) headers.get("Content-Length");
        if (contentLengthString != null) {
            contentLength = Integer.parseInt(contentLengthString);
        }

        return new HttpRequest(uri, method, headers, contentLength);
    }

    /**
     * Writes the status line and headers as one UTF-8 string, then the body buffer. Content-Type
     * needs both a type and a body; Content-Length is sent whenever a body exists, as 0 for an
     * empty one. new HttpResponse(404, "Not found", null, null) sends just the status line,
     * Connection: close and the blank line.
     */
    public static void writeResponse(OutputStream outputStream, HttpResponse response) throws IOException {
        int statusCode = response.statusCode;
        ByteArrayOutputStream content = response.body;
        String statusMessage = response.statusMessage;
        String actContentType = response.contentType;
        /*
         * write HTTP headers and response data
         */
        String headers = "HTTP/1.1 " + statusCode + " " + statusMessage.trim() + "\r\n" +
                "Connection: close\r\n";
        if (actContentType != null && content != null) {
            headers += formatHeader("Content-Type", actContentType);
        }

        if (content != null) {
            headers += formatHeader("Content-Length", Integer.toString(content.size()));
        }
        headers += "\r\n";

        outputStream.write(headers.getBytes(StandardCharsets.UTF_8));

        if (content != null && content.size() > 0) {
            content.writeTo(outputStream);
        }
    }

    /**
     * An empty key or value yields "", so the header is left out instead of sent blank.
     */
    public static String formatHeader(String key, String value) {
        if (key.isEmpty() || value.isEmpty()) {
            return "";
        }
        return key + ": " + value + "\r\n";
    }

    /**
     * Handles one connection on the calling thread; try-with-resources closes the streams and
     * finally closes the socket itself, whether processRequest returns, throws or opening the
     * streams fails. socket wins when both are set, and with neither nothing happens.
     */
    @Override
    public final void run() {
        final Map runtimeHandlers = handlers;
        if (socket != null) {
            AppLogger.warn("HttpRequestHandler.handleRequest: handling connection on socket '" + socket + "'.");
            long startTime = System.currentTimeMillis();
            try (InputStream inputStream = socket.getInputStream(); OutputStream outputStream = socket.getOutputStream()) {
                processRequest(inputStream, outputStream, runtimeHandlers, secure);
            } catch (Exception e) {
                AppLogger.wtfException("HttpRequestHandler.handleRequest: unexpected error." + (e.getCause() != null ? " Cause: " + e.getCause() : ""), e);
            } finally {
                AppLogger.warn("HttpRequestHandler.handleRequest: finished in " + (System.currentTimeMillis() - startTime) + " msec, closing socket '" + socket + "'.");
                try {
                    socket.close();
                } catch (IOException e) {
                    AppLogger.wtfException("HttpRequestHandler.handleRequest: closing socket failed.", e);
                }
            }
        } else if (bluetoothSocket != null) {
            AppLogger.warn("HttpRequestHandler.handleRequest: handling connection on socket '" + bluetoothSocket + "'.");
            long startTime = System.currentTimeMillis();
            try (InputStream inputStream = bluetoothSocket.getInputStream(); OutputStream outputStream = bluetoothSocket.getOutputStream()) {
                processRequest(inputStream, outputStream, runtimeHandlers, false);
            } catch (Exception e) {
                AppLogger.wtfException("HttpRequestHandler.handleRequest: unexpected error." + (e.getCause() != null ? " Cause: " + e.getCause() : ""), e);
            } finally {
                AppLogger.warn("HttpRequestHandler.handleRequest: finished in " + (System.currentTimeMillis() - startTime) + " msec, closing socket '" + bluetoothSocket + "'.");
                try {
                    bluetoothSocket.close();
                } catch (IOException e) {
                    AppLogger.wtfException("HttpRequestHandler.handleRequest: closing socket failed.", e);
                }
            }
        }
    }
}
