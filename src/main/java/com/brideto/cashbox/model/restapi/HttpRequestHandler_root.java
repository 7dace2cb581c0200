/*
 * Answers a request to the server root with a small HTML page. The page shows the configured
 * cashbox name, the software version and the local addresses with the HTTP port. No credentials
 * are checked.
 */
package com.brideto.cashbox.model.restapi;

import app.log.AppLogger;
import app.log.Notification2;

import app.files2.Utility;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import app.settings3.LicenseManager;
import app.settings3.SettingKey;

import http.RequestHandler;
import http.HttpRequest;
import http.HttpResponse;
import http.HttpServerManager;

import app.network.NetworkManager;

public class HttpRequestHandler_root implements RequestHandler {

  @Override
  public HttpResponse handleRequest(HttpRequest p_request, String p_bodyContent, boolean p_acceptGzip) {
    AppLogger.warn("HttpRequestHandler_root.handleRequest");

    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    // The page is written into an in-memory buffer. The writer is flushed before
    // try-with-resources closes it, so all text is in the buffer before the buffer is handed to
    // the response.
    try (PrintWriter writer = new PrintWriter(bos, false)) {
      String name = SettingKey.CASHBOX_NAME.getValue();
      String version = Utility.getSoftwareVersionString();

      Notification2 n = LicenseManager.inactiveNotice;

      NetworkManager ncm = NetworkManager.getInstance();
      int localHttpPort = HttpServerManager.port;
      // The HTTP server's port is passed along so the printed addresses include it.
      String ip = ncm.formatLocalAddresses(localHttpPort);
      writer.write("<html><head><meta " + "http-equiv='Content-Type' content='text/html; charset=utf-8'></head><body><h1>" + name + "</h1>" + version
          + "<br>Version 4.4.20 (40402000)<br>Copyright by Example Vendor<br>www.vendor.example<br><br><br>IP-Adresse: " + ip + "<br></body></html>");
      writer.flush();
    }
    return new HttpResponse(NetworkManager.HTML_CONTENT_TYPE, bos);
  }

}
