/*
 * Shows one form in one of two modes, read from the intent extra "mode". The value 1 (also the
 * default) sets up account creation with a repeated password field. Any other value sets up login,
 * which hides that field and shows a forgotten-password button. The buttons share one
 * ServiceAccountActionListener class and are told apart by codes: 0 for forgotten, 1 for go-ahead
 * and 2 for close.
 */
package com.brideto.cashbox.view.services;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.model.tse.AlertDialog;
import app.notification.ThemedActivity;
import app.services.account.ServiceAccountActionListener;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.pepperm.cashbox.demo.R;

public class ServiceAccountCreateOrLoginActivity extends ThemedActivity {


    public static final int DEFAULT_FLAG = 0;
    public EditTextWithLabel accountNameEditText;
    public EditTextWithLabel accountPasswordEditText;
    public EditTextWithLabel accountPasswordRepeatEditText;
    public AlertDialog loginService;


    /**
     * Starts at 1 and is overwritten in onCreate from the intent, with the same default.
     */
    public int mode = 1;


    /**
     * Static entry point that forwards to the private close handler, which only finishes the
     * activity.
     */
    public static void closeButtonClicked(ServiceAccountCreateOrLoginActivity instance, View view) {
        instance.onCloseBtnClick(view);
    }

    private void onCloseBtnClick(View view) {
        finish();
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {

        useLocalTheme = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_services_account_create);

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        TextView descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
        accountNameEditText = (EditTextWithLabel) findViewById(R.id.accountNameEditText);
        accountPasswordEditText = (EditTextWithLabel) findViewById(R.id.accountPasswordEditText);
        accountPasswordRepeatEditText = (EditTextWithLabel) findViewById(R.id.accountPasswordRepeatEditText);
        ButtonWithScaledImage forgottenBtn = (ButtonWithScaledImage) findViewById(R.id.forgottenBtn);
        ButtonWithScaledImage goAheadBtn = (ButtonWithScaledImage) findViewById(R.id.goAheadBtn);
        View closeBtn = (ButtonWithScaledImage) findViewById(R.id.closeBtn);

        mode = getIntent().getIntExtra("mode", 1);

        // Any mode other than 1, not just a specific login value, selects the login layout.
        if (mode != 1) {
            titleTextView.setText(R.string.lbl_login);
            descriptionTextView.setText(R.string.txt_servicesAccountLoginDesc);
            accountPasswordRepeatEditText.setVisibility(View.GONE);
            // The label joins the two strings with a space and ends with "?".
            forgottenBtn.setText(
                            getString(R.string.lbl_password) + " " + getString(R.string.lbl_passwordForgotten) + "?");
            forgottenBtn.setOnClickListener(new ServiceAccountActionListener(this, 0));
            forgottenBtn.setVisibility(View.VISIBLE);
            goAheadBtn.setText(R.string.lbl_login);
        } else {
            titleTextView.setText(R.string.lbl_servicesAccountCreate);
            descriptionTextView.setText(R.string.txt_servicesAccountCreateDesc);
            accountPasswordRepeatEditText.setVisibility(View.VISIBLE);
            forgottenBtn.setVisibility(View.GONE);
            goAheadBtn.setText(R.string.lbl_servicesAccountCreate);
        }
        // These listeners are attached in both modes. Code 1 stands for both create and login, so
        // the listener must tell the two apart on its own.
        goAheadBtn.setOnClickListener(new ServiceAccountActionListener(this, 1));
        closeBtn.setOnClickListener(new ServiceAccountActionListener(this, 2));

    }


}
