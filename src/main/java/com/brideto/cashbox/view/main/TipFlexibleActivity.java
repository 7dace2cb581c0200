/*
 * Collects a freely typed tip on an on-screen keypad and shows the gross amount plus tip as the
 * total to pay on the cash button. onCreate reads the gross amount, abort flag and payment method
 * from the launching intent, then wires the abort and cash buttons to TipFlexibleClickListener and
 * draws both labels. Each keypad handler goes through appendChar, which edits the tip text under
 * length and decimal limits. updateAmountLabel rebuilds the total after each change.
 * showSignatureDialog shows an info dialog for cash and generic payment methods and finishes the
 * activity for all others.
 */
package com.brideto.cashbox.view.main;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.customerdisplay.DialogDismissListener;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.notification.ThemedActivity;

import app.files2.Utility;

import app.helper.DbUtility;

import app.cashbox.ui.TipFlexibleClickListener;

import logging.ExceptionLogger;

import app.settings3.PaymentMethod;
import app.settings3.SettingKey;

import payment.driver.PaymentProvider;

import app.model.tse.AlertDialog;

public class TipFlexibleActivity extends ThemedActivity {
    public TextView receiptAmountView;
    public TextView tipAmountView;
    public TextView tipCurrencyLabel;
    /**
     * Comes from the "amountSumGross" extra and is 0.0 when that extra is missing;
     * updateAmountLabel adds the typed tip to it for the total.
     */
    public double grossAmount;
    public ImageView abortButton;
    public Button cashButton;

    public PaymentMethod paymentMethod;
    public boolean showToastOnAbort = false;

    /**
     * The decimal separator is fixed to a comma, whatever the device locale; appendChar and
     * onCommaBtnClick both search the tip text for it.
     */
    public final String commaString = Character.toString(',');
    public static final int NONE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the superclass's
        // onCreate runs.
        useLocalTheme = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_tip_flexible_dialog);

        grossAmount = getIntent().getDoubleExtra("amountSumGross", 0.0);
        showToastOnAbort = getIntent().getBooleanExtra("showToastOnAbort", false);

        String paymentMethodName = getIntent().getStringExtra("paymentMethod");
        paymentMethod = PaymentMethod.findByName(paymentMethodName, true);

        receiptAmountView = (TextView) findViewById(R.id.amountReceiptTextView);
        tipAmountView = (TextView) findViewById(R.id.currentTipAmount);
        tipCurrencyLabel = (TextView) findViewById(R.id.tipCurrencyLabel);

        abortButton = (ImageView) findViewById(R.id.abortBtn);
        cashButton = (Button) findViewById(R.id.cashBtn);
        findViewById(R.id.backspaceBtn);
        ButtonWithScaledImage number0Btn = (ButtonWithScaledImage)findViewById(R.id.number0Btn);
        ButtonWithScaledImage number1Btn = (ButtonWithScaledImage)findViewById(R.id.number1Btn);
        ButtonWithScaledImage number2Btn = (ButtonWithScaledImage)findViewById(R.id.number2Btn);
        ButtonWithScaledImage number3Btn = (ButtonWithScaledImage)findViewById(R.id.number3Btn);
        ButtonWithScaledImage number4Btn = (ButtonWithScaledImage)findViewById(R.id.number4Btn);
        ButtonWithScaledImage number5Btn = (ButtonWithScaledImage)findViewById(R.id.number5Btn);
        ButtonWithScaledImage number6Btn = (ButtonWithScaledImage)findViewById(R.id.number6Btn);
        ButtonWithScaledImage number7Btn = (ButtonWithScaledImage)findViewById(R.id.number7Btn);
        ButtonWithScaledImage number8Btn = (ButtonWithScaledImage)findViewById(R.id.number8Btn);
        ButtonWithScaledImage number9Btn = (ButtonWithScaledImage)findViewById(R.id.number9Btn);
        ButtonWithScaledImage commaBtn = (ButtonWithScaledImage)findViewById(R.id.commaBtn);

        // Both buttons share one listener class and are told apart by the action code, 0 for the
        // abort image and 1 for the cash button.
        abortButton.setOnClickListener(new TipFlexibleClickListener(this, 0));
        cashButton.setOnClickListener(new TipFlexibleClickListener(this, 1));
        // The tip starts empty, so the first updateAmountLabel call computes the total from empty
        // tip text.
        tipAmountView.setText("");
        tipCurrencyLabel.setText(" " + SettingKey.CURRENCY.getStringValue());

        updateAmountLabel();
        String amountReceiptText = Utility.formatRounded(grossAmount, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getStringValue();
        SpannableString amountReceiptLabel = new SpannableString(amountReceiptText);
        amountReceiptLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, amountReceiptLabel.length(), 0);

        receiptAmountView.setText(amountReceiptLabel);
    }

    public final void updateAmountLabel() {
        // The total is the parsed tip text plus grossAmount, rounded to two decimals and followed
        // by a space before the currency formatting.
        double tipAmount = Utility.parseDoubleLocale(tipAmountView.getText().toString(), 0.0);
        StringBuilder totalAmountBuilder = new StringBuilder()
                .append(Utility.formatRounded(tipAmount + grossAmount, 2, Utility.twoDecimalFormat))
                .append(" ");
        String totalAmountText = ExceptionLogger.formatSetting(SettingKey.CURRENCY, totalAmountBuilder);
        String text = DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_tipAmountToPay);
        // Splitting the label on '$' gives the text before the placeholder, and its length is
        // where the inserted total begins. For a label such as "Pay $1 now" and a nine-character
        // total, parts[0] is "Pay ", so the bold span runs from 4 to 13.
        String[] parts = text.split("\\$");

        // the total replaces the "$1" placeholder and is shown in bold
        int start_index = parts[0].length();
        int end_index = start_index + totalAmountText.length();

        // The span indices above match this text only when the label has no '$' before its "$1"
        // placeholder.
        SpannableString amountToPay = new SpannableString(DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_tipAmountToPay).replace("$1", totalAmountText));
        amountToPay.setSpan(new StyleSpan(Typeface.BOLD), start_index, end_index, 0);

        cashButton.setText(amountToPay);
    }

    /**
     * Backspace removes the last character and returns without refreshing the total. Any other
     * character is appended only while the text is under nine characters and has at most one digit
     * after the comma.
     */
    public final void appendChar(char c) {
        if (c == '\b') {
            //backspace
            tipAmountView.setText(tipAmountView.getText().subSequence(0, tipAmountView.length() - 1));
            return;
        } else {
            //number / decimal point
            if(tipAmountView.length() >= 9) return;
            String currentText = tipAmountView.getText().toString();

            // Stops a third decimal. With "12,3" the comma index 2 is not below the length minus
            // two (2), so a digit is appended; with "12,34" index 2 is below 3 and input stops.
            if(currentText.contains(commaString) && currentText.indexOf(commaString) < currentText.length() - 2) return;
            currentText += c;
            tipAmountView.setText(currentText);
            updateAmountLabel();
        }
    }

    public void onCommaBtnClick(View view) {
        //Prevent adding more than ONE comma
        if(!tipAmountView.getText().toString().contains(commaString)) {
            // An empty tip becomes "0," rather than a bare comma.
            if(tipAmountView.length() == 0) {
                appendChar('0');
            }

            appendChar(',');
        }
    }

    public void onNumber0BtnClick(View view) {
        appendChar('0');
    }

    public void onNumber1BtnClick(View view) {
        appendChar('1');
    }

    public void onNumber2BtnClick(View view) {
        appendChar('2');
    }

    public void onNumber3BtnClick(View view) {
        appendChar('3');
    }

    public void onNumber4BtnClick(View view) {
        appendChar('4');
    }

    public void onNumber5BtnClick(View view) {
        appendChar('5');
    }

    public void onNumber6BtnClick(View view) {
        appendChar('6');
    }

    public void onNumber7BtnClick(View view) {
        appendChar('7');
    }

    public void onNumber8BtnClick(View view) {
        appendChar('8');
    }

    public void onNumber9BtnClick(View view) {
        appendChar('9');
    }

    public void onBackspaceBtnClick(View view) {
        if(tipAmountView.length() == 0) return;
        // appendChar returns early for backspace, so the total is refreshed here instead.
        appendChar('\b');
        updateAmountLabel();
    }

    public final void showSignatureDialog() {

        // Cash and generic methods get an OK-only info dialog with its close button hidden; any
        // other type ends the activity at once.
        if(paymentMethod.getType() == PaymentProvider.CASH || paymentMethod.getType() == PaymentProvider.GENERIC) {
            AlertDialog infoDialog = new AlertDialog(this);
            infoDialog.setMessageResource(R.string.txt_paymentMedthodDriver_signature_user_finished);
            infoDialog.setPositiveButtonResource(R.string.lbl_OK);
            infoDialog.setCloseButtonVisible(false);
            infoDialog.show();
            // The dismiss listener is attached after show() and is handed this activity; this
            // branch does not call finish() itself.
            infoDialog.setOnDismissListener(new DialogDismissListener(9, this));

        }
        else {
            finish();
        }
    }
}
