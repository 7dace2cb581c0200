package com.brideto.cashbox.view.basicsettings;

import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.notification.ThemedActivity;

import app.files2.Message2;

import app.settings3.SettingKey;
import app.settings3.BrandConfig;
import app.settings3.LicenseManager;

import app.settings4.CreditsButtonListener;

public class CreditsActivity extends ThemedActivity {
  public static final int defaultFlag = 0;
  public static final int dialogState = 0;
  public static final int DEACTIVATE_PROGRESS_AND_SHOW_MESSAGE = 0;
  public static final int defaultCode;

  static {
    defaultCode = 0;
  }

  /**
   * A static bridge that lets code outside the class reach the private onCloseBtnClick.
   */
  public static void onCloseClick(final CreditsActivity creditsActivity, final View view) {
    creditsActivity.onCloseBtnClick(view);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    useLocalTheme = true;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_credits);

    ImageView appIconImageView = (ImageView) findViewById(R.id.appIconImageView);
    TextView appTitleTextView = (TextView) findViewById(R.id.appTitleTextView);
    TextView appVersionTextView = (TextView) findViewById(R.id.appVersionTextView);
    TextView appCopyrightTextView = (TextView) findViewById(R.id.appCopyrightTextView);
    TextView creditsTextView = (TextView) findViewById(R.id.creditsTextView);
    TextView technicalInfoTextView = (TextView) findViewById(R.id.technicalInfoTextView);
    ButtonWithScaledImage runRemoteSupportBtn =
        (ButtonWithScaledImage) findViewById(R.id.runRemoteSupportBtn);
    ButtonWithScaledImage logcatBtn = (ButtonWithScaledImage) findViewById(R.id.logcatBtn);
    ButtonWithScaledImage documentCleanupBtn = (ButtonWithScaledImage) findViewById(R.id.documentCleanupBtn);
    ButtonWithScaledImage closeBtn = (ButtonWithScaledImage) findViewById(R.id.closeBtn);

    // Action codes per button: 0 for runRemoteSupportBtn, 1 for logcatBtn, 2 for
    // documentCleanupBtn, and 3 for closeBtn.
    runRemoteSupportBtn.setOnClickListener(new CreditsButtonListener(this, 0));

    logcatBtn.setOnClickListener(new CreditsButtonListener(this, 1));

    documentCleanupBtn.setOnClickListener(new CreditsButtonListener(this, 2));

    closeBtn.setOnClickListener(new CreditsButtonListener(this, 3));

    appIconImageView.setImageResource(BrandConfig.APP_ICON_LARGE);
    if (BrandConfig.COPYRIGHT_RES != 0) {
      appCopyrightTextView.setVisibility(View.VISIBLE);
      appCopyrightTextView.setText(BrandConfig.COPYRIGHT_RES);
    } else {
      appCopyrightTextView.setVisibility(View.GONE);
    }
    appTitleTextView.setText(LicenseManager.getEditionName());
    // The installed version is a fixed literal, while the licensed version is read from the
    // license.
    appVersionTextView.setText(
        getString(R.string.lbl_versionInstalled)
            + ": 4.4.20\n"
            + getString(R.string.lbl_versionLicensed)
            + ": " + LicenseManager.getLicenseVersion().getVersionName());

    // The mask is set before setText so that URLs in the text converted from the HTML resource
    // become links.
    creditsTextView.setAutoLinkMask(Linkify.WEB_URLS);
    creditsTextView.setText(
        Html.fromHtml(
            getString(R.string.txt_devCredits),
            Html.FROM_HTML_MODE_LEGACY));

    // Builds one value per line: device id, serial, cashbox id, app UUID, a fixed package-style
    // string, number range min and max, and license key.
    technicalInfoTextView.setText(
        getString(R.string.lbl_deviceID) + ": " + LicenseManager.getDeviceId() + "\n"
            + getString(R.string.lbl_deviceSerialNr) + ": " + LicenseManager.getDeviceSerial() + "\n"
            + getString(R.string.lbl_cashboxID) + ": " + SettingKey.CASHBOX_ID.getIntValue() + "\n"
            + getString(R.string.lbl_id) + ": " + SettingKey.APP_UUID.getStringValue()
            + "\ncom.example.cashbox.demo\n"
            + getString(R.string.lbl_numberRange) + " min: " + SettingKey.NUMBER_RANGE_MIN_ID.getIntValue() + "\n"
            + getString(R.string.lbl_numberRange) + " max: " + SettingKey.NUMBER_RANGE_MAX_ID.getIntValue() + "\n"
            + getString(R.string.lbl_licenseKey) + ": " + LicenseManager.getLicenseKey()
    );
  }

  /**
   * Gives the same result as buildRemoteSupportMessage.
   */
  public static String buildInfoText(final CreditsActivity creditsActivity, final Message2 lastSupportOpenMessage) {
    return buildRemoteSupportMessage(creditsActivity, lastSupportOpenMessage);
  }

  /**
   * Fills the template's $1 to $4 with the cashbox name, device id, first four UUID characters,
   * and the last message text (or "" when null); replace swaps every occurrence. Example: "$1/$3"
   * with name "Bar" and UUID "abcd1234" gives "Bar/abcd".
   */
  public static String buildRemoteSupportMessage(final CreditsActivity creditsActivity, final Message2 lastSupportOpenMessage) {
    String result = creditsActivity.getString(R.string.txt_remoteSupportRunning);
    result = result.replace("$1", SettingKey.CASHBOX_NAME.getStringValue());
    result = result.replace("$2", LicenseManager.getDeviceId());
    // substring(0, 4) requires a UUID of at least four characters, or it throws
    // StringIndexOutOfBoundsException.
    result = result.replace("$3", SettingKey.APP_UUID.getStringValue().substring(0, 4));
    result = result.replace("$4", lastSupportOpenMessage != null ? lastSupportOpenMessage.text : "");

    return (result);
  }

  private void onCloseBtnClick(View view) {
    finish();
  }
}
