/*
 * Shows one toggle per send target for a receipt (fixed email address, the receipt's customer
 * email, a file in a chosen directory, sharing, or a printer) and edits the matching
 * PdfPrinterConfig. onCreate loads the receipt and the stored config, renders subject, text and
 * filename against the receipt data, then calls updateViewFromConfig to show the inputs for the
 * current target. readViewIntoConfig copies those inputs back into the config, and saveSendConfig
 * persists it as JSON on the close path. The target shown always comes from the static
 * sendTargetType mapped through BarcodeTypes.getTypeIndex.
 */
package com.brideto.cashbox.controller.commands;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import enums.BarcodeTypes;

import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;

import app.cashbox.dialog.ReceiptSendClickListener;

import app.customer.Customer;

import app.model.tse.OptionListAdapter;

import app.notification.ThemedActivity;

import app.receipt.Receipt;

import app.settings3.SettingKey;

import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import com.brideto.cashbox.model.devices.printer.PdfPrinterConfig;
import com.brideto.cashbox.model.printforms.PrintForm_Multipurpose;
import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;

public class Command_ReceiptSendActivity extends ThemedActivity {

    /**
     * Shared by every instance and kept for the life of the process; starts at 1. Each switch
     * below maps it through BarcodeTypes.getTypeIndex before choosing a case, so the layout
     * depends on this value rather than on sendConfig.type.
     */
    public static int sendTargetType = 1;
    
    public ToggleButtonWithScaledImage emailTargetToggle;
    public ToggleButtonWithScaledImage customerTargetToggle;
    public ToggleButtonWithScaledImage saveTargetToggle;
    public ToggleButtonWithScaledImage shareTargetToggle;
    public ToggleButtonWithScaledImage printTargetToggle;
    public TextView targetExplanationView;
    public DirectorySelectionView directorySelection;
    public EditTextWithLabel filenameEdit;
    public EditTextWithLabel emailAddressEdit; 
    public EditTextWithLabel subjectEdit; 
    public EditTextWithLabel messageEdit; 
    public ListViewWithoutScrolling printerSelectionList; 
    public ButtonWithScaledImage sendButton;

    /**
     * Placeholder until onCreate replaces it with the config parsed from
     * SELECTED_RECEIPT_SEND_CONFIG; all methods below read and write that instance.
     */
    public PdfPrinterConfig sendConfig = new PdfPrinterConfig();
    
    /**
     * Looked up from the receiptID intent extra in onCreate; when it stays null, the rendering
     * step is skipped and the customer toggle is hidden.
     */
    public Receipt receipt = null;
    /**
     * Copied from the printAddonText intent extra, false when the extra is absent.
     */
    public boolean printAddonText = false;

    /**
     * Static entry point that forwards to the private close handler, so code outside the class can
     * start the save-and-close sequence.
     */
    public static void onCloseBtnClickStatic(Command_ReceiptSendActivity activity, View view) {
        activity.onCloseBtnClick(view);
    }
    /**
     * Saves before finish so the chosen target is stored for the next time the dialog opens.
     */
    private void onCloseBtnClick(View view) {
        saveSendConfig();
        finish();
    }
    
    /**
     * Writes sendConfig to the settings store as JSON; subject, filename and text are always
     * blanked first, so only the type, directory and any non-customer recipient are kept between
     * openings.
     */
    public final void saveSendConfig() {
        // For the customer target with a typed address, the address is stored on the customer
        // record and the recipient is cleared, because onCreate reloads it from the customer for
        // that target. This branch needs receipt to be set and Customer.getById to find its
        // customer.
        if(sendConfig.type.equals("customerEmail") && emailAddressEdit.getText().length() > 0) {
            Customer customer = Customer.getById(receipt.customerId);    
            customer.setEmail(emailAddressEdit.getText().toString());
            sendConfig.recipient = "";
        }
        sendConfig.subject = "";
        sendConfig.filename = "";
        sendConfig.text = "";
        SettingKey.SELECTED_RECEIPT_SEND_CONFIG.setValue(sendConfig.toJson(), true);
    }
    
    /**
     * Copies the visible inputs into sendConfig for the current target index: both email targets
     * take recipient, subject and message, the file target takes directory and filename, sharing
     * sets only the type, and index 4 or any other value leaves the config untouched.
     */
    public final void readViewIntoConfig() {
        switch(BarcodeTypes.getTypeIndex(Command_ReceiptSendActivity.sendTargetType)) {
            case 0:
                sendConfig.type = "fixEmail";
                sendConfig.recipient = emailAddressEdit.getText().toString();
                sendConfig.subject = subjectEdit.getText().toString();
                sendConfig.text = messageEdit.getText().toString();
                break;
            case 1:
                sendConfig.type = "customerEmail";
                sendConfig.recipient = emailAddressEdit.getText().toString();
                sendConfig.subject = subjectEdit.getText().toString();
                sendConfig.text = messageEdit.getText().toString();
                break;
            case 2:
                sendConfig.type = "file";
                sendConfig.directory = directorySelection.readText(true);
                sendConfig.filename = filenameEdit.getText().toString();
                break;  
            case 3:
                sendConfig.type = "share";
                break;
        }
    }
    
    /**
     * Counterpart of readViewIntoConfig: checks exactly one toggle, shows only the inputs that
     * target uses and fills them from sendConfig. An index outside 0 to 4 leaves every view as it
     * was.
     */
    public final void updateViewFromConfig() {       
        switch(BarcodeTypes.getTypeIndex(Command_ReceiptSendActivity.sendTargetType)) {
            case 0: {
                emailTargetToggle.setChecked(true);
                customerTargetToggle.setChecked(false);
                saveTargetToggle.setChecked(false);
                shareTargetToggle.setChecked(false);
                printTargetToggle.setChecked(false);
                targetExplanationView.setVisibility(View.GONE);
                directorySelection.setVisibility(View.GONE);
                filenameEdit.setVisibility(View.GONE);
                emailAddressEdit.setVisibility(View.VISIBLE); 
                emailAddressEdit.setText(sendConfig.recipient);
                subjectEdit.setVisibility(View.VISIBLE); 
                subjectEdit.setText(sendConfig.subject);
                messageEdit.setVisibility(View.VISIBLE); 
                messageEdit.setText(sendConfig.text);
                printerSelectionList.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                break;  
            }
            // Same fields as the fixed email target, plus an explanation built by joining two
            // string resources with a space.
            case 1: {
                emailTargetToggle.setChecked(false);
                customerTargetToggle.setChecked(true);
                saveTargetToggle.setChecked(false);
                shareTargetToggle.setChecked(false);
                printTargetToggle.setChecked(false);
                targetExplanationView.setVisibility(View.VISIBLE);
                targetExplanationView.setText(
                        getString(R.string.txt_pdfSendTargetType_CustomerEmail) + " " +
                        getString(R.string.txt_pdfSendTargetType_CustomerEmail2)
                );
                directorySelection.setVisibility(View.GONE);
                filenameEdit.setVisibility(View.GONE);
                emailAddressEdit.setVisibility(View.VISIBLE); 
                emailAddressEdit.setText(sendConfig.recipient);
                subjectEdit.setVisibility(View.VISIBLE); 
                subjectEdit.setText(sendConfig.subject);
                messageEdit.setVisibility(View.VISIBLE); 
                messageEdit.setText(sendConfig.text);
                printerSelectionList.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                break;  
            }
            case 2: {
                emailTargetToggle.setChecked(false);
                customerTargetToggle.setChecked(false);
                saveTargetToggle.setChecked(true);
                shareTargetToggle.setChecked(false);
                printTargetToggle.setChecked(false);
                targetExplanationView.setVisibility(View.GONE);
                directorySelection.setVisibility(View.VISIBLE);
                directorySelection.setDirectoryText(sendConfig.directory);
                filenameEdit.setVisibility(View.VISIBLE);
                filenameEdit.setText(sendConfig.filename);
                emailAddressEdit.setVisibility(View.GONE);
                subjectEdit.setVisibility(View.GONE);
                messageEdit.setVisibility(View.GONE);
                printerSelectionList.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                break;
            }
            // Sharing shows the filename field but no directory picker.
            case 3: {
                emailTargetToggle.setChecked(false);
                customerTargetToggle.setChecked(false);
                saveTargetToggle.setChecked(false);
                shareTargetToggle.setChecked(true);
                printTargetToggle.setChecked(false);
                targetExplanationView.setVisibility(View.VISIBLE);
                targetExplanationView.setText(R.string.txt_pdfSendTargetType_share);
                directorySelection.setVisibility(View.GONE);
                filenameEdit.setVisibility(View.VISIBLE);
                filenameEdit.setText(sendConfig.filename);
                emailAddressEdit.setVisibility(View.GONE);
                subjectEdit.setVisibility(View.GONE);
                messageEdit.setVisibility(View.GONE);
                printerSelectionList.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                break;
            }
            // The print target swaps the send button for the printer list; a tap on a list item
            // goes to the MultiPurposeCallback set up in onCreate.
            case 4: {
                emailTargetToggle.setChecked(false);
                customerTargetToggle.setChecked(false);
                saveTargetToggle.setChecked(false);
                shareTargetToggle.setChecked(false);
                printTargetToggle.setChecked(true);
                targetExplanationView.setVisibility(View.GONE);
                directorySelection.setVisibility(View.GONE);
                filenameEdit.setVisibility(View.GONE);
                emailAddressEdit.setVisibility(View.GONE);
                subjectEdit.setVisibility(View.GONE);
                messageEdit.setVisibility(View.GONE);
                printerSelectionList.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the parent class's
        // creation code runs.
        useLocalTheme = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command_receipt_send_dialog);

        emailTargetToggle = findViewById(R.id.targetEmailTglBtn);       
        customerTargetToggle = findViewById(R.id.targetCustomerTglBtn);
        saveTargetToggle = findViewById(R.id.targetSaveTglBtn);        
        shareTargetToggle = findViewById(R.id.targetShareTglBtn);        
        printTargetToggle = findViewById(R.id.printTglBtn);        
        targetExplanationView = findViewById(R.id.targetTypeExplanantionTextView);
        directorySelection = findViewById(R.id.fileSystemDirectorySpinner);       
        filenameEdit = findViewById(R.id.filenameEditText); 
        emailAddressEdit = findViewById(R.id.emailAddressEditText); 
        subjectEdit = findViewById(R.id.subjectEditText); 
        messageEdit = findViewById(R.id.messageEditText); 
        printerSelectionList = findViewById(R.id.printerSelectionListView);
        sendButton = findViewById(R.id.sendBtn);       
        ButtonWithScaledImage btnClose = findViewById(R.id.closeBtn);      
      
        // Hidden here; only the print case of updateViewFromConfig makes it visible.
        printerSelectionList.setVisibility(View.GONE);
        
        // Each toggle, the send button and the close button get a ReceiptSendClickListener with
        // its own index; the toggle indices 0 to 4 equal the case numbers used for the same
        // toggles in updateViewFromConfig, and 5 and 6 go to send and close.
        emailTargetToggle.setOnClickListener(new ReceiptSendClickListener(this, 0));
        customerTargetToggle.setOnClickListener(new ReceiptSendClickListener(this, 1));
        saveTargetToggle.setOnClickListener(new ReceiptSendClickListener(this, 2));
        shareTargetToggle.setOnClickListener(new ReceiptSendClickListener(this, 3));
        printTargetToggle.setOnClickListener(new ReceiptSendClickListener(this, 4));
      
        // The printer list is filled from Printer2.listPrinters, and the same adapter instance is
        // passed to the item-click callback.
        OptionListAdapter printerOptionListAdapter = new OptionListAdapter(this, Printer2.listPrinters(), 1);
        printerSelectionList.setAdapter(printerOptionListAdapter);
        printerSelectionList.setOnItemClickListener(new MultiPurposeCallback(
                this, printerOptionListAdapter, 14));
        sendButton.setOnClickListener(new ReceiptSendClickListener(this, 5));
        btnClose.setOnClickListener(new ReceiptSendClickListener(this, 6));

        // daten einlesen       
        receipt = Receipt.getById(getIntent().getLongExtra("receiptID", -1L));
        printAddonText = getIntent().getBooleanExtra("printAddonText", false);
        // Replaces the default config, so any value set on sendConfig before this line would be
        // lost.
        sendConfig = PdfPrinterConfig.fromJson(SettingKey.SELECTED_RECEIPT_SEND_CONFIG.getValue());
        
        // Rendering runs only for a found receipt with a real id; -1 is also the fallback used
        // above for a missing receiptID extra.
        if(receipt != null && receipt.receiptId != -1L) {
            ByteArrayMap printData = new ByteArrayMap();
            printData.put(PrintDataKey.OBJECT_RECEIPT, receipt);
            // buildDocument gets the map holding the receipt under OBJECT_RECEIPT, and the same
            // map is reused for the three renders below.
            sendConfig.buildDocument(printData);
            
            // Betreff, Text und Dateiname mit den Belegdaten aufbereiten
            PrintForm_Multipurpose printFormMulti = new PrintForm_Multipurpose();
            // Logging is off only while the temporary printer with id 9999999 is configured, and
            // is back on before rendering.
            ProtocolEntry.disableLogging();
            Printer2 defaultPrinter = new Printer2(9999999L);
            defaultPrinter.setPaperWidth(60);
            defaultPrinter.setHeaderTextPrintEnabled(true);
            defaultPrinter.setFooterTextPrintEnabled(true);
            defaultPrinter.setCustomerPrintEnabled(true);
            ProtocolEntry.enableLogging();
            // Each stored value serves as a template: print renders it against the receipt data
            // and the result replaces it, so the dialog opens with a receipt-specific subject,
            // text and filename.
            sendConfig.subject = printFormMulti.print(defaultPrinter, printData, sendConfig.subject);
            sendConfig.text = printFormMulti.print(defaultPrinter, printData, sendConfig.text);
            sendConfig.filename = printFormMulti.print(defaultPrinter, printData, sendConfig.filename);
        }
        
        // A receipt with a customer shows the customer toggle and defaults an empty type to
        // customerEmail. Otherwise the toggle is hidden and an empty or customer type falls back
        // to fixEmail, since there is no customer address to use.
        if(receipt != null && receipt.customerId != -1L) {
            customerTargetToggle.setVisibility(View.VISIBLE);
            if(sendConfig.type.isEmpty()) {
                sendConfig.type = "customerEmail";
            }
        }
        else {
            customerTargetToggle.setVisibility(View.GONE);
            if(sendConfig.type.isEmpty() || sendConfig.type.equals("customerEmail")) {
                sendConfig.type = "fixEmail";
            }
        }
                
        // Prefills the recipient for the current index: the fixed email target starts empty, and
        // the customer target takes the customer's stored email, which needs receipt and its
        // customer to exist here.
        switch (BarcodeTypes.getTypeIndex(Command_ReceiptSendActivity.sendTargetType)) {
            case 0:
                sendConfig.recipient = "";
                break;
            case 1:
                Customer customer = Customer.getById(receipt.customerId);        
                sendConfig.recipient = customer.email;
                break;
        }
        // Runs last so the views reflect the rendered and defaulted config.
        updateViewFromConfig();
    }
}
