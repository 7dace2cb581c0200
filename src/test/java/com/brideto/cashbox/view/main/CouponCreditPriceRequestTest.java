/*
 * Books coupon, customer credit and price-requested positions through the position editor, with
 * the Pro and Balance demos switched on. Before each test, setup creates a 20.00 coupon product
 * and a 50.00 credit product in the Food group. The helpers then open the editor from the Food
 * tiles, accept it, and read the displayed sum. Balances are read back from the coupon and credit
 * statistics screens once they have loaded. After each test the started flag is cleared.
 */
package com.brideto.cashbox.view.main;

import static com.brideto.cashbox.view.main.RegisterScreen.click;
import static com.brideto.cashbox.view.main.RegisterScreen.positionRows;
import static com.brideto.cashbox.view.main.RegisterScreen.product;
import static com.brideto.cashbox.view.main.RegisterScreen.texts;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.customer.Customer;
import app.notification.SelectionDialog;
import app.product.ProductType;
import app.settings3.PendingTask;
import app.settings3.SettingKey;

import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.coupons.CouponCreateActivity;
import com.brideto.cashbox.view.statistics.coupons.CouponOverviewActivity;
import com.brideto.cashbox.view.statistics.credits.CreditOverviewActivity;
import com.pepperm.cashbox.demo.R;

/**
 * Positions booked through the position editor, with the Pro and Balance demos switched on: a
 * coupon sold and redeemed, a customer credit paid in and spent, a product at a requested price.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CouponCreditPriceRequestTest {

    /**
     * Shared by the helpers and the tests; rebuilt before each test.
     */
    private RegisterScreen register;
    private MainActivity main;

    @Before
    public void startTheRegisterWithTheBalanceDemo() throws Exception {
        register = new RegisterScreen();
        main = register.main;
        // as the product dialog creates them, before the register shows them
        product("Coupon", register.food, 20.0).setProductType(ProductType.COUPON);
        product("Credit", register.food, 50.0).setProductType(ProductType.CUSTOMER_CREDIT);
        register.switchOnDemos(R.id.featureSwitch_Pro, R.id.featureSwitch_Balance);
    }

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    /** Taps the product tile of the Food group, which opens the position editor. */
    private PosDetailProductActivity editorFor(String product) {
        // Group first, then product: the product tile is found only in the opened group's grid.
        register.tap(main.productGroupsGrid, "Food");
        register.tap(main.productsGrid, product);
        return register.opened(main);
    }

    private void accept(PosDetailProductActivity editor) {
        // OK closes the editor; back returns control to the register so the next tap goes to the
        // main screen.
        click(editor.acceptButton);
        register.back(editor, main);
    }

    private String sum() {
        // Reads the displayed total, for example "Sum 20.00".
        return main.receiptDisplay.sumText.getText().toString();
    }

    /** A receipt of 3 Bread and 2 Cola: 14.60. */
    private void book14_60() {
        // One bread and two cola make 8.20; two more breads at 3.20 bring it to 3 × 3.20 + 2 ×
        // 2.50 = 14.60.
        register.bookBreadAndTwoCola();
        register.tap(main.productGroupsGrid, "Food");
        register.tap(main.productsGrid, "Bread");
        register.tap(main.productsGrid, "Bread");
    }

    /** Pays a receipt of 14.60 with the coupon as far as it goes: the editor's return, the coupon's number typed. */
    private void redeemCouponOn14_60() throws Exception {
        book14_60();
        PosDetailProductActivity editor = editorFor("Coupon");
        // With return toggled, the coupon is booked against the receipt instead of sold. The
        // coupon is then chosen from the balance selection by its number, confirmed with the
        // keyboard's done action.
        click(editor.returnToggleButton);
        click(editor.balanceSelectionButton);
        SelectionDialog coupons = (SelectionDialog) ShadowDialog.getLatestDialog();
        UserTouch.type(coupons.searchEditText, "GV-20");
        coupons.searchEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        accept(editor);
        register.payInCash();
    }

    /** The total that a statistics screen (coupons, credits) shows once it has loaded. */
    private static String statisticsTotal(Class<? extends Activity> screen) throws Exception {
        TextView total = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.amountNetTotal);
        // The total is filled in after the screen has loaded, so the text is polled until it is no
        // longer empty.
        RegisterSales.waitFor(() -> total.getText().length() > 0);
        return total.getText().toString();
    }

    @Test
    public void couponSoldIsRedeemedOnTwoLaterReceipts() throws Exception {
        PosDetailProductActivity editor = editorFor("Coupon");
        click(editor.balanceSelectionButton);
        // The dialog's additional button opens the coupon creation screen, where the coupon gets
        // the number GV-20.
        click(((SelectionDialog) ShadowDialog.getLatestDialog()).additionalButton);
        CouponCreateActivity coupon = register.opened(editor);
        UserTouch.type(coupon.numberEditText, "GV-20");
        click(coupon.findViewById(R.id.createBtn));
        register.back(coupon, editor);
        accept(editor);
        assertEquals("Sum 20.00", sum());
        register.payInCash();
        // The sold coupon holds its full 20.00.
        assertEquals("20.00 €", statisticsTotal(CouponOverviewActivity.class));
        redeemCouponOn14_60();
        // The first redemption takes 14.60 of 20.00 and leaves 5.40.
        assertEquals("5.40 €", statisticsTotal(CouponOverviewActivity.class));
        redeemCouponOn14_60();
        // The second redemption can only take the 5.40 left, so the balance ends at 0.00.
        assertEquals("0.00 €", statisticsTotal(CouponOverviewActivity.class));
    }

    @Test
    public void customerCreditPaysALaterReceipt() throws Exception {
        Customer.createNext().setName("Anna");
        // saved as on leaving the customer screen; customers optional, as the receipts settings offer
        PendingTask.runAllPending();
        // Customers can be chosen on receipts from here on.
        SettingKey.CUSTOMER_HANDLING.setInt(1);
        register.bookBreadAndTwoCola();
        register.chooseCustomer("Anna");
        accept(editorFor("Credit"));
        // 8.20 of goods plus 50.00 of credit paid in = 58.20.
        assertEquals("Sum 58.20", sum());
        register.payInCash();

        book14_60();
        register.chooseCustomer("Anna");
        PosDetailProductActivity editor = editorFor("Credit");
        click(editor.returnToggleButton);
        accept(editor);
        // Returned credit is set against the 14.60 receipt, which leaves nothing to pay.
        assertEquals("Sum 0.00", sum());
        register.payInCash();
        // 50.00 paid in − 14.60 spent = 35.40 credit left.
        assertEquals("35.40 €", statisticsTotal(CreditOverviewActivity.class));
    }

    @Test
    public void priceRequestBooksTheNextProductAtTheTypedPrice() {
        // The price request command sits in the more menu and applies to the next product booked.
        click(register.moreCommand(main.getString(R.string.lbl_cmdPriceRequest)));
        PosDetailProductActivity editor = editorFor("Bread");
        UserTouch.type(editor.pricePicker.valueEditText, "4");
        accept(editor);
        // The typed 4.00 replaces Bread's own price of 3.20 on a single position.
        assertEquals(Collections.singletonList("1 pcs Bread 4.00"), positionRows(main.receiptDisplay));
        assertEquals("Sum 4.00", sum());
    }
}
