/*
 * Shows a forgotten-password form. The title is joined from two strings, and the account name is
 * filled in from the stored SERVICE_ACCOUNT_NAME setting. The send and close buttons share
 * ForgottenPasswordClickListener, with codes 0 and 1, and closeButtonClicked offers a static way
 * to finish the activity.
 */
package com.brideto.cashbox.view.services;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.notification.ThemedActivity;
import app.services.account.ForgottenPasswordClickListener;
import app.settings3.SettingKey;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.pepperm.cashbox.demo.R;

public class ServiceAccountForgottenActivity extends ThemedActivity {


    public EditTextWithLabel accountNameEditText;
    public EditTextWithLabel accountPasswordEditText;
    public EditTextWithLabel accountPasswordRepeatEditText;

    public EditTextWithLabel messageEditText;


    /**
     * Static entry point that forwards to the private handler, which finishes the activity.
     */
    public static void closeButtonClicked(ServiceAccountForgottenActivity instance, View view) {
        instance.onCloseBtnClick(view);
    }

    private void onCloseBtnClick(View view) {
        finish();
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {

        useLocalTheme = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_services_account_forgotten);

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        accountNameEditText = (EditTextWithLabel) findViewById(R.id.accountNameEditText);
        accountPasswordEditText = (EditTextWithLabel) findViewById(R.id.accountPasswordEditText);
        accountPasswordRepeatEditText = (EditTextWithLabel) findViewById(R.id.accountPasswordRepeatEditText);
        // The field is bound to the view with id messageTextView.
        messageEditText = (EditTextWithLabel) findViewById(R.id.messageTextView);
        View sendBtn = (ButtonWithScaledImage) findViewById(R.id.sendBtn);
        View closeBtn = (ButtonWithScaledImage) findViewById(R.id.closeBtn);

        titleTextView.setText(
                        getString(R.string.lbl_password) + " " + getString(R.string.lbl_passwordForgotten));

        // Pre-fills the account name from the stored setting, so the user usually only completes
        // the rest.
        accountNameEditText.setText(SettingKey.SERVICE_ACCOUNT_NAME.getStringValue());

        sendBtn.setOnClickListener(new ForgottenPasswordClickListener(this, 0));
        closeBtn.setOnClickListener(new ForgottenPasswordClickListener(this, 1));

    }


}
