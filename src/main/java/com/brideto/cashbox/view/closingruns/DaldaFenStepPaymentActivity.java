/*
 * Records the final payout of a closing as the single line of a payment receipt linked to that
 * closing. onResume makes sure such a receipt with one line exists, creating it with a remembered
 * or default text if needed, and then fills the title, currency labels, balance, amount and memo
 * views. The amount can be typed in or taken from the currency count dialog, whose last count is
 * kept in a static field. The right button stores the amount as a negative value together with the
 * memo text, saves the closing and finishes only if the amount does not exceed the balance. The
 * left button finishes without saving.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.core.cashbox.model.ReceiptLine;
import core.shared.cashbox.model.AppEnvironment;
import app.settings3.SettingKey;
import core.shared.cashbox.model.currency.CurrencyLookup;
import core.shared.cashbox.view.dialogs.CurrencyCountDialog;
import app.files2.Utility;

import app.notification.ThemedActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.MessageDialogs;
import com.pepperm.cashbox.demo.R;

import java.text.DecimalFormat;

/**
 * Vom Fenster werden nur minimale Eingaben erwartet. Der Wert der Auszahlung,
 * ein Optionaler Memo-Text und ggf. ein Geldzählprotokoll liefern die zusätzlichen
 * Informationen zum Datensatz der enthaltenen Buchhungslinie.
 */
public class DaldaFenStepPaymentActivity extends ThemedActivity {
    /** der bearbeitete Abschluss */
    private DaldaFen daldaFen;
    /** die Textview wird im Kopf der Seite angezeigt.  */
    private TextView titleView;
    /** Anzeige der Währung.  */
    private TextView currencyLabel;
    /** Anzeige der Währung.  */
    private TextView currencyLabel2;
    private TextView balanceView;
    private TextView amountView;
    private ButtonWithScaledImage moneyCountButton;
    private EditText memoInput;

    private ReceiptLine finalPayment;

    /** wenn über die moneyCountButton ein Betrag gezählt wurde, wird in dieser statischen Membervariablen der
     * ermittelte Betrag zwischengespeichert. */
    private static CurrencyLookup selectedAmount = null;

    /**
     * Reads the amount with the locale-aware parser (unparseable text counts as 0.0), takes its
     * absolute value and negates it, so the line always holds an outflow. For example, both "25"
     * and "-25" become -25.0. It also stores the memo text as the line text before saving the
     * closing.
     */
    private void savePayment () {
        finalPayment = (ReceiptLine) daldaFen.getFinalPaymentReceipt().getLines().get(0);
        if (finalPayment != null) {
            double value = Math.abs(Utility.parseDoubleLocale(amountView.getText().toString(), 0.0).doubleValue()) * -1.0;
            finalPayment.setAmount(value);
            finalPayment.setText(memoInput.getText().toString());
            // Remembered as the default text; onResume uses it the next time it has to create a
            // new payment receipt.
            SettingKey.FINAL_PAYMENT_TEXT.setValue(finalPayment.getText());
            daldaFen.save();
        }
    }


    /**
     * The dialog starts from the previous count if one is kept, otherwise from an empty count for
     * the configured currency. On dismiss, result 0 takes the counted total into the amount field
     * and keeps the count. Result 1 sets the amount to 0.00 and drops the kept count. Any other
     * result leaves both unchanged.
     */
    private void showMoneyCountDialog() {
        final CurrencyCountDialog countDialog = new CurrencyCountDialog(this);
        if (selectedAmount != null) {
            countDialog.setCurrencyCount(selectedAmount);
        } else {
            String currency = SettingKey.CURRENCY.getValue();
            countDialog.setCurrencyCount(CurrencyLookup.forCurrency(currency));
        }
        countDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (countDialog.getResult() == 0) {
                    amountView.setText(Utility.formatRounded(countDialog.getCurrencyCount().getTotal(),2,  Utility.twoDecimalFormat));
                    selectedAmount = countDialog.getCurrencyCount();
                }
                else if (countDialog.getResult() == 1) {
                    amountView.setText(Utility.formatRounded(0.0, 2,Utility.twoDecimalFormat));
                    selectedAmount = null;
                }
            }
        });
        countDialog.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closing_run_step_payment); 

        titleView = (TextView) findViewById(R.id.titleTextView);
        amountView = (TextView) findViewById(R.id.amountTextView);
        balanceView = (TextView) findViewById(R.id.balanceTextView);
        currencyLabel = (TextView) findViewById(R.id.currencyLabel);
        currencyLabel2 = (TextView) findViewById(R.id.currencyLabel2);
        moneyCountButton = (ButtonWithScaledImage) findViewById(R.id.moneyCountBtn);
        memoInput = (EditText) findViewById(R.id.memoText);
        ButtonWithScaledImage rightButton = (ButtonWithScaledImage) findViewById(R.id.rightButton);

        Intent intent = getIntent();
        long closingID = intent.getLongExtra("closingID", -1);
        daldaFen = DaldaFen.findById(closingID);

        moneyCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoneyCountDialog();
            }
        });
        // The count button is shown only when the edition level is 2 and the version is at least
        // 3.6; otherwise it is removed from the layout.
        if (AppEnvironment.getEditionLevel(AppEnvironment.Edition.CASHBOX) == 2 &&
                AppEnvironment.getVersion().isAtLeast(AppEnvironment.Version.VERSION_3_6)) {
            moneyCountButton.setVisibility(View.VISIBLE);
        }
        else {
            moneyCountButton.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves without calling savePayment, so neither the amount nor the memo typed on this screen
     * is written back.
     */
    @SuppressWarnings("UnusedParameters")
    public void onLeftBtnClick(View button) {
        this.setResult(1002, new Intent());
        this.finish();
    }

    /**
     * Runs after onCreate and again on every return to this screen, so the receipt check below is
     * repeated each time.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Verweis auf einen Zahlungsbeleg ohne Positionen zurücksetzen
        if (daldaFen.getFinalPaymentReceiptId() != -1 && daldaFen.getFinalPaymentReceipt().getLines().size() == 0) {
            // Clearing the reference to a receipt without lines makes the next block create a
            // fresh receipt, so a line at index 0 always exists afterwards.
            daldaFen.setFinalPaymentReceiptId(-1L);
        }

        if (daldaFen.getFinalPaymentReceiptId() == -1) {
            // wir legen hier den Zahlungsbeleg für den Abschluss an
            Receipt receipt = Receipt.create(2);
            receipt.setReferenceId(-1);
            // The new receipt gets exactly one line; later code always uses index 0 of this
            // receipt as the payment line.
            finalPayment = receipt.addLine(2, -1L, 1.0, null);
            // wenn wir einen gespeicherten Text haben, nehmen wir den,
            // ansonsten den Standard-Text ...
            SettingKey setting = SettingKey.FINAL_PAYMENT_TEXT;
            if (setting.getValue().length() > 0) {
                finalPayment.setText(setting.getValue());
            }
            else {
                finalPayment.setText(this.getString(R.string.lbl_paymentOutBank));
            }
            daldaFen.setFinalPaymentReceiptId(receipt.getId());
        }
        else {
            // An existing receipt is reused, and its first line is the payment.
            finalPayment = (ReceiptLine) daldaFen.getFinalPaymentReceipt().getLines().get(0);
        }

        if (daldaFen.getClosingName().length() > 0) {
            titleView.setText(this.getString(R.string.lbl_closing)+" "+daldaFen.getClosingName());
        }
        else {
            titleView.setText(this.getString(R.string.lbl_closing));
        }
        currencyLabel.setText(SettingKey.CURRENCY.getValue());
        currencyLabel2.setText(SettingKey.CURRENCY.getValue());

        // The amount is shown as an absolute value, so the user enters a positive number even
        // though the line stores it negated.
        memoInput.setText(finalPayment.getText());
        balanceView.setText(Utility.formatRounded(daldaFen.getBalance(), 2, Utility.twoDecimalFormat));
        if (finalPayment != null) {
            amountView.setText(Utility.formatRounded(Math.abs(finalPayment.getAmount()), 2, Utility.twoDecimalFormat));
        }
    }


    @SuppressWarnings("UnusedParameters")
    public void onRightBtnClick(View button) {
        savePayment();
        // Re-parsed the same way as in savePayment. With a balance of 100.00, an amount of 120
        // shows the warning and keeps the screen open, while 80 finishes with 1001. savePayment
        // has already run at this point, so the amount is stored in both cases.
        final double amount = Math.abs(Utility.parseDoubleLocale(amountView.getText().toString(), 0.0).doubleValue());
        if (amount > daldaFen.getBalance()) {
            MessageDialogs.showMessage(this,R.string.txt_closingFinalPaymentOutWarning);
            return;
        }
        this.setResult(1001, new Intent());
        this.finish();
    }


}
