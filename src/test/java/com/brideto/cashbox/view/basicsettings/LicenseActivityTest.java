/*
 * Enters a made-up key on the licence screen and activates it against a local server that answers
 * 403. The test then polls for a started activity that carries a "message" extra. The message must
 * mention the 403, and no licence or key may be stored.
 */
package com.brideto.cashbox.view.basicsettings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.main.AppStarter;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.settings3.LicenseManager;
import app.settings3.SettingKey;

/** The licence screen: a made-up key is sent to the licence server, which refuses it; the user is told so. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LicenseActivityTest {

    /**
     * Closed after each test so the thread's accept ends.
     */
    private ServerSocket licenceServer;

    @Before
    public void startApp() throws Exception {
        AppStarter.start();
        // a stand-in for the licence server on this machine, which refuses every key
        licenceServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The thread gives up if no request comes within 20 seconds.
        licenceServer.setSoTimeout(20000);
        Thread refuse = new Thread(() -> {
            // Serves a single connection. It reads once, up to 4096 bytes, without parsing, then
            // answers 403 with an empty body and closes.
            try (Socket client = licenceServer.accept()) {
                client.setSoTimeout(5000);
                client.getInputStream().read(new byte[4096]);
                OutputStream out = client.getOutputStream();
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (Exception e) {
                // the test fails on the missing answer
            }
        });
        // A daemon thread cannot keep the JVM alive if no request comes.
        refuse.setDaemon(true);
        refuse.start();
        // Saves the local server's address as the licence server base URL.
        SettingKey.LICENSE_SERVER_BASEURL.setValue("http://127.0.0.1:" + licenceServer.getLocalPort(), true);
    }

    @After
    public void closeTheStandIn() throws Exception {
        licenceServer.close();
        // Sets the base URL back to an empty value so later tests do not use the closed port.
        SettingKey.LICENSE_SERVER_BASEURL.setValue("", true);
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void madeUpKeyIsRefusedWithAVisibleMessage() throws Exception {
        LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        UserTouch.type(screen.licenseKeyInput, "ABCD-1234-EFGH-5678");
        UserTouch.click(screen.activateButton);
        Intent toast = null;
        // Polls up to 200 times with 50 ms pauses, about 10 seconds in all. Each pass runs queued
        // main-thread work and checks for a started activity with a "message" extra.
        for (int i = 0; i < 200 && toast == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.hasExtra("message")) {
                toast = next;
            }
            Thread.sleep(50);
        }
        assertNotNull(toast);
        String message = String.valueOf(toast.getCharSequenceExtra("message"));
        // The message is the failure text, so a mismatch shows what the user saw.
        assertTrue(message, message.contains("Services http 403"));
        // After the refusal, neither a licence nor a stored key may remain.
        assertFalse(LicenseManager.isLicensed());
        assertFalse(LicenseManager.hasLicenseKey());
    }
}
