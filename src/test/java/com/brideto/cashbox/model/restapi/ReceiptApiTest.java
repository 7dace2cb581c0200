/*
 * Runs the receipt create and update handlers behind a loopback ServerSocket. A daemon thread
 * hands each accepted connection to HttpConnection, one at a time on that thread. post sends a
 * JSON body with the API credentials in the query and returns status code, message and body. The
 * test creates a receipt with one product line, then updates its memo by the returned id.
 */
package com.brideto.cashbox.model.restapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brideto.cashbox.view.main.AppStarter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.product.Product;
import app.receipt.Receipt;
import app.settings3.SettingKey;
import http.HttpConnection;

/**
 * The receipt API as its server serves it (the server itself starts only with a licence): each
 * connection on a loopback socket goes to HttpConnection with the registered handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptApiTest {

    private ServerSocket server;
    private Thread serving;

    @Before
    public void startTheApi() throws Exception {
        AppStarter.start();
        // These credentials must match the user and password query parameters that post sends.
        SettingKey.API_USER.setValue("api", true);
        SettingKey.API_PASSWORD.setValue("secret", true);
        HashMap<String, Object> handlers = new HashMap<>();
        handlers.put("/api/receipt/create", new HttpRequestHandler_receiptCreate());
        handlers.put("/api/receipt/update", new HttpRequestHandler_receiptUpdate());
        // Port 0 lets the system pick a free port; backlog 5, loopback address only.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // If nothing connects for 30 seconds, accept throws and the serving loop ends.
        server.setSoTimeout(30000);
        serving = new Thread(() -> {
            try {
                while (!server.isClosed()) {
                    java.net.Socket socket = server.accept();
                    // A stalled connection gives up after 2 seconds instead of blocking the
                    // serving thread.
                    socket.setSoTimeout(2000);
                    // run is called directly, so each connection is served to the end before the
                    // next accept.
                    new HttpConnection(socket, null, handlers, false).run();
                }
            } catch (Exception e) {
                // closed or timed out
            }
        });
        // A daemon thread cannot keep the JVM alive if the loop never ends.
        serving.setDaemon(true);
        serving.start();
    }

    @After
    public void stopTheApi() throws Exception {
        // Closing the socket makes the pending accept throw, which ends the loop; join waits up to
        // 5 seconds.
        server.close();
        serving.join(5000);
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    /**
     * Returns {status code, status message, body}, with the body decoded as UTF-8.
     */
    private String[] post(String path, String body) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.getLocalPort() + path + "?user=api&password=secret");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // From status 400 on, the body is in the error stream, which may be null; hence the check
        // below.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(answer);
        }
        return new String[]{Integer.toString(code), connection.getResponseMessage(), answer.toString("UTF-8")};
    }

    @Test
    public void aReceiptCreatedByTheApiCanBeUpdatedByIt() throws Exception {
        Product tea = Product.createNew();
        tea.setTextShort("Tea");
        tea.setSalesPrice(2.0);
        String[] created = post("/api/receipt/create",
                "{\"data\":{\"receipt\":{\"memoText\":\"table 4\",\"positions\":[{\"productID\":" + tea.productId + ",\"quantity\":1,\"status\":2}]}}}");
        // The status message is the assert's text, so a failure shows it.
        assertEquals(created[1], "200", created[0]);
        // The new receipt's id comes from data.receipt.receiptID in the reply.
        long receiptId = new JSONObject(created[2]).getJSONObject("data").getJSONObject("receipt").getLong("receiptID");

        String[] updated = post("/api/receipt/update",
                "{\"data\":{\"receipt\":{\"receiptID\":" + receiptId + ",\"memoText\":\"table 5\"}}}");
        assertEquals(updated[1], "200", updated[0]);
        String memo = Receipt.getById(receiptId).getMemoText();
        // Checks only that the memo ends with the new text, so text placed before it does not fail
        // the test.
        assertTrue(memo, memo.endsWith("table 5"));
    }
}
