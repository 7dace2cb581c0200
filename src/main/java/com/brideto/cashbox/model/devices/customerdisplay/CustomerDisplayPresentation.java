/*
 * Builds the customer-facing secondary-screen presentation. onCreate inflates the layout, stores
 * each widget in a public field, and hides every content panel, so only the background image stays
 * visible. The public update methods each build a helper task with this presentation and a mode
 * value, then call its run() directly, so the work executes on the calling thread rather than
 * being posted. onStart posts updateRunnable to the promotion image's message queue and onStop
 * removes it, which limits that task to the interval between the two callbacks.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.log.AppLogger;
import app.pelsavio.DisplayTask;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipts.DigitalReceiptDriverManager;
import app.settings3.SettingKey;

public final class CustomerDisplayPresentation extends Presentation {
    /**
     * These widget fields stay null until onCreate assigns them, and nothing in this class
     * reassigns them afterwards.
     */
    public TextView generalTextView, digitalReceiptHintTextView, amountTotalLabelTextView, amountTotalTextView, amountGivenLabelTextView, amountGivenTextView;
    public TextView amountChangeLabelTextView, amountChangeTextView, sumLabelTextView, sumAmountTextView;
    public View contentBackground;
    public ImageView backgroundImageView, promotionImageView, digitalReceiptQrImageView;
    public ViewGroup sumBox, receiptTotalBox;
    public ListView receiptPosListView;
    /**
     * The window's root view; the HDMI driver posts its display updates through it.
     */
    public View rootView;
    /**
     * Both counters start at zero and are never changed inside this class, and they have no
     * synchronization here.
     */
    public int pendingUpdates = 0;
    public long lastUpdateTime = 0L;
    /**
     * A single instance is created per presentation so onStart posts, and onStop removes, the very
     * same object; removeCallbacks matches by identity, so a fresh instance would not be removed.
     */
    public final CustomerDisplayTask updateRunnable = new CustomerDisplayTask(3, this);

    public CustomerDisplayPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }

    /**
     * Both conditions must hold; because && short-circuits, the driver manager is queried only
     * when the setting is on.
     */
    public static boolean isDigitalReceiptEnabled() {
        return SettingKey.DIGITAL_RECEIPT_SHOW_ON_CUSTOMER_DISPLAY.getBoolean() &&
                DigitalReceiptDriverManager.isDriverAvailable();
    }

    /**
     * Any exception is caught and logged instead of propagating, so a failure here cannot abort
     * onCreate, which calls this as its last step.
     */
    public void updateSystemUiVisibility() {
        try {
            final Window window = getWindow();
            if (null != window) {
                // Sticky immersive mode lets the user swipe the hidden navigation and status bars
                // back briefly, after which they hide again.
                if (SettingKey.ENABLE_FULLSCREEN.getBoolean()) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                } else {
                    // The else branch clears the flags, so turning the setting off restores the
                    // bars the next time this method runs.
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        } catch (Exception e) {
            AppLogger.logException("CustomerDisplayPresentationDialog.setSystemUiVisibility: Failed with ", e);
        }
    }

    public void clearDisplay() {
        // The resetter runs immediately on the caller's thread instead of being posted to a view.
        new ViewResetter(this, 0).run();
    }

    public void setBackground(String background) {
        new ViewContentUpdater(this, background, 0).run();
    }

    public void write(String text) {
        // Uses the same helper as setBackground and differs only in the mode argument.
        new ViewContentUpdater(this, text, 1).run();
    }

    public void setFontAttributes(float textSize, float secondaryTextSize, int textColor, int transparency) {
        new TextStyleUpdater(this, textSize, secondaryTextSize, textColor, transparency).run();
    }

    public void showReceiptPosition(ReceiptPosition receiptPosition) {
        // showReceiptPosition and showReceiptTotal share DisplayTask and differ only in payload
        // type and mode value.
        new DisplayTask(this, receiptPosition, 2).run();
    }

    public void showReceiptTotal(Receipt receipt) {
        new DisplayTask(this, receipt, 3).run();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_customerdisplay_hdmi);
        // The decor view is read after setContentView, so the window's view hierarchy already
        // exists when it is captured.
        rootView = getWindow().getDecorView();

        backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);
        promotionImageView = (ImageView) findViewById(R.id.promotionImageView);

        digitalReceiptHintTextView = (TextView) findViewById(R.id.digitalReceiptHintTextView);
        digitalReceiptQrImageView = (ImageView) findViewById(R.id.digitalReceiptQrImageView);

        contentBackground = findViewById(R.id.contentBackground);
        generalTextView = (TextView) findViewById(R.id.generalTextView);
        receiptPosListView = (ListView) findViewById(R.id.receiptPosListView);
        sumBox = (ViewGroup) findViewById(R.id.sumBox);
        sumLabelTextView = (TextView) findViewById(R.id.sumLabelTextView);
        sumAmountTextView = (TextView) findViewById(R.id.sumAmountTextView);

        receiptTotalBox = (ViewGroup) findViewById(R.id.receiptTotalBox);
        amountTotalLabelTextView = (TextView) findViewById(R.id.amountTotalLabelTextView);
        amountTotalTextView = (TextView) findViewById(R.id.amountTotalTextView);
        amountGivenLabelTextView = (TextView) findViewById(R.id.amountGivenLabelTextView);
        amountGivenTextView = (TextView) findViewById(R.id.amountGivenTextView);
        amountChangeLabelTextView = (TextView) findViewById(R.id.amountChangeLabelTextView);
        amountChangeTextView = (TextView) findViewById(R.id.amountChangeTextView);

        // Each created presentation gets its own new adapter, whose item list starts empty.
        receiptPosListView.setAdapter(new ReceiptItemAdapter());

        // Every content panel starts as GONE, so nothing but the background image shows until an
        // update makes a panel visible.
        promotionImageView.setVisibility(View.GONE);
        digitalReceiptHintTextView.setVisibility(View.GONE);
        digitalReceiptQrImageView.setVisibility(View.GONE);

        contentBackground.setVisibility(View.GONE);
        generalTextView.setVisibility(View.GONE);
        receiptPosListView.setVisibility(View.GONE);
        sumBox.setVisibility(View.GONE);
        receiptTotalBox.setVisibility(View.GONE);
        // This runs after the content view is set, so the decor view it changes is already in
        // place.
        updateSystemUiVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The runnable is posted through the promotion view's queue, so onStop has to remove it
        // through that same view.
        promotionImageView.post(updateRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        promotionImageView.removeCallbacks(updateRunnable);
    }
}
