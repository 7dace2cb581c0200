/*
 * Drives OpiService's channel-0 client against a ServerSocket on a free local port that plays the
 * terminal. Delegate callbacks are recorded as strings in a blocking queue, so each assertion
 * waits up to five seconds for the next event from the client's threads. The first test checks the
 * connected event and that a sent request arrives as a 4-byte big-endian length followed by UTF-8
 * bytes. It also checks that incoming frames are split on the same prefix. The second test checks
 * the failure event when nothing listens.
 */
package eu.elnerex.mapi.opi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;
import eu.elnerex.mapi.opi.core.terminal.client.TerminalClientFactoryImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Channel 0 to the payment terminal, with a local ServerSocket playing the terminal. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpiServiceTest {

    /**
     * The queue is thread-safe: callbacks arrive on the client's threads while the test thread
     * polls them in order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final Channel0Client.Delegate recorder = new Channel0Client.Delegate() {
        public void connected() { events.add("connected"); }
        public void connectionFailed() { events.add("connectionFailed"); }
        public void connectionLost() { events.add("connectionLost"); }
        public void received(String message) { events.add("received:" + message); }
        public void t2Timeout() { events.add("t2Timeout"); }
    };

    /**
     * The recorder is added before the caller connects, so the first event can't be missed.
     */
    private OpiService service(int port) {
        OpiService service = new OpiService(new TerminalClientFactoryImpl().hostAndPort("localhost", port));
        service.addDelegate(recorder);
        return service;
    }

    @Test
    public void requestGoesOutLengthPrefixedAndTerminalFramesReachDelegates() throws Exception {
        try (ServerSocket terminal = new ServerSocket(0)) {
            OpiService service = service(terminal.getLocalPort());
            service.connect();
            assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
            assertTrue(service.isConnected());
            try (Socket pos = terminal.accept()) {
                String request = "<CardServiceRequest RequestType=\"CardPayment\" RequestID=\"7\"/>";
                service.sendToTerminal(request);
                DataInputStream in = new DataInputStream(pos.getInputStream());
                // DataInputStream.readInt reads the big-endian 4-byte length that precedes the
                // request body.
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                assertEquals(request, new String(body, StandardCharsets.UTF_8));

                // A zero-length frame is skipped; a long frame arrives whole; frames stay apart.
                String longReply = "<CardServiceResponse OverallResult=\"Success\">"
                        + new String(new char[2500]).replace('\0', 'x') + "</CardServiceResponse>";
                DataOutputStream out = new DataOutputStream(pos.getOutputStream());
                // An empty frame goes first, so the next polled event must be the long reply,
                // which shows that no event was raised for the empty frame.
                out.writeInt(0);
                for (String reply : new String[]{longReply, "<DeviceRequest/>"}) {
                    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                    out.writeInt(bytes.length);
                    out.write(bytes);
                }
                out.flush();
                assertEquals("received:" + longReply, events.poll(5, TimeUnit.SECONDS));
                assertEquals("received:<DeviceRequest/>", events.poll(5, TimeUnit.SECONDS));
            }
            service.disconnect();
            assertFalse(service.isConnected());
        }
    }

    @Test
    public void terminalThatIsNotListeningReportsConnectionFailed() throws Exception {
        // Binding port 0 and then closing the socket gives a port that was free a moment ago and
        // now has no listener, so the connect attempt is refused.
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        OpiService service = service(port);
        service.connect();
        // The failure comes as a delegate event, not as an exception from connect.
        assertEquals("connectionFailed", events.poll(5, TimeUnit.SECONDS));
        assertFalse(service.isConnected());
    }
}
