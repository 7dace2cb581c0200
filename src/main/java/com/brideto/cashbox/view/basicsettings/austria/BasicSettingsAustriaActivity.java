/*
 * Provides the Austria-specific settings screen for a cash box with a smartcard, holding the cash
 * box id, encryption key with checksum, smartcard driver and PIN, four tax rates and a
 * start-receipt button. onResume fills the widgets from SettingKey values through loadSettings,
 * and onPause and every button handler first write them back through saveSettings, so smartcard
 * actions always run against the values currently on screen. The smartcard handlers look up a
 * driver from the saved driver id and address, check SmartcardManager.lastStatus, and then read
 * the card's provider, id, X.509 certificate or a test signature. The static helpers
 * calculateChecksum and readCertificate hold no state and are shared by these handlers.
 */
package com.brideto.cashbox.view.basicsettings.austria;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.async.ReceiptStatus;
import app.austria.AustriaCertificateDismissListener;
import app.db.CommonUtils;
import app.files2.Message2;
import app.files2.Utility;
import app.group.User;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.AlertDialog;
import app.notification.ThemedActivity;
import app.receipt.Receipt;
import app.receipt.position.ReceiptPositionProcedures;
import app.database.DBManager;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.model.devices.printer.PrintManager2;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.smartcards.SmartCardAccess;
import com.brideto.devicedriverlib.smartcards.SmartcardDriverType;
import com.brideto.devicedriverlib.smartcards.SmartcardManager;
import com.pepperm.cashbox.demo.R;

import time.DateTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class BasicSettingsAustriaActivity extends ThemedActivity {
	/**
	 * Widget fields are assigned from the layout in onCreate and stay null until then, so
	 * loadSettings and saveSettings must only run after onCreate has completed.
	 */
	public TextView titleTextView;
	
    public TextView legalHintTextView;
    public EditTextWithLabel cashBoxIdInput;
    public EditTextWithLabel encryptionKeyInput;
    public EditTextWithLabel encryptionKeyChecksumInput;
    public EditTextWithLabel cardSerialNumberInput;
    public EditTextWithLabel smartcardCertificateProviderInput;
    public EditTextWithLabel certificateSerialNumberInput;
    public EditTextWithLabel taxPercentage1Input;
    public EditTextWithLabel taxPercentage2Input;
    public EditTextWithLabel taxPercentage3Input;
    public EditTextWithLabel taxPercentage4Input;
    public DeviceDriverSelection deviceDriverSelection;
    public TextView smartcardStatusTextView;    
    public EditTextWithLabel smartcardPinInput;
    public TextView certificateValidityInfoText;
    
    public ButtonWithScaledImage receiptButton;
    /**
     * Flag value passed to AppUtils.showMessageToast by all smartcard error paths in this class.
     */
    public static final int NO_FLAGS = 0;
    
    /**
     * Returns a short checksum of the text: the SHA-256 digest of its bytes in the platform
     * default charset is cut to its first three bytes, converted to text with
     * Utility.decompressString, and stripped of every '=' character. Empty input returns ""
     * without hashing, any exception is logged and yields "?", and the argument must not be null.
     */
    public static String calculateChecksum(String stringToChecksum) {
        if (stringToChecksum.length() == 0) {
            return "";
        }
        else {
            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                byte[] check = sha256.digest(stringToChecksum.getBytes());
                byte[] hashSmall = new byte[3];
                System.arraycopy(check, 0, hashSmall, 0, hashSmall.length);
                String base64Checksum = Utility.decompressString(hashSmall, false);
                base64Checksum = base64Checksum.replace("=", "");
                return base64Checksum;
            } catch (Exception e) {
                AppLogger.wtfTagged("Speedy", "Exception during calculateAESChecksum. " + e.getMessage());
                return "?";
            }
      }

    }


    /**
     * Reads the card's certificate file and parses it as X.509. Returns null when the read yields
     * null or zero bytes or when the driver reports an error status after the read. Parse failures
     * are logged and also return null, so callers need only a null check; exceptions other than
     * CertificateException are not caught here.
     */
    public static X509Certificate readCertificate(SmartCardAccess smartCardAccess) {
        ByteArrayOutputStream certData;
        try {
            certData = smartCardAccess.readFile();
            if (certData != null && certData.size() != 0 && !smartCardAccess.getDeviceStatus().isError()) {
                ByteArrayInputStream certificateStream = new ByteArrayInputStream(certData.toByteArray());
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(certificateStream);
                return cert;
            }
            else {
                return null;
            }
        } catch (CertificateException e) {
            AppLogger.wtfTagged("Speedy", "Error reading smartcard certificate. " + e.getMessage());
            return null;
        }
    }
    
    public BasicSettingsAustriaActivity() {
    	Message2.newInfo();
    }

    /**
     * Writes the editable widget values back to settings and clears DB caches so later reads see
     * them; loadSettings performs the reverse mapping.
     */
    public final void saveSettings() {
        // cash box id is read only
        
        // save driver setting
        if (deviceDriverSelection.hasDriverSelected()) {
            // Driver id and address are stored only when a driver is selected, so an empty
            // selection keeps the previously saved driver.
            SettingKey.SMARTCARD_DRIVER.setValue(deviceDriverSelection.getSelectedDriver(true).getDriverId(), true);
            SettingKey.SMARTCARD_ADDRESS.setValue(deviceDriverSelection.getSelectedAddress(true), true);
        }

        // save PIN
        if (smartcardPinInput.pendingUserEdit) {
            // The PIN is rewritten only when the user has edited the field, which leaves the
            // stored PIN untouched on ordinary saves.
            CommonUtils.saveLabelText(smartcardPinInput, true, SettingKey.SMARTCARD_PIN, true);
        }
        
        // save tax percentages
        String taxPercentages = taxPercentage1Input.getTextSilently(true) + ";"
                + taxPercentage2Input.getTextSilently(true) + ";"
                + taxPercentage3Input.getTextSilently(true) + ";"
                + taxPercentage4Input.getTextSilently(true);
        // Stored as one ";"-joined string in field order 1 to 4, the same order loadSettings
        // splits it back into.
        SettingKey.TAX_PERCENTAGES.setValue(taxPercentages, true);
        
        // clear all caches: reload settings
        DBManager.cleanupCaches();
    }
    
    /**
     * Fills every widget from settings; it is called from onResume and again after a start receipt
     * is created so the button state follows the stored signature.
     */
    public final void loadSettings() {
        titleTextView.setText(getString(R.string.lbl_countrySpecificSettings) + " " + getString(R.string.lbl_country_austria));
        
        // The cash box id is shown read-only, and saveSettings never writes it back.
        cashBoxIdInput.setTextKeepSelection(Long.toString(SettingKey.CASHBOX_ID.getLongValue()), true);
        cashBoxIdInput.setIsReadonly(true);
        
        encryptionKeyInput.setTextKeepSelection(SettingKey.SECRET_AES_KEY_BASE64.getValue(), true);
        // The checksum is computed from the stored key, not from the input field, so it describes
        // the saved value.
        String chksum = calculateChecksum(SettingKey.SECRET_AES_KEY_BASE64.getValue());
        encryptionKeyChecksumInput.setText(chksum);
        
        deviceDriverSelection.setSelectedDriver(SettingKey.SMARTCARD_DRIVER.getValue());
        deviceDriverSelection.setSelectedAddress(SettingKey.SMARTCARD_ADDRESS.getValue());
        smartcardPinInput.setTextKeepSelection(SettingKey.SMARTCARD_PIN.getValue(), true);
        
        // String.split drops trailing empty entries, so each field falls back to its default when
        // its entry is missing or empty; for example "20;10;;" gives two entries, fields 1 and 2
        // show 20 and 10, and fields 3 and 4 show 13 and 19.
        String taxPercentages[] = SettingKey.TAX_PERCENTAGES.getValue().split(";");
        taxPercentage1Input.setTextKeepSelection(taxPercentages.length > 0 && taxPercentages[0].length() > 0 ? taxPercentages[0] : "20", true);
        taxPercentage2Input.setTextKeepSelection(taxPercentages.length > 1 && taxPercentages[1].length() > 0 ? taxPercentages[1] : "10", true);
        taxPercentage3Input.setTextKeepSelection(taxPercentages.length > 2 && taxPercentages[2].length() > 0 ? taxPercentages[2] : "13", true);
        taxPercentage4Input.setTextKeepSelection(taxPercentages.length > 3 && taxPercentages[3].length() > 0 ? taxPercentages[3] : "19", true);
        
        // disable the start receipt button once a receipt signature exists
        if (SettingKey.RECEIPT_LAST_SIGNATURE.getValue().length() > 0) {
            // A non-empty last signature means a start receipt already exists, so the button is
            // disabled and shows the success icon and text.
            receiptButton.setEnabled(false);
            receiptButton.setDrawableByPriority(getResources().getDrawable(R.drawable.success), null, null, null);                    
            receiptButton.setText(R.string.txt_startReceiptSuccess);                    
        }
        else {
            receiptButton.setEnabled(true);
            receiptButton.setDrawableByPriority(null, null, null, null);
            receiptButton.setText(R.string.lbl_startReceiptCreate);
        }
    }
    
    /**
     * The activity closes only when confirmClose(true) returns false.
     */
    public void onCloseBtnClick(View v) {
        if (!confirmClose(true)) {
            finish();    
        }
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
    	// Assigned before super.onCreate so the flag already holds while the base class's onCreate
    	// runs.
    	useLocalTheme = true;
        super.onCreate(savedInstanceState);
        
        // only available for Austria
        if (app.settings3.Country.getCurrent().ordinal() != 2) {
            // Finishing here returns before the layout is inflated and the widget fields are
            // bound; an activity finished inside onCreate goes straight to onDestroy, so onResume
            // never reaches loadSettings with null fields.
            finish();
            return;
        }
        
        setContentView(R.layout.activity_basicsettings_austria_popup);
        
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        
        legalHintTextView = (TextView) findViewById(R.id.legalHint);
        cashBoxIdInput = (EditTextWithLabel) findViewById(R.id.cashBoxIDInput);
        encryptionKeyInput = (EditTextWithLabel) findViewById(R.id.encryptionKeyTextView);
        encryptionKeyChecksumInput = (EditTextWithLabel) findViewById(R.id.encryptionKeyChecksumTextView);
        cardSerialNumberInput = (EditTextWithLabel) findViewById(R.id.cardSerialNumberTextView);
        smartcardCertificateProviderInput = (EditTextWithLabel) findViewById(R.id.smartcardCertificateProvider);
        certificateSerialNumberInput = (EditTextWithLabel) findViewById(R.id.certificateSerialNumberTextView);
        certificateValidityInfoText = (TextView) findViewById(R.id.certificateValidityInfoText);
        taxPercentage1Input = (EditTextWithLabel) findViewById(R.id.taxPercentage1Input);
        taxPercentage2Input = (EditTextWithLabel) findViewById(R.id.taxPercentage2Input);
        taxPercentage3Input = (EditTextWithLabel) findViewById(R.id.taxPercentage3Input);
        taxPercentage4Input = (EditTextWithLabel) findViewById(R.id.taxPercentage4Input);
        deviceDriverSelection = (DeviceDriverSelection) findViewById(R.id.deviceDriverSelection);
        smartcardPinInput = (EditTextWithLabel) findViewById(R.id.smartcardPINInput);
        smartcardStatusTextView = (TextView) findViewById(R.id.smartcardStatusTextView);
        receiptButton = (ButtonWithScaledImage) findViewById(R.id.createStartReceiptBtn);
        
        // The driver selector offers every SmartcardDriverType value; the chosen driver id and
        // address later feed SmartcardManager.getSmartcardDriver.
        deviceDriverSelection.setDriverList(SmartcardDriverType.values());
        // Makes links inside the legal hint text clickable.
        legalHintTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void onCreateStartReceiptBtn(View v) {
        // Settings are saved first so the receipt is built with the tax rates and smartcard values
        // currently on screen.
        saveSettings();
        
        // create the start receipt
        Receipt receipt = Receipt.create(0, "req_ui");
        receipt.setCustomerId(-1);

        // add a position and set its text
        ReceiptPositionProcedures.setText(receipt.createPosition(this, User.currentUser(), 3, -1, 1.0, null, false),
                DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptStart), false);

        // set signature
        receipt.setSignature(1, -1, "");
        
        // Setting the final status returns a message; on error the receipt is cancelled and the
        // message text is toasted, otherwise the receipt is printed and a success toast names its
        // number.
        Message2 message = receipt.setStatus(ReceiptStatus.PAYED_READONLY);
        if (message.isError()) {
            receipt.cancel();
            AppUtils.showToastShort(this, message.text);
        }
        else {
            // print the receipt
            PrintManager2.startInvoicePrint(this, receipt, false, false);
                
            // show message
            String text1 = getString(R.string.txt_startReceiptSuccess);
            // The "$1" placeholder in the second text is replaced by the new receipt's number.
            String text2 = getString(R.string.txt_startReceiptSuccess2).replace("$1", receipt.getReceiptNumber());
            AppUtils.showToastShort(this, text1 + "\n\n" + text2);
        }
        
        // clear all caches: reload settings
        DBManager.cleanupCaches();
        // Reloading updates the receipt button from the last-signature setting, so it becomes
        // disabled once that setting is non-empty.
        loadSettings();
    }

    /**
     * Shows the card certificate's toString text in a dialog, or a general smartcard error toast
     * when no driver can be obtained or no certificate can be read.
     */
    public void onDisplayCertificateBtnClick(View v) {
        saveSettings();
        
        // determine driver and display details
        SmartCardAccess smartcardDriver = SmartcardManager.getSmartcardDriver(SettingKey.SMARTCARD_DRIVER.getValue(), SettingKey.SMARTCARD_ADDRESS.getValue());
        // The driver lookup reports failure through the static SmartcardManager.lastStatus rather
        // than a return value, so that status is checked before the driver is used.
        if (SmartcardManager.lastStatus.isError()) {
            AppUtils.showMessageToast(this, SmartcardManager.lastStatus, NO_FLAGS);
        }
        else {
            X509Certificate cert = readCertificate(smartcardDriver);
            String certificateText = (cert != null) ? cert.toString() : "";
            
            if (cert == null || certificateText.length() == 0) {
                AppUtils.showToastShort(this, R.string.txt_smartcardErrorGeneral);
            }
            else {
                AlertDialog dialog = new AlertDialog(this);
                dialog.setTitleIcon(R.drawable.protocol);
                dialog.setTitle(R.string.lbl_smartcardCertificate);
                dialog.setMessage(certificateText);
                dialog.setCloseButtonVisible(true);
                dialog.show();
            }
        }
    }

    /**
     * Reads the card certificate and opens a dialog asking for an email address; the certificate
     * and driver are passed to AustriaCertificateDismissListener, which acts when the dialog is
     * dismissed.
     */
    public void onEmailBtnClick(View v) {
        saveSettings();
        
        SmartCardAccess smartcardDriver = SmartcardManager.getSmartcardDriver(SettingKey.SMARTCARD_DRIVER.getValue(), SettingKey.SMARTCARD_ADDRESS.getValue());
        // Unlike the other handlers, this path also treats a null driver as an error and shows
        // lastStatus for it.
        if (SmartcardManager.lastStatus.isError() || smartcardDriver == null) {
            AppUtils.showMessageToast(this, SmartcardManager.lastStatus, NO_FLAGS);
        }
        else {
        	X509Certificate certificate = readCertificate(smartcardDriver);
            
            if (certificate == null) {
                // When the certificate read fails, the driver's own status text is shown rather
                // than lastStatus.
                AppUtils.showToastShort(this, smartcardDriver.getDeviceStatus().text);
            }
            else {
                AlertDialog dialog = new AlertDialog(this);
                dialog.setTitle(R.string.lbl_emailData);
                dialog.showInput();
                dialog.setInputLabel(R.string.lbl_emailAddress);
                dialog.setPositiveButtonResource(R.string.lbl_send);
                dialog.setNegativeButtonResource(R.string.lbl_cancel);
                dialog.setOnDismissListener(new AustriaCertificateDismissListener(this, dialog, smartcardDriver, certificate));
                dialog.show();
            }
        }
    }
    
    /**
     * Runs the card checks in a fixed order: provider name, card id, certificate, then a test
     * signature. Each step runs only while allValuesOK is true, so the first failing step clears
     * its own fields, shows the driver status and skips the rest; for example a null card id
     * clears the card serial field while the certificate fields keep their earlier contents.
     */
    public void onFunctionCheckBtn(View v) {
        saveSettings();
        boolean allValuesOK = true;
        
        SmartCardAccess smartcardDriver = SmartcardManager.getSmartcardDriver(SettingKey.SMARTCARD_DRIVER.getValue(), SettingKey.SMARTCARD_ADDRESS.getValue());
        if (SmartcardManager.lastStatus.isError()) {
            AppUtils.showMessageToast(this, SmartcardManager.lastStatus, NO_FLAGS);
        }
        else {
            String company = smartcardDriver.getProviderName();
            if (company == null || smartcardDriver.getDeviceStatus().isError()) {
                smartcardCertificateProviderInput.setText("");
                AppUtils.showMessageToast(this, smartcardDriver.getDeviceStatus(), NO_FLAGS);
                allValuesOK = false;
            }
            else {
                smartcardCertificateProviderInput.setText(company);
            }
            
            if (allValuesOK) {
                String cardId = smartcardDriver.readCardId();
                if (cardId == null || smartcardDriver.getDeviceStatus().isError()) {
                    cardSerialNumberInput.setText("");
                    AppUtils.showMessageToast(this, smartcardDriver.getDeviceStatus(), NO_FLAGS);
                    allValuesOK = false;
                }
                else {
                    cardSerialNumberInput.setText(cardId);
                }
            }
            
            if (allValuesOK) {
                X509Certificate cert = readCertificate(smartcardDriver);
                if (cert == null || smartcardDriver.getDeviceStatus().isError()) {
                    certificateSerialNumberInput.setText("");
                    certificateValidityInfoText.setText("");
                    AppUtils.showMessageToast(this, smartcardDriver.getDeviceStatus(), NO_FLAGS);
                    allValuesOK = false;
                }
                else {
                    // Shows the certificate serial number in decimal and a validity range built
                    // from notBefore and notAfter in the Utility.dotDate format.
                    certificateSerialNumberInput.setText(cert.getSerialNumber().toString());
                    String certificateValidityInfo = getString(R.string.lbl_valid)
                            + ": " + new DateTime(cert.getNotBefore()).format(Utility.dotDate) 
                            + " - " + new DateTime(cert.getNotAfter()).format(Utility.dotDate);
                    certificateValidityInfoText.setText(certificateValidityInfo);
                    
                    // A fixed text of 32 'a' characters is signed with the stored PIN, which
                    // saveSettings wrote just before; a null or empty result counts as a failed
                    // check.
                    ByteArrayOutputStream signature = smartcardDriver.createSignature("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", SettingKey.SMARTCARD_PIN.getValue());
                    if (signature == null || signature.size() == 0) {
                        AppUtils.showToastShort(this,smartcardDriver.getDeviceStatus().text);
                        allValuesOK = false;
                    }
                    else {
                        // After a successful signature, the status view shows any status text the
                        // driver reports and is cleared otherwise.
                        if (smartcardDriver.getDeviceStatus().text.length() > 0) {
                        smartcardStatusTextView.setText(smartcardDriver.getDeviceStatus().text);
                        }
                        else {
                        	smartcardStatusTextView.setText("");
                        }
                    }
                }
            }
            
            if (allValuesOK) {
            	// The success toast appears only when all four steps have passed.
            	AppUtils.showToastShort(this, R.string.txt_smartcardFunctionCheckOK);
            }
        }
    }
    
    @Override
    public final void onPause() {
        super.onPause();
        // Leaving the screen persists the current widget values; cleanupCaches runs again here
        // even though saveSettings already calls it.
        saveSettings();
        DBManager.cleanupCaches();
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        loadSettings();
        // Focus is moved to the details table after the widgets are refilled.
        findViewById(R.id.detailsTable).requestFocus();
    }
    
}
