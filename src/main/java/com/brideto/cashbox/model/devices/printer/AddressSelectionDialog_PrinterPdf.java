/*
 * Shows a settings dialog for a PDF printer target and turns the choice into a JSON address
 * string. The state lives in driverConfig. setSelectedAddress parses an address into it and
 * refreshes the widgets. Each target toggle first copies the visible fields in with saveScreen,
 * then switches the type and redraws with updateScreen. getAddress saves once more and serialises
 * the config back to JSON. Four target types are handled (fixEmail, customerEmail, file and
 * share), each showing its own inputs, and convertToHumanReadable turns a stored address into a
 * short label.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.drivers.DeviceDriverBase;
import com.brideto.devicedriverlib.drivers.ResultCode;
import com.pepperm.cashbox.demo.R;

public class AddressSelectionDialog_PrinterPdf extends DeviceDriverBase {
    private final ToggleButtonWithScaledImage targetEmailTglBtn;
    private final ToggleButtonWithScaledImage targetCustomerTglBtn;
    private final ToggleButtonWithScaledImage targetSaveTglBtn;
    private final ToggleButtonWithScaledImage targetShareTglBtn;
    private final TextView targetTypeExplanantionTextView;
    private final DirectorySelectionView fileSystemDirectorySpinner;
    private final EditTextWithLabel filenameEditText;
    private final EditTextWithLabel emailAddressEditText;
    private final EditTextWithLabel emailSubjectEditText;
    private final EditTextWithLabel emailMessageEditText;

    /**
     * Working copy of the selection: replaced as a whole by setSelectedAddress, and the only
     * source for getAddress.
     */
    private PdfPrinterConfig driverConfig = new PdfPrinterConfig();

    public AddressSelectionDialog_PrinterPdf(Context context) {
        super(context);
        // The title bar is removed before setContentView, because Android requires window features
        // to be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_printer_pdf_config_dialog);

        targetEmailTglBtn = findViewById(R.id.targetEmailTglBtn);
        targetCustomerTglBtn = findViewById(R.id.targetCustomerTglBtn);
        targetSaveTglBtn = findViewById(R.id.targetSaveTglBtn);
        targetShareTglBtn = findViewById(R.id.targetShareTglBtn);

        targetTypeExplanantionTextView = findViewById(R.id.targetTypeExplanantionTextView);
        fileSystemDirectorySpinner = findViewById(R.id.fileSystemDirectorySpinner);
        filenameEditText = findViewById(R.id.filenameEditText);
        emailAddressEditText = findViewById(R.id.emailAddressEditText);
        emailSubjectEditText = findViewById(R.id.subjectEditText);
        emailMessageEditText = findViewById(R.id.messageEditText);

        final ButtonWithScaledImage closeButton = findViewById(R.id.closeButton);

        // Each of the four toggles and the close button gets an AddressSelectionClickListener tied
        // to this dialog and its own index.
        targetEmailTglBtn.setOnClickListener(new AddressSelectionClickListener(this, 0));
        targetCustomerTglBtn.setOnClickListener(new AddressSelectionClickListener(this, 1));
        targetSaveTglBtn.setOnClickListener(new AddressSelectionClickListener(this, 2));
        targetShareTglBtn.setOnClickListener(new AddressSelectionClickListener(this, 3));
        closeButton.setOnClickListener(new AddressSelectionClickListener(this, 4));
    }

    /**
     * Static forwarders that give the click listeners access to the private handlers.
     */
    public static void handleCustomerEmailClick(AddressSelectionDialog_PrinterPdf dialog, View view) {
        dialog.onTargetCustomerEmailClick(view);
    }

    public static void handleEmailClick(AddressSelectionDialog_PrinterPdf dialog, View view) {
        dialog.onTargetEmailClick(view);
    }

    public static void handleSaveClick(AddressSelectionDialog_PrinterPdf dialog, View view) {
        dialog.onTargetSaveClick(view);
    }

    public static void handleCloseClick(AddressSelectionDialog_PrinterPdf dialog, View view) {
        dialog.onCloseClick(view);
    }

    public static void handleShareClick(AddressSelectionDialog_PrinterPdf dialog, View view) {
        dialog.onTargetShareClick(view);
    }

    private void onCloseClick(View v) {
        // Closing always reports OK and leaves the current selection in driverConfig.
        this.resultCode = ResultCode.OK;
        this.dismiss();
    }

    /**
     * saveScreen must run before the type changes, because it reads the fields that belong to the
     * current type; switching first would drop the user's edits. The type changes only when the
     * toggle ends up checked. If the user unchecks the active toggle, updateScreen checks it
     * again, so the current target stays selected.
     */
    private void onTargetCustomerEmailClick(View v) {
        saveScreen();
        ToggleButtonWithScaledImage toggleButton = (ToggleButtonWithScaledImage) v;
        if (toggleButton.checked) {
            this.driverConfig.type = "customerEmail";
        }
        updateScreen();
    }

    /**
     * Same save, switch, redraw order as the customer-email handler, here for the fixed-address
     * email target.
     */
    private void onTargetEmailClick(View v) {
        saveScreen();
        ToggleButtonWithScaledImage toggleButton = (ToggleButtonWithScaledImage) v;
        if (toggleButton.checked) {
            this.driverConfig.type = "fixEmail";
        }
        updateScreen();
    }

    /**
     * Same save, switch, redraw order, here for saving to a file.
     */
    private void onTargetSaveClick(View v) {
        saveScreen();
        ToggleButtonWithScaledImage toggleButton = (ToggleButtonWithScaledImage) v;
        if (toggleButton.checked) {
            this.driverConfig.type = "file";
        }
        updateScreen();
    }

    /**
     * Same save, switch, redraw order, here for the share target.
     */
    private void onTargetShareClick(View v) {
        saveScreen();
        ToggleButtonWithScaledImage toggleButton = (ToggleButtonWithScaledImage) v;
        if (toggleButton.checked) {
            this.driverConfig.type = "share";
        }
        updateScreen();
    }

    /**
     * Copies the visible fields of the current type into driverConfig. customerEmail blanks the
     * recipient but keeps subject and text. share has nothing to store, and a type that matches no
     * case stores nothing.
     */
    private void saveScreen() {
        switch (this.driverConfig.type) {
            case "fixEmail":
                this.driverConfig.recipient = emailAddressEditText.getText().toString();
                this.driverConfig.subject = emailSubjectEditText.getText().toString();
                this.driverConfig.text = emailMessageEditText.getText().toString();
                break;
            case "customerEmail":
                this.driverConfig.recipient = "";
                this.driverConfig.subject = emailSubjectEditText.getText().toString();
                this.driverConfig.text = emailMessageEditText.getText().toString();
                break;
            case "file":
                this.driverConfig.directory = fileSystemDirectorySpinner.readText(true);
                this.driverConfig.filename = filenameEditText.getText().toString();
                break;
            case "share":
                break;
        }
    }

    private void updateScreen() {
        // An empty type falls back to fixEmail, so a config with no type opens on the fixed email
        // target.
        if (this.driverConfig.type.length() == 0) {
            this.driverConfig.type = "fixEmail";
        }
        // Each known type checks only its own toggle, clears the other three, and shows that
        // type's inputs refilled from driverConfig.
        switch (this.driverConfig.type) {
            case "fixEmail":
                targetEmailTglBtn.setChecked(true);
                targetCustomerTglBtn.setChecked(false);
                targetSaveTglBtn.setChecked(false);
                targetShareTglBtn.setChecked(false);
                targetTypeExplanantionTextView.setVisibility(View.GONE);
                fileSystemDirectorySpinner.setVisibility(View.GONE);
                filenameEditText.setVisibility(View.GONE);
                emailAddressEditText.setVisibility(View.VISIBLE);
                emailAddressEditText.setText(this.driverConfig.recipient);
                emailSubjectEditText.setVisibility(View.VISIBLE);
                emailSubjectEditText.setText(this.driverConfig.subject);
                emailMessageEditText.setVisibility(View.VISIBLE);
                emailMessageEditText.setText(this.driverConfig.text);
                break;
            case "customerEmail":
                targetEmailTglBtn.setChecked(false);
                targetCustomerTglBtn.setChecked(true);
                targetSaveTglBtn.setChecked(false);
                targetShareTglBtn.setChecked(false);
                targetTypeExplanantionTextView.setVisibility(View.VISIBLE);
                targetTypeExplanantionTextView.setText(R.string.txt_pdfSendTargetType_CustomerEmail);
                fileSystemDirectorySpinner.setVisibility(View.GONE);
                filenameEditText.setVisibility(View.GONE);
                emailAddressEditText.setVisibility(View.GONE);
                emailSubjectEditText.setVisibility(View.VISIBLE);
                emailSubjectEditText.setText(this.driverConfig.subject);
                emailMessageEditText.setVisibility(View.VISIBLE);
                emailMessageEditText.setText(this.driverConfig.text);
                break;
            case "share":
                targetEmailTglBtn.setChecked(false);
                targetCustomerTglBtn.setChecked(false);
                targetSaveTglBtn.setChecked(false);
                targetShareTglBtn.setChecked(true);
                targetTypeExplanantionTextView.setVisibility(View.VISIBLE);
                targetTypeExplanantionTextView.setText(R.string.txt_pdfSendTargetType_share);
                fileSystemDirectorySpinner.setVisibility(View.GONE);
                filenameEditText.setVisibility(View.GONE);
                // The filename is written back even though the field stays hidden, so the widget
                // keeps the stored value.
                filenameEditText.setText(this.driverConfig.filename);
                emailAddressEditText.setVisibility(View.GONE);
                emailSubjectEditText.setVisibility(View.GONE);
                emailMessageEditText.setVisibility(View.GONE);
                break;
            case "file":
                targetEmailTglBtn.setChecked(false);
                targetCustomerTglBtn.setChecked(false);
                targetSaveTglBtn.setChecked(true);
                targetShareTglBtn.setChecked(false);

                targetTypeExplanantionTextView.setVisibility(View.GONE);
                fileSystemDirectorySpinner.setVisibility(View.VISIBLE);
                fileSystemDirectorySpinner.setDirectoryText(this.driverConfig.directory);
                filenameEditText.setVisibility(View.GONE);
                // The filename field is hidden yet refilled, because saveScreen for file reads
                // filenameEditText. Without this, the saved filename would be replaced by whatever
                // the field held before.
                filenameEditText.setText(this.driverConfig.filename);
                emailAddressEditText.setVisibility(View.GONE);
                emailSubjectEditText.setVisibility(View.GONE);
                emailMessageEditText.setVisibility(View.GONE);
                break;
            // An unknown type hides every input and leaves the toggles as they were.
            default:
                targetTypeExplanantionTextView.setVisibility(View.GONE);
                fileSystemDirectorySpinner.setVisibility(View.GONE);
                filenameEditText.setVisibility(View.GONE);
                emailAddressEditText.setVisibility(View.GONE);
                emailSubjectEditText.setVisibility(View.GONE);
                emailMessageEditText.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public String convertToHumanReadable(String address) {
        // Blank check over code points: an empty or all-whitespace address yields "-" before any
        // JSON parsing is tried.
        int len = address.length();
        boolean addressIsEmpty = true;
        for (int i = 0; i < len; ) {
            int codePoint = address.codePointAt(i);
            if (Character.isWhitespace(codePoint)) {
                i += Character.charCount(codePoint);
            } else {
                addressIsEmpty = false;
                break;
            }
        }

        if (addressIsEmpty) return "-";

        PdfPrinterConfig config = PdfPrinterConfig.fromJson(address);
        // One label per type. The two email types append the recipient, file appends the
        // directory, share shows only its label, and any other type gives "-". For example, a
        // fixEmail config with recipient R becomes the lbl_email text followed by ": R".
        return switch (config.type) {
            case "fixEmail" ->
                    getContext().getString(R.string.lbl_email) + ": " + config.recipient;
            case "customerEmail" ->
                    getContext().getString(R.string.lbl_emailCustomer) + ": " + config.recipient;
            case "share" -> getContext().getString(R.string.lbl_share);
            case "file" ->
                    getContext().getString(R.string.lbl_save) + ": " + config.directory;
            default -> "-";
        };
    }

    @Override
    public String getAddress() {
        // Saves the visible fields first, so edits not yet captured by a toggle click are included
        // in the returned JSON.
        saveScreen();
        return driverConfig.toJson();
    }

    @Override
    public void setSelectedAddress(String address) {
        // Replaces the whole config, discarding any unsaved edits, and redraws the widgets for its
        // type.
        this.driverConfig = PdfPrinterConfig.fromJson(address);
        updateScreen();
    }
}
