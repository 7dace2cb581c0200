/*
 * Robolectric tests drive the two tip screens with an intent built as the cash screen builds it: a
 * gross sum of 8.20, paid in cash. Each test then checks the amounts the screen returns as its
 * result. The tile test first switches on fixed tips for the cash payment method with a single
 * tile worth 2, lays the window out and taps that tile with real touch events. The flexible test
 * types a tip on the number pad. After starting a screen or acting on it, each test idles the main
 * looper so that posted UI work has run before anything is asserted.
 */
package com.brideto.cashbox.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.settings3.PaymentMethod;
import app.settings3.SettingKey;

import com.brideto.cashbox.view.UserTouch;

/**
 * The tip screens the cash screen opens for a payment method with tips: a tip tile (TipActivity)
 * or a typed tip (TipFlexibleActivity) goes into the amount given.
 */
@RunWith(RobolectricTestRunner.class)
public class TipActivityTest {

    @Before
    public void startTheApp() throws Exception {
        AppStarter.start();
    }

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        // Clearing the started flag keeps this test's start from carrying over into the next
        // test's setup.
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    /** As the cash screen starts the tip screens for the receipt's sum and its payment method. */
    private static Intent tipIntent(Class<?> screen) {
        // Every expected amount below is built on 8.20: the tile gives 8.20 + 2.00 and the typed
        // tip gives 8.20 + 1.80.
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen)
                .putExtra("amountSumGross", 8.20)
                .putExtra("paymentMethod", PaymentMethod.CASH.name);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so callbacks that the screens post have
        // finished before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTipTileAddsItsTipToTheAmountGiven() throws Exception {
        PaymentMethod cash = PaymentMethod.findByName(PaymentMethod.CASH.name, true);
        // Enables fixed tips with exactly one tile of value 2; parseTips is called after both puts
        // so the screen, built next, sees that tile.
        cash.config.put("isFixTipEnabled", true);
        cash.config.put("fixTipBtns", new JSONArray().put(new JSONObject().put("value", 2)));
        PaymentMethod.parseTips(cash);

        TipActivity tip = Robolectric.buildActivity(TipActivity.class, tipIntent(TipActivity.class)).setup().get();
        idle();
        View root = tip.getWindow().getDecorView();
        // Measuring and laying out at 800 by 600 gives the views real positions; without it the
        // tile's window location would not locate the tile and the touch would land elsewhere.
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 600);
        // The tile is looked up by its label, the tip 2 formatted as "2.00".
        View tile = RegisterScreen.item(tip.tipBtnGridView, "2.00");
        // A finger's tap on the tile: it takes the focus, which chooses the tip.
        UserTouch.assertReachable(tile);
        int[] at = new int[2];
        tile.getLocationInWindow(at);
        // A DOWN then an UP, 5 pixels inside the tile's top-left corner, dispatched from the root
        // so the tap is routed like a finger's.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + 5, 0));
        }
        idle();
        // 8.20 + 2.00 = 10.20 is expected on the OK button; the button text is passed as the
        // failure message.
        assertTrue(tip.okBtn.getText().toString(), tip.okBtn.getText().toString().contains("10.20"));

        UserTouch.click(tip.okBtn);
        idle();
        ShadowActivity shadow = shadowOf(tip);
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, shadow.getResultCode());
        // The 1e-9 tolerance lets doubles such as 10.20, which are not exact in binary, compare
        // equal.
        assertEquals(2.00, shadow.getResultIntent().getDoubleExtra("amountTip", 0), 1e-9);
        assertEquals(10.20, shadow.getResultIntent().getDoubleExtra("amountGiven", 0), 1e-9);
    }

    @Test
    public void theNumberPadTypesAFlexibleTip() {
        TipFlexibleActivity tip = Robolectric.buildActivity(TipFlexibleActivity.class, tipIntent(TipFlexibleActivity.class)).setup().get();
        idle();
        // The keys 1, 9, backspace, comma, 8 and 0 build "1", "19", "1", "1,", "1,8" and "1,80",
        // so the tip is 1.80 and the amount given is 8.20 + 1.80 = 10.00.
        for (int id : new int[] {com.pepperm.cashbox.demo.R.id.number1Btn, com.pepperm.cashbox.demo.R.id.number9Btn,
                com.pepperm.cashbox.demo.R.id.backspaceBtn, com.pepperm.cashbox.demo.R.id.commaBtn,
                com.pepperm.cashbox.demo.R.id.number8Btn, com.pepperm.cashbox.demo.R.id.number0Btn}) {
            UserTouch.click(tip.findViewById(id));
        }
        assertEquals("1,80", tip.tipAmountView.getText().toString());
        assertTrue(tip.cashButton.getText().toString(), tip.cashButton.getText().toString().contains("10.00"));

        UserTouch.click(tip.cashButton);
        idle();
        ShadowActivity shadow = shadowOf(tip);
        assertEquals(-1, shadow.getResultCode());
        assertEquals(1.80, shadow.getResultIntent().getDoubleExtra("amountTip", 0), 1e-9);
        assertEquals(10.00, shadow.getResultIntent().getDoubleExtra("amountGiven", 0), 1e-9);
    }
}
