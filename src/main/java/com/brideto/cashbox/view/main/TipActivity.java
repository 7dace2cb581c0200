/*
 * Presents tip choices for a payment and the resulting amount to pay. onCreate reads the gross
 * amount and payment method from the intent. It shows the flexible-tip link and the grid of
 * percentage and fixed tips only when the method enables them, and it renders the gross and to-pay
 * amounts in bold. showAmountToPay rebuilds the OK button label whenever the amount changes.
 * confirmPaymentFinished closes directly, or first shows an acknowledgement dialog for cash and
 * generic methods.
 */
package com.brideto.cashbox.view.main;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.cashbox.ui.TipButtonListener;
import app.cashbox.ui.TipButtonListener2;
import app.cashbox.ui.TipListAdapter;
import logging.ExceptionLogger;
import app.files2.Utility;
import app.helper.DbUtility;
import app.model.tse.AlertDialog;
import app.model.tse.UIUtility;
import app.notification.ThemedActivity;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import app.ui.handlers.ItemClickHandler;

import com.brideto.cashbox.model.devices.customerdisplay.DialogDismissListener;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

import payment.driver.PaymentProvider;

public class TipActivity extends ThemedActivity
{
    public static final int RESULT_NONE = 0;

    /**
     * Read from the intent, and 0 when the extra is missing.
     */
    public double grossAmount;
    public PaymentMethod paymentMethod;
    public TipActivity activity;
    public ImageView abortBtn;
    public TextView amountSumText;
    public GridView tipBtnGridView;
    public TextView flexBtn;
    public TextView noTipBtn;
    public Button okBtn;

    /**
     * Delegates so the OK label always reflects the latest amount.
     */
    public final void updateAmountGiven(double amount) {
        showAmountToPay(amount);
    }

    public final void showAmountToPay(double amount) {
        StringBuilder builder = new StringBuilder().append(Utility.formatRounded(amount, 2, Utility.twoDecimalFormat)).append(" ");
        String amountWithCurrency = ExceptionLogger.appendValue(SettingKey.CURRENCY, builder);

        // replace $1 with the calculated amount
        String label = DbUtility.resolveResourceString(DbUtility.context, R.string.lbl_tipAmountToPay);
        // The bold span starts where the label text before its first '$' ends and covers the
        // inserted amount, e.g. label "Pay $1 now" gives start 4, and amount text "12.50 EUR" of
        // length 9 gives end 13.
        int start = label.split("\\$")[0].length();
        int end = amountWithCurrency.length() + start;
        SpannableString ss = new SpannableString(DbUtility.resolveResourceString(DbUtility.context, R.string.lbl_tipAmountToPay).replace("$1", amountWithCurrency));
        ss.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
        okBtn.setText(ss);
    }

    public final void confirmPaymentFinished() {
        // Methods other than cash and generic close at once; for those two, an acknowledgement
        // dialog is shown and its dismiss listener handles the rest.
        if (paymentMethod.getType() != PaymentProvider.CASH && paymentMethod.getType() != PaymentProvider.GENERIC) {
            finish();
        } else {
            AlertDialog alert = new AlertDialog(this);
            alert.setMessageResource(R.string.txt_paymentMedthodDriver_signature_user_finished);
            alert.setPositiveButtonResource(R.string.lbl_OK);
            alert.setCloseButtonVisible(false);
            alert.show();
            alert.setOnDismissListener(new DialogDismissListener(8, this));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        useLocalTheme = true;


        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tip_dialog);
        activity = this;

        grossAmount = getIntent().getDoubleExtra("amountSumGross", 0);
        paymentMethod = PaymentMethod.findByName(getIntent().getStringExtra("paymentMethod"), true);

        abortBtn = findViewById(R.id.abortBtn);
        amountSumText = findViewById(R.id.receiptAmountSum);
        tipBtnGridView = findViewById(R.id.tipBtnGridView);
        flexBtn = findViewById(R.id.flexBtn);
        noTipBtn = findViewById(R.id.noTipBtn);
        okBtn = findViewById(R.id.okBtn);

        // Both tip controls start hidden and are shown only when the payment method's
        // configuration enables them.
        flexBtn.setVisibility(View.GONE);
        tipBtnGridView.setVisibility(View.GONE);
        if (paymentMethod.config.optBoolean("isFlexTipEnabled", false))
        {
            flexBtn.setVisibility(View.VISIBLE);
        }

        TipButtonListener tipButtonListener = new TipButtonListener(this, 0);
        if (paymentMethod.isFixTipEnabled() || paymentMethod.isPercentageTipEnabled()) {
            tipBtnGridView.setVisibility(View.VISIBLE);
            TipListAdapter tipListAdapter = new TipListAdapter();
            // Percentage tips are added before fixed tips, each only when that kind is enabled and
            // available for the gross amount, so the grid can end up empty.
            ArrayList tipItems = new ArrayList<>();
            tipListAdapter.items = tipItems;
            tipListAdapter.context = activity;
            tipListAdapter.inflater = LayoutInflater.from(activity);
            tipListAdapter.amount = grossAmount;
            tipListAdapter.listener = tipButtonListener;
            if (paymentMethod.isPercentageTipEnabled() && paymentMethod.isPercentageTipAvailable(grossAmount)) {
                tipItems.addAll(paymentMethod.getPercentageTips(grossAmount));
            }
            if (paymentMethod.isFixTipEnabled() && paymentMethod.isFixTipAvailable(grossAmount)) {
                tipItems.addAll(paymentMethod.getFixTips(grossAmount));
            }
            tipBtnGridView.setAdapter(tipListAdapter);
            tipBtnGridView.setOnItemClickListener(new ItemClickHandler(15, this));
        }


        okBtn.setOnClickListener(new TipButtonListener2(this, 0));
        abortBtn.setOnClickListener(new TipButtonListener2(this, 1));
        // The gross amount is rounded to two decimals, followed by a space and the configured
        // currency, and shown entirely in bold.
        StringBuilder builder = new StringBuilder().append(Utility.formatRounded(this.grossAmount, 2, Utility.twoDecimalFormat)).append(" ");
        String amountWithCurrency = ExceptionLogger.appendValue(SettingKey.CURRENCY, builder);
        SpannableString ss = new SpannableString(amountWithCurrency);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
        amountSumText.setText(ss);

        // Before any tip is chosen, the amount to pay equals the gross amount.
        showAmountToPay(this.grossAmount);

        // Both labels are set as HTML with links, each wired to its own TipButtonListener.
        UIUtility.setHtmlTextWithLinks(flexBtn, getString(R.string.lbl_enterFlexTip), new TipButtonListener(this, 1));
        UIUtility.setHtmlTextWithLinks(noTipBtn, getString(R.string.lbl_noThanks), new TipButtonListener(this, 2));
    }
}
