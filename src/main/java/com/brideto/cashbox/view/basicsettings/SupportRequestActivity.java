/*
 * A support-request form with sender email and message fields; the send and cancel buttons use
 * SupportRequestClickListener codes 0 and 1. The typed text is saved under two bundle keys in
 * onSaveInstanceState and restored in onCreate after recreation. Each onResume rebuilds the vendor
 * contact block from license data and shows it only when a vendor address exists.
 */
package com.brideto.cashbox.view.basicsettings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.notification.ThemedActivity;

import app.settings3.BrandConfig;
import app.settings3.LicenseManager;

import app.ui.helpers.AppUtils;

import app.settings4.SupportRequestClickListener;

public class SupportRequestActivity extends ThemedActivity {
  public static final int defaultCode;
  public EditText emailEditText;
  public EditText messageEditText;
  public TextView contactTitleView;
  public TextView contactAddressView;
  public ButtonWithScaledImage sendButton;
  public ButtonWithScaledImage cancelButton;

  static {
    defaultCode = 0;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    useLocalTheme = true;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_support_request);

    emailEditText = findViewById(R.id.emailAddressEditText);
    messageEditText = findViewById(R.id.supportMessageEditText);
    contactAddressView = findViewById(R.id.supportContactAddress);
    contactTitleView = findViewById(R.id.supportContactTitle);
    sendButton = (ButtonWithScaledImage) findViewById(R.id.sendBtn);
    cancelButton = (ButtonWithScaledImage) findViewById(R.id.cancelBtn);

    sendButton.setOnClickListener(new SupportRequestClickListener(this, 0));

    cancelButton.setOnClickListener(new SupportRequestClickListener(this, 1));

    // The bundle is null on first launch; after recreation the fields are refilled, defaulting to
    // "" when a key is absent.
    if (savedInstanceState != null) {
      this.emailEditText.setText(savedInstanceState.getString("supportRequestSenderAddress", ""));
      this.messageEditText.setText(savedInstanceState.getString("supportRequestText", ""));
    }
  }

  @Override
  public final void onResume() {
    super.onResume();

    int resXLogo = BrandConfig.APP_ICON_LARGE;

    // Without license data, both the address and the email become "".
    String vendorAddress = LicenseManager.licenseData == null ? "" : AppUtils.getStringOrDefault(LicenseManager.licenseData, "vendorAddress", "");
    String vendorEmail = LicenseManager.licenseData == null ? "" : AppUtils.getStringOrDefault(LicenseManager.licenseData, "vendorEmail", "");
    // A null or empty email is replaced with the fallback, so from here on vendorEmail is
    // non-empty.
    if (vendorEmail == null || vendorEmail.length() <= 0) {
      vendorEmail = "support@vendor.example";
    }

    // Only a non-empty address shows the block; since the email is never empty here, the newline
    // plus email is always appended.
    if (vendorAddress.length() > 0) {
      contactAddressView.setText(aavax.xml.stream.a_2.n(vendorAddress).append(vendorEmail.length() > 0 ? "\n" + vendorEmail : "").toString());
      contactAddressView.setVisibility(View.VISIBLE);
      contactTitleView.setVisibility(View.VISIBLE);
    } else {
      contactAddressView.setVisibility(View.GONE);
      contactTitleView.setVisibility(View.GONE);
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // A null text is stored as "", under the same keys that onCreate reads back.
    CharSequence text = this.emailEditText.getText();
    if (text == null) {
      text = "";
    }

    outState.putString("supportRequestSenderAddress", text.toString());
    text = this.messageEditText.getText();
    if (text == null) {
      text = "";
    }

    outState.putString("supportRequestText", text.toString());
  }
}
