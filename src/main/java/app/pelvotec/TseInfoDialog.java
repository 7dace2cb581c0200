/*
 * Full-screen dialog showing details of the configured TSE, with PIN, PUK, purge, firmware-update,
 * TAR-export and close buttons. The constructor resolves the driver once from the driver and
 * address settings. onCreate binds the layout, wires each button to a TseButtonClickListener with
 * its action code, and starts loading the info on a background thread. Button clicks call back
 * into showChangeDialog, loadInfo and the shared driver field, so one instance serves as both
 * display and command target.
 */
package app.pelvotec;

import app.pelsavio.DisplayTask;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.tse.TSEDriver_Dummy;
import com.pepperm.cashbox.demo.R;

import app.model.tse.FullscreenDialog;
import app.model.tse2.TseDriverApi;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.settings4.DialogDismissListener2;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.model.devices.tse.TSEDriverRegistry;
import com.brideto.cashbox.model.devices.tse.TseDriverType;

import java.util.Objects;

public final class TseInfoDialog extends FullscreenDialog {
    /**
     * True when the configured driver type's minVersion is 3; enables the change-PIN button.
     */
    public final boolean canChangePin;
    /**
     * True when maxVersion is 3, checked separately from canChangePin; enables the change-PUK
     * button.
     */
    public final boolean canChangePuk;
    /**
     * May be null, so the button listener checks it before purge, firmware update and export.
     */
    public final TseDriverApi driver;

/**
 * Kept as a field, unlike the other buttons, which exist only as locals in onCreate.
 */
public ButtonWithScaledImage firmwareUpdateButton;
    public EditTextWithLabel manufacturerField;
    public EditTextWithLabel descriptionField;
    public EditTextWithLabel serialNumberField;
    public EditTextWithLabel hardwareVersionField;
    public EditTextWithLabel softwareVersionField;
    public EditTextWithLabel initializedDateField;
    public EditTextWithLabel certExpirationField;
    public EditTextWithLabel capacityField;
    public EditTextWithLabel registeredClientsField;
    public EditTextWithLabel startedTransactionsField;
    public EditTextWithLabel directoryPathField;
    public ProgressBar loadingSpinner;
    public ScrollView contentView;

    public TseInfoDialog(Context context) {
        super(context);

        final TseDriverType tseType = TseDriverType.fromCode(SettingKey.SMARTCARD_DRIVER.getValue());
        this.canChangePin = tseType.minVersion == 3;
        this.canChangePuk = tseType.maxVersion == 3;

        // Resolved once per dialog; showChangeDialog looks up its own driver again instead of
        // using this one.
        this.driver = TSEDriverRegistry.getDriver(SettingKey.SMARTCARD_DRIVER.getValue(), SettingKey.SMARTCARD_ADDRESS.getValue());
    }

/**
 * Builds the change dialog by hand: defaults first, then layout and view binding. The binding must
 * come before show() because TseChangePinDialog.show uses the views. Mode starts at 1 and is
 * replaced by the argument before showing.
 */
public final void showChangeDialog(final int mode, final SettingKey setting) {
        final TseChangePinDialog dialog = new TseChangePinDialog(this.getContext());
        dialog.pin = "";
        dialog.puk = "";
        dialog.mode = 1;
        dialog.result = 0;
        dialog.driver = null;

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_tse_changepin);

        dialog.titleView =
                dialog.findViewById(R.id.titleTextView);
        dialog.oldPinField =
                dialog.findViewById(R.id.oldPIN);
        dialog.newPinField =
                dialog.findViewById(R.id.newPIN);
        dialog.repeatPinField =
                dialog.findViewById(R.id.newPIN2);
        final ButtonWithScaledImage cancelButton =
                dialog.findViewById(R.id.cancelButton);
        final ButtonWithScaledImage saveButton =
                dialog.findViewById(R.id.saveButton);

        // Cancel gets code 0 and save gets code 1 on the PinChangeClickListener.
        cancelButton.setOnClickListener(new PinChangeClickListener(dialog, 0));

        saveButton.setOnClickListener(new PinChangeClickListener(dialog, 1));

        TseDriverApi tseDriver = TSEDriverRegistry.getDriver(SettingKey.SMARTCARD_DRIVER.getValue(), SettingKey.SMARTCARD_ADDRESS.getValue());
        dialog.driver = tseDriver;
        // A missing driver and the dummy driver both count as a connection error, with result
        // reset to 0.
        if (tseDriver == null) {
            AppUtils.showToast(dialog.getContext(), R.string.lbl_connection_error);
            dialog.result = 0;
            dialog.dismiss();
        } else if (tseDriver instanceof TSEDriver_Dummy) {
            AppUtils.showToast(dialog.getContext(), R.string.lbl_connection_error);
            dialog.result = 0;
            dialog.dismiss();
        }

        dialog.mode = mode;
        final String pin = SettingKey.SMARTCARD_PIN.getValue();
        final String puk = SettingKey.SMARTCARD_PUK.getValue();
        dialog.pin = pin;
        dialog.puk = puk;
        dialog.show();
        // Registered after show(); receives the dialog, the setting key and code 6.
        dialog.setOnDismissListener(new DialogDismissListener2(dialog, setting, 6));
    }
    /**
     * Each call starts a new thread that runs DisplayTask with code 14, passing it a Handler on
     * the main looper, the usual way for a background thread to post UI work. Called from onCreate
     * and again after a purge.
     */
    public final void loadInfo(){
        Handler mainloop = new Handler(Looper.getMainLooper());

        new Thread(new DisplayTask(this, mainloop, 14)).start();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.fragment_tse_info_dialog);

        // requireNonNull makes a layout missing one of these ids fail here with a
        // NullPointerException, instead of later on first use.
        manufacturerField = Objects.requireNonNull(findViewById(R.id.tseManufacturerText));
        descriptionField = Objects.requireNonNull(findViewById(R.id.tseDescriptionText));
        serialNumberField = Objects.requireNonNull(findViewById(R.id.serialNumberText));
        hardwareVersionField = Objects.requireNonNull(findViewById(R.id.hardwareVersionText));
        softwareVersionField = Objects.requireNonNull(findViewById(R.id.softwareVersionText));
        initializedDateField = Objects.requireNonNull(findViewById(R.id.tseInitializedDateTimeText));
        certExpirationField = Objects.requireNonNull(findViewById(R.id.certificateExpirationDateTimeText));
        capacityField = Objects.requireNonNull(findViewById(R.id.capacityText));
        registeredClientsField = Objects.requireNonNull(findViewById(R.id.registeredClientsText));
        startedTransactionsField = Objects.requireNonNull(findViewById(R.id.startedTransactionsText));
        directoryPathField = Objects.requireNonNull(findViewById(R.id.tseDirectoryPathText));

        final View tseChangePinBtn = Objects.requireNonNull((ButtonWithScaledImage) findViewById(R.id.changePinBtn));
        final View tseChangePukBtn = Objects.requireNonNull((ButtonWithScaledImage) findViewById(R.id.changePukBtn));
        final View purgeBtn = Objects.requireNonNull((ButtonWithScaledImage) findViewById(R.id.purgeBtn));
        firmwareUpdateButton = Objects.requireNonNull((ButtonWithScaledImage) findViewById(R.id.firmwareUpdateBtn));
        final View exportTarButton = Objects.requireNonNull((ButtonWithScaledImage) findViewById(R.id.exportTarBtn));
        final View closeButton = Objects.requireNonNull((ButtonWithScaledImage) findViewById(R.id.closeButton));

        // Action codes 0 to 5 select the branches of TseButtonClickListener.onClick; code 5
        // reaches its default and dismisses.
        tseChangePinBtn.setOnClickListener(new TseButtonClickListener(this, 0));
        tseChangePukBtn.setOnClickListener(new TseButtonClickListener(this, 1));
        purgeBtn.setOnClickListener(new TseButtonClickListener(this, 2));
        firmwareUpdateButton.setOnClickListener(new TseButtonClickListener(this, 3));
        exportTarButton.setOnClickListener(new TseButtonClickListener(this, 4));
        closeButton.setOnClickListener(new TseButtonClickListener(this, 5));

        tseChangePinBtn.setEnabled(this.canChangePin);
        tseChangePukBtn.setEnabled(this.canChangePuk);

        // Unless the licensed count is exactly 2, the PIN, PUK, purge and firmware buttons are
        // removed from the layout with GONE.
        if (LicenseManager.getLicensedCount() != 2) {
            tseChangePinBtn.setVisibility(ProgressBar.GONE);
            tseChangePukBtn.setVisibility(ProgressBar.GONE);
            purgeBtn.setVisibility(ProgressBar.GONE);
            firmwareUpdateButton.setVisibility(ProgressBar.GONE);
        }

        loadingSpinner = Objects.requireNonNull(findViewById(R.id.loadingSpinner));
        contentView = Objects.requireNonNull(findViewById(R.id.contentScrollView));

        // A null driver is not an instance of TSEDriver_Dummy, so it takes the loading branch;
        // only the dummy driver closes the dialog here.
        final TseDriverApi tseDriver = driver;
        if(tseDriver instanceof TSEDriver_Dummy){
            AppUtils.showToast(this.getContext(), R.string.lbl_connection_error);
            this.dismiss();
        }else{
            // Shows the spinner and hides the content before starting the background load.
            loadingSpinner.setVisibility(ProgressBar.VISIBLE);
            contentView.setVisibility(ProgressBar.GONE);
            loadInfo();
        }
        // Runs on both branches, so the export button is hidden in every case.
        exportTarButton.setVisibility(ProgressBar.GONE);
    }

}
