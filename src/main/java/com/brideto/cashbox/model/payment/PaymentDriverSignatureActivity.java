/*
 * A screen that shows a receipt's number, payment method, amount and date, and collects the
 * customer's signature on a finger paint view. All four buttons share SignatureButtonListener, and
 * an integer code tells it which button was pressed. Once a signature bitmap exists,
 * showConfirmation swaps the drawing area for a confirmation view that shows the bitmap with
 * accept and refuse choices. The bitmap is saved in the instance state, so a recreated activity
 * reopens in the confirmation step and does not clear the drawing.
 */
package com.brideto.cashbox.model.payment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideto.cashbox.view.general.FingerPaintView;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.notification.ThemedActivity;

import app.files2.Utility;

import app.helper.DbUtility;

import app.settings3.SettingKey;

import payment.driver.SignatureButtonListener;

import app.receipt.Receipt;

public class PaymentDriverSignatureActivity extends ThemedActivity {
    public final static int NO_ACTION = 0;
    public FingerPaintView signaturePad;
    /**
     * This is null while the customer is still drawing. A non-null value means the confirmation
     * step is active, and it is the only state carried through recreation.
     */
    public Bitmap signatureBitmap = null;
    public ButtonWithScaledImage eraseButton, finishButton, quitButton, acceptButton;

    /**
     * This must run only after signatureBitmap is set and the button fields are bound. It hides
     * the drawing view together with the finish and erase buttons, shows accept, and relabels quit
     * as refuse.
     */
    public final void showConfirmation() {
        ((ImageView) findViewById(R.id.signatureImageView)).setImageBitmap(signatureBitmap);
        quitButton.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_refuse));
        RelativeLayout mainView = findViewById(R.id.mainView);
        ((RelativeLayout) findViewById(R.id.confirmView)).setVisibility(View.VISIBLE);
        acceptButton.setVisibility(View.VISIBLE);
        mainView.setVisibility(View.GONE);
        finishButton.setVisibility(View.GONE);
        eraseButton.setVisibility(View.GONE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paymentmethod_signature);

        TextView
                receiptNumberTextView = (TextView) findViewById(R.id.receiptNumberTextView),
                paymentMethodTextView = (TextView) findViewById(R.id.paymentMethodTextView),
                amountTextView = (TextView) findViewById(R.id.amountTextView),
                receiptDateTextView = (TextView) findViewById(R.id.dateTextView);

        signaturePad = findViewById(R.id.paint);
        eraseButton = findViewById(R.id.eraseBtn);
        finishButton = findViewById(R.id.finishBtn);
        quitButton = findViewById(R.id.quitBtn);
        acceptButton = findViewById(R.id.acceptBtn);

        // If the receiptID extra is missing, the lookup is made with -1.
        Receipt activeReceipt = Receipt.getById(getIntent().getLongExtra("receiptID", -1));

        String
                receiptNumber = getText(R.string.lbl_receipt) + " " + activeReceipt.getReceiptNumber(),
                paymentMethod = getIntent().getStringExtra("paymentMethod"),
                amount = Utility.formatRounded(activeReceipt.getAmountGiven(), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue(),
                receiptDate = Utility.formatDateTimeOrNull(activeReceipt.receiptDateTime, Utility.dotDateTimeMinutes, false);
        receiptNumberTextView.setText(receiptNumber);
        paymentMethodTextView.setText(paymentMethod);
        amountTextView.setText(amount);
        receiptDateTextView.setText(receiptDate);

        // The codes are 0 for finish, 1 for accept, 2 for erase and 3 for quit, and they are bound
        // to the buttons in that order.
        finishButton.setOnClickListener(new SignatureButtonListener(this, 0));
        acceptButton.setOnClickListener(new SignatureButtonListener(this, 1));
        eraseButton.setOnClickListener(new SignatureButtonListener(this, 2));
        quitButton.setOnClickListener(new SignatureButtonListener(this, 3));

        // The bitmap is restored only when the key exists, and the confirmation view is shown only
        // when the restored value is non-null.
        if (savedInstanceState != null && savedInstanceState.containsKey("bitmap")) {
            signatureBitmap = savedInstanceState.getParcelable("bitmap");
            if (signatureBitmap != null) {
                showConfirmation();
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bitmap bitmap = signatureBitmap;
        // The key is written only for a captured signature, which matches the containsKey check in
        // onCreate.
        if (bitmap != null)
            outState.putParcelable("bitmap", bitmap);
    }
}
