/*
 * Renders an incoming request back to the caller as an HTML page: the method, then each header as
 * an escaped "name: value" line, a blank line, and the escaped body. The page is built in memory
 * and returned with the HTML content type.
 */
package com.brideto.devicedriverlib.httpserver;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Map;

import http.HttpRequest;
import http.HttpResponse;
import http.RequestHandler;

import app.network.NetworkManager;

public class HttpRequestHandler_echo implements RequestHandler {

    @Override
    public HttpResponse handleRequest(HttpRequest httpRequest, String requestBody, boolean https) {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        try(PrintWriter writer = new PrintWriter(byteOutputStream, false)) {
            writer.write("<html><body>");
            writer.write(httpRequest.method);
            writer.write("<br>");
            for (Map.Entry<String, String> entry: ((Map<String, String>) httpRequest.headers).entrySet()) {
                writer.write(TextUtils.htmlEncode(entry.getKey() + ": " + entry.getValue()));
                writer.write("<br>");
            }
            writer.write("<br>");
            // Escaping runs before the newline replacement so the inserted <br> tags stay markup;
            // e.g. body "a<b\nc" becomes "a&lt;b<br>c".
            writer.write(TextUtils.htmlEncode(requestBody).replace("\n","<br>"));
            writer.write("</body></html>");
            writer.flush();
        }
        return new HttpResponse(NetworkManager.HTML_CONTENT_TYPE, byteOutputStream);
    }

 }
