/*
 * Runs PaymentDriverZvt under Robolectric after AppStarter.start and checks that each failure
 * reaches the listener as one ExecutionResult with code -1 and a message. The driver built with 0
 * targets a port where nothing listens, and its result arrives later, so the test pumps the main
 * looper until the result appears. The driver built with 2 delivers its result during execute,
 * both for a sale and for a negative amount.
 */
package payment.driver;

import com.brideto.cashbox.view.main.AppStarter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import app.receipt.Receipt;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.main.ApplicationStartActivity;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Payment terminal drivers report an error result when their terminal or add-on isn't there. */
@RunWith(RobolectricTestRunner.class)
public class PaymentDriverZvtTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ArrayList<ExecutionResult> results = new ArrayList<>();
    /**
     * A new receipt is created for each test in startApp with 12.50 given; the refund case sets
     * the amount negative.
     */
    private Receipt receipt;

    @Before
    public void startApp() throws Exception {
        AppStarter.start();
        receipt = Receipt.create(0, "test");
        receipt.setAmountGiven(12.50);
    }

    @After
    public void leaveNoUnfinishedStart() {
        // the settings outlive the test: leave no unfinished start for the next one
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void zvtPaymentWithoutTerminalReportsAnError() throws Exception {
        // The port is bound and released at once, so the connection attempt finds no listener.
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        PaymentDriverZvt driver = new PaymentDriverZvt(0);
        // the unlicensed edition offers no terminal payment
        assertFalse(driver.isAvailable());
        driver.setListener(results::add);
        driver.execute(context, "localhost:" + port, receipt, "EC");
        // Polls up to 200 times at 25 ms, about five seconds, and idles the main looper each time
        // so that a result posted there gets delivered.
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        assertEquals(-1, results.get(0).resultCode);
        assertNotNull(results.get(0).resultMessage);
    }

    @Test
    public void optipayWithoutItsAddOnOrForARefundReportsAnError() {
        PaymentDriverZvt driver = new PaymentDriverZvt(2);
        driver.setListener(results::add);
        driver.execute(context, "merchant/secret", receipt, "Card");
        // No looper idling is needed here because the result is already recorded when execute
        // returns.
        assertEquals(1, results.size());
        assertEquals(-1, results.get(0).resultCode);
        assertEquals("Payment wrong configuration: Card", results.get(0).resultMessage);

        receipt.setAmountGiven(-5.0);
        driver.execute(context, "merchant/secret", receipt, "Card");
        assertEquals(2, results.size());
        assertEquals(-1, results.get(1).resultCode);
        assertTrue(results.get(1).resultMessage.length() > 0);
    }
}
