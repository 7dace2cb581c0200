/*
 * Tests paying a 6.65 receipt at the cash screen with three providers' methods: signature, a ZVT
 * terminal simulated over a loopback device, and VR pay me. Setup starts the app and switches on
 * the Pro and Payment demo licences through the licence screen. It then builds MainActivity from
 * the intent the start-up returned. Each test creates a payment method, fills a receipt through
 * that MainActivity, opens CashActivity for it and taps the method's button. Outcomes come from
 * activities started through the application's queue, the receipt's status and, for ZVT, the bytes
 * the terminal received.
 */
package com.brideto.cashbox.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import app.async.ReceiptStatus;
import app.product.Product;
import app.product.ProductType;
import app.receipt.Receipt;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import app.settings4.PaymentMethodEditDialog;
import com.brideto.cashbox.model.payment.PaymentDriverSignatureActivity;
import com.brideto.cashbox.model.payment.vrpayme.VRPayMeActivity;
import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToastMsgActivity;
import com.pepperm.cashbox.demo.R;

import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import payment.driver.PaymentProvider;

/**
 * Paying at the cash screen with the methods of a payment provider: the signature method and a ZVT
 * terminal. The licence check stays: the licence screen's own demo periods (Pro, Payment) unlock
 * the payment methods, as a user would switch them on.
 */
@RunWith(RobolectricTestRunner.class)
public class CashActivityPaymentTest {

    /**
     * The register built in setup; products are added through it, and its receipt display supplies
     * the receipt for the cash screen.
     */
    private MainActivity main;

    @Before
    public void startTheRegisterWithThePaymentDemos() throws Exception {
        Intent next = AppStarter.start();
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // Only an unchecked switch is clicked, since a click on one already on would switch its
        // demo off again.
        for (int id : new int[] {R.id.featureSwitch_Pro, R.id.featureSwitch_Payment}) {
            SwitchWithLabel demo = licence.findViewById(id);
            // the demo periods outlive a test in this JVM
            if (!demo.isChecked(false)) {
                UserTouch.click(demo.switchView);
            }
        }
        // Exactly the two demos must count as licensed before the register is built.
        assertEquals(2, LicenseManager.getLicensedCount());
        // Built from the start-up's intent and taken through postCreate, without being resumed.
        main = Robolectric.buildActivity(MainActivity.class, next).create().start().postCreate(null).get();
    }

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Espresso 2 × 2.40 and Croissant 1 × 1.85 on a new receipt, opened at the cash screen. */
    private CashActivity cashScreenFor6_65() {
        // Each row is name, price, quantity: 2 × 2.40 = 4.80 plus 1 × 1.85 = 6.65.
        for (Object[] p : new Object[][] {{"Espresso", 2.40, 2.0}, {"Croissant", 1.85, 1.0}}) {
            Product product = Product.createNew();
            product.setProductType(ProductType.PRODUCT_STANDARD);
            product.setTextShort((String) p[0]);
            product.setGroup(-1L);
            product.setSalesPrice((Double) p[1]);
            main.addReceiptPosition(product.productId, (Double) p[2], null, null, null, false, false, false, false);
            // Lets the position's queued work finish before the next one is added.
            idle();
        }
        Receipt receipt = main.receiptDisplay.getReceipt();
        assertEquals(6.65, receipt.getAmountSumGross(), 1e-9);
        // The cash screen finds the receipt by its id under "receiptID".
        Intent intent = new Intent(main, CashActivity.class).putExtra("receiptID", receipt.receiptId);
        return Robolectric.buildActivity(CashActivity.class, intent).setup().get();
    }

    /** Clicks the payment method's button on the cash screen. */
    private static void pay(CashActivity cash, String methodName) {
        GridView grid = cash.findViewById(R.id.PaymentMethodsListView);
        UserTouch.assertReachable(grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Child i shows the adapter item at first visible position + i, so only on-screen
            // buttons can match; a method out of view ends in AssertionError.
            if (((PaymentMethod) grid.getItemAtPosition(grid.getFirstVisiblePosition() + i)).getLabel().equals(methodName)) {
                UserTouch.click(grid.getChildAt(i).findViewById(R.id.paymentMethodBtn));
                return;
            }
        }
        throw new AssertionError("no button for " + methodName);
    }

    @Test
    public void signatureMethodIsSavedAndPayingWithItAsksForTheSignature() {
        PaymentMethod method = PaymentMethod.create();
        method.name = "Signed";
        PaymentMethod.runAllPending();
        PaymentMethodEditDialog dialog = new PaymentMethodEditDialog(main, method);
        dialog.show();
        idle();
        // The tap opens the spinner's selection dialog, whose list holds the driver type labels.
        UserTouch.click(dialog.driverTypeSpinner);
        idle();
        ListView list = dialog.driverTypeSpinner.selectionDialog.selectionListView;
        int row = -1;
        // Keeps the last row labelled "Signature".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Signature".equals(list.getAdapter().getItem(i).toString())) {
                row = i;
            }
        }
        // Taps that row with a freshly built row view, as a user's choice would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
        // Closing the dialog stores the choice: afterwards the method found by name has the
        // signature provider.
        UserTouch.click(dialog.findViewById(R.id.closeButton));
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(PaymentProvider.SIGNATURE, PaymentMethod.findByName("Signed", true).getType());

        CashActivity cash = cashScreenFor6_65();
        pay(cash, "Signed");
        idle();
        // The tap must have started the signature screen; its intent is used to build that screen.
        Intent started = nextStarted(PaymentDriverSignatureActivity.class);
        assertNotNull(started);
        PaymentDriverSignatureActivity signature = Robolectric.buildActivity(PaymentDriverSignatureActivity.class, started).setup().get();
        assertEquals(View.VISIBLE, signature.finishButton.getVisibility());
    }

    /** The next activity of that class started since the last call (toasts are activities too). */
    private static Intent nextStarted(Class<?> activity) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** A ZVT terminal: acknowledges each command, confirms the log-in and approves or refuses the payment. */
    private static BiFunction<byte[], byte[], byte[]> terminal(boolean approve) {
        // Walks the chunk block by block: two command bytes, a length byte, then that many data
        // bytes, so a block 06 00 05 plus five bytes moves i from 0 to 8. A 06 00 block gets one
        // fixed reply; a 06 01 block gets a three-byte prefix, then the approving or refusing
        // reply. Other blocks are not answered, and the first argument is not used.
        return (all, chunk) -> {
            java.io.ByteArrayOutputStream answer = new java.io.ByteArrayOutputStream();
            for (int i = 0; i + 2 < chunk.length; i += 3 + (chunk[i + 2] & 0xFF)) {
                if (chunk[i] == 0x06 && chunk[i + 1] == 0x00) {
                    answer.writeBytes(new byte[] {(byte) 0x80, 0, 0, 0x06, 0x0F, 0});
                } else if (chunk[i] == 0x06 && chunk[i + 1] == 0x01) {
                    answer.writeBytes(new byte[] {(byte) 0x80, 0, 0});
                    answer.writeBytes(approve ? new byte[] {0x04, 0x0F, 0x02, 0x27, 0x00, 0x06, 0x0F, 0}
                            : new byte[] {0x06, 0x1E, 0x01, 0x6C});
                }
            }
            // null when no block in the chunk needed an answer.
            return answer.size() == 0 ? null : answer.toByteArray();
        };
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two upper-case hex digits per byte, so {0x06, 0x00} becomes "0600", the form the
            // tests search for.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Set by zvtPayment to the text of the toast seen during the payment, or null if none came;
     * read by the refusal test.
     */
    private String message;

    /**
     * Names the method after the outcome ("Card" or "Debit") and points it at a fresh loopback
     * device through its third description. The device is closed when the try block ends. Stores
     * the receipt in receiptOut[0] and returns the device's awaited bytes as hex.
     */
    private String zvtPayment(boolean approve, Receipt[] receiptOut) throws Exception {
        try (LoopbackDevice device = new LoopbackDevice(terminal(approve))) {
            PaymentMethod card = PaymentMethod.create();
            // the settings outlive a test in this JVM: one method per test
            card.name = approve ? "Card" : "Debit";
            card.setType(PaymentProvider.ZVT);
            card.setDescription3(device.address());
            PaymentMethod.runAllPending();
            CashActivity cash = cashScreenFor6_65();
            Receipt receipt = cash.receipt;
            // what the screens showed before the payment
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            }
            pay(cash, card.name);
            Intent toast = null;
            // Up to 200 rounds of 50 ms, about ten seconds; stops once the receipt leaves OPEN or
            // a toast screen has started.
            for (int i = 0; i < 200 && receipt.status == ReceiptStatus.OPEN && toast == null; i++) {
                idle();
                Thread.sleep(50);
                toast = nextStarted(ToastMsgActivity.class);
            }
            receiptOut[0] = receipt;
            message = toast == null ? null : String.valueOf(toast.getCharSequenceExtra("message"));
            // Returns the hex of what awaitBytes(30, 2000) yields from the device.
            return hex(device.awaitBytes(30, 2000));
        }
    }

    @Test
    public void zvtTerminalGetsRegistrationAndAuthorisationAndItsApprovalPays() throws Exception {
        Receipt[] receipt = new Receipt[1];
        String sent = zvtPayment(true, receipt);
        // A 06 00 block must come first, with a 06 01 block later.
        assertTrue(sent, sent.startsWith("0600"));
        assertTrue(sent, sent.contains("0601"));
        // The same block is expected whether the terminal then approves or refuses.
        assertTrue(sent, sent.contains("04000000000665490978"));
        assertEquals(ReceiptStatus.PAYED_READONLY, receipt[0].status);
    }

    @Test
    public void zvtRefusalLeavesTheReceiptOpenWithTheTerminalsMessage() throws Exception {
        Receipt[] receipt = new Receipt[1];
        String sent = zvtPayment(false, receipt);
        // The refusal case sends the same block as the approved one.
        assertTrue(sent, sent.contains("04000000000665490978"));
        assertEquals(ReceiptStatus.OPEN, receipt[0].status);
        // The refusal reaches the user as a toast with the terminal's text.
        assertEquals("Aborted by terminal", message);
    }

    @Test
    public void vrPayMePaymentRunsInItsScreenAndTheAppsRefusalLeavesTheReceiptOpen() {
        PaymentMethod vr = PaymentMethod.create();
        vr.name = "VR";
        vr.setType(PaymentProvider.VR_PAYME);
        PaymentMethod.runAllPending();
        CashActivity cash = cashScreenFor6_65();
        pay(cash, "VR");
        idle();
        Intent started = nextStarted(VRPayMeActivity.class);
        assertNotNull(started);
        // the VR pay me app's stand-in refuses (this build has no API key for it): the screen hands it back
        VRPayMeActivity screen = Robolectric.buildActivity(VRPayMeActivity.class, started).setup().get();
        assertTrue(screen.isFinishing());
        // Hands the VR screen's result code and intent back to the cash screen, as the system
        // would on return.
        shadowOf(cash).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        Intent toast = nextStarted(ToastMsgActivity.class);
        assertNotNull(toast);
        // The cash screen reports the refused result with its aborted-payment text.
        assertEquals(cash.getString(R.string.txt_payment_result_aborted),
                String.valueOf(toast.getCharSequenceExtra("message")));
        // The receipt stays open after the refused payment.
        assertEquals(ReceiptStatus.OPEN, cash.receipt.status);
    }
}
