/*
 * Full-screen dialog for choosing where a report goes: an email address, a file in a directory, a
 * share, or a printer. The static targetType picks the target; showTargetViews checks the matching
 * toggle and shows only that target's fields, and saveFormValues copies those fields back into
 * printFormSettings. onCreate must run before either method, because it binds every view. When a
 * device map is given, onCreate also runs the subject, text and filename through a print form.
 * Button clicks go to PrinterOptionClickListener by index, and printer row clicks go to a
 * CallbackDispatcher.
 */
package app.notification;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;
import app.pelsavio.CallbackDispatcher;
import app.model.tse.FullscreenDialog;
import app.model.tse.OptionListAdapter;
import app.settings3.SettingKey;

import com.brideto.cashbox.model.devices.printer.PdfPrinterConfig;
import com.brideto.cashbox.model.printforms.PrintForm_Multipurpose;
import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.pepperm.cashbox.demo.R;

import enums.BarcodeTypes;

public final class ReportSendDialog extends FullscreenDialog {
    /**
     * Static, so the last chosen target carries over to every later dialog in the process;
     * BarcodeTypes.ordinal maps it to the switch cases below.
     */
    public static int targetType = 1;
    public ButtonWithScaledImage sendButton;
    public ToggleButtonWithScaledImage emailToggle;
    public ToggleButtonWithScaledImage shareToggle;
    public ToggleButtonWithScaledImage printToggle;
    public ToggleButtonWithScaledImage saveToggle;
    public EditTextWithLabel emailMessageField;
    public EditTextWithLabel emailAddressField;
    public EditTextWithLabel emailSubjectField;
    public EditTextWithLabel filenameField;
    public TextView targetTypeText;
    public ListViewWithoutScrolling printerList;
    public DirectorySelectionView directorySelection;
    /**
     * Holds the send settings being edited; the constructor creates it, and onCreate and
     * saveFormValues fill it.
     */
    public final PdfPrinterConfig printFormSettings;
    /**
     * Optional; when it is null, onCreate skips filling the texts through the print form.
     */
    public final ByteArrayMap printerDevice;
    public int state;
    public Printer2 receipt;

    public ReportSendDialog(Context context, ByteArrayMap byteArrayMap) {
        super(context);
        printFormSettings = new PdfPrinterConfig();
        receipt = null;
        state = 0;
        printerDevice = byteArrayMap;
    }

    /**
     * Static entry point that lets a listener close the dialog through the private handler.
     */
    public static void handleCloseClick(ReportSendDialog reportSendDialog, View view) {
        reportSendDialog.onCloseBtnClick(view);
    }

    private void onCloseBtnClick(View view) {
        dismiss();
    }

    public final void saveFormValues() {
        // Only the fields of the active target are stored; a printer target falls to the default
        // case and leaves printFormSettings unchanged.
        switch (BarcodeTypes.ordinal(targetType)) {
            case 0:
                // Email always stores the type fixEmail, the same value onCreate uses in place of
                // an empty or customerEmail type.
                printFormSettings.type = "fixEmail";
                printFormSettings.recipient = emailAddressField.getText().toString();
                printFormSettings.subject = emailSubjectField.getText().toString();
                printFormSettings.text = emailMessageField.getText().toString();
                return;
            case 1:
                printFormSettings.type = "file";
                printFormSettings.directory = directorySelection.readText(true);
                printFormSettings.filename = filenameField.getText().toString();
                return;
            case 2:
                // Share stores only its type, although showTargetViews also shows the filename
                // field for it, so a filename edited there is not saved by this method.
                printFormSettings.type = "share";
                return;
            default:
                return;
        }
    }

    /**
     * Each case checks exactly one toggle and shows only the matching fields, filled from
     * printFormSettings, so values stored by saveFormValues reappear when the user switches back.
     */
    public final void showTargetViews() {
        switch (BarcodeTypes.ordinal(targetType)) {
            case 0: //EMAIL
                emailToggle.setChecked(true);
                shareToggle.setChecked(false);
                printToggle.setChecked(false);
                saveToggle.setChecked(false);
                targetTypeText.setVisibility(View.GONE);
                directorySelection.setVisibility(View.GONE);
                filenameField.setVisibility(View.GONE);
                emailAddressField.setVisibility(View.VISIBLE);
                emailAddressField.setText(printFormSettings.recipient);
                emailSubjectField.setVisibility(View.VISIBLE);
                emailSubjectField.setText(printFormSettings.subject);
                emailMessageField.setVisibility(View.VISIBLE);
                emailMessageField.setText(printFormSettings.text);
                printerList.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                return;
            case 1: //FILE
                emailToggle.setChecked(false);
                saveToggle.setChecked(true);
                shareToggle.setChecked(false);
                printToggle.setChecked(false);
                targetTypeText.setVisibility(View.GONE);
                directorySelection.setVisibility(View.VISIBLE);
                directorySelection.setDirectoryText(printFormSettings.directory);
                filenameField.setVisibility(View.VISIBLE);
                filenameField.setText(printFormSettings.filename);
                emailAddressField.setVisibility(View.GONE);
                emailSubjectField.setVisibility(View.GONE);
                emailMessageField.setVisibility(View.GONE);
                printerList.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                return;
            case 2: //SHARE
                emailToggle.setChecked(false);
                saveToggle.setChecked(false);
                shareToggle.setChecked(true);
                printToggle.setChecked(false);
                // Share shows an explanation text in place of the directory picker but keeps the
                // filename field.
                targetTypeText.setVisibility(View.VISIBLE);
                targetTypeText.setText(R.string.txt_pdfSendTargetType_share);
                directorySelection.setVisibility(View.GONE);
                filenameField.setVisibility(View.VISIBLE);
                filenameField.setText(printFormSettings.filename);
                emailAddressField.setVisibility(View.GONE);
                emailSubjectField.setVisibility(View.GONE);
                emailMessageField.setVisibility(View.GONE);
                printerList.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                return;
            case 3: //PRINTER
                emailToggle.setChecked(false);
                saveToggle.setChecked(false);
                shareToggle.setChecked(false);
                printToggle.setChecked(true);
                // With no printers listed, the explanation says none is suitable; the send button
                // is hidden because printer rows have their own item click listener.
                if (printerList.getAdapter().isEmpty()) {
                    targetTypeText.setVisibility(View.VISIBLE);
                    targetTypeText.setText(R.string.txt_noSuitablePrinterDefined);
                } else {
                    targetTypeText.setVisibility(View.GONE);
                }
                emailAddressField.setVisibility(View.GONE);
                emailSubjectField.setVisibility(View.GONE);
                emailMessageField.setVisibility(View.GONE);
                directorySelection.setVisibility(View.GONE);
                filenameField.setVisibility(View.GONE);
                printerList.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.GONE);
                return;
            default:
                return;
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The views must be bound here before showTargetViews runs, or its calls on them would
        // throw NullPointerException.
        setContentView(R.layout.fragment_report_send_dialog);
        emailToggle = (ToggleButtonWithScaledImage) findViewById(R.id.targetEmailTglBtn);
        saveToggle = (ToggleButtonWithScaledImage) findViewById(R.id.targetSaveTglBtn);
        shareToggle = (ToggleButtonWithScaledImage) findViewById(R.id.targetShareTglBtn);
        printToggle = (ToggleButtonWithScaledImage) findViewById(R.id.targetPrintTglBtn);
        targetTypeText = (TextView) findViewById(R.id.targetTypeExplanantionTextView);
        directorySelection = (DirectorySelectionView) findViewById(R.id.fileSystemDirectorySpinner);
        filenameField = (EditTextWithLabel) findViewById(R.id.filenameEditText);
        emailAddressField = (EditTextWithLabel) findViewById(R.id.emailAddressEditText);
        emailSubjectField = (EditTextWithLabel) findViewById(R.id.emailSubjectEditText);
        emailMessageField = (EditTextWithLabel) findViewById(R.id.emailMessageEditText);
        printerList = (ListViewWithoutScrolling) findViewById(R.id.printerSelectionListView);
        sendButton = (ButtonWithScaledImage) findViewById(R.id.sendBtn);
        // One listener class serves all six buttons, and the index tells it which was pressed: 0
        // send, 1 close, and 2 to 5 the email, save, share and print toggles.
        sendButton.setOnClickListener(new PrinterOptionClickListener(this, 0));
        findViewById(R.id.closeBtn).setOnClickListener(new PrinterOptionClickListener(this, 1));
        emailToggle.setOnClickListener(new PrinterOptionClickListener(this, 2));
        saveToggle.setOnClickListener(new PrinterOptionClickListener(this, 3));
        shareToggle.setOnClickListener(new PrinterOptionClickListener(this, 4));
        printToggle.setOnClickListener(new PrinterOptionClickListener(this, 5));
        // Printer2.listPrinters supplies the rows; an empty adapter makes the printer target show
        // the no-suitable-printer text.
        printerList.setAdapter(new OptionListAdapter(getContext(), Printer2.listPrinters(), 1));
        printerList.setOnItemClickListener(new CallbackDispatcher(11, this));
        if (printerDevice != null) {
            // printFormSettings is built from the device data first, so the subject, text and
            // filename it then holds can be passed through the print form below.
            printFormSettings.buildDocument(printerDevice);
            PrintForm_Multipurpose printForm_Multipurpose = new PrintForm_Multipurpose();
            // Logging is turned off while the local Printer2 is created and configured, and turned
            // back on before printing.
            ProtocolEntry.disableLogging();
            Printer2 printer2 = new Printer2(9999999L);
            printer2.setPaperWidth(60);
            printer2.setHeaderTextPrintEnabled(true);
            printer2.setFooterTextPrintEnabled(true);
            ProtocolEntry.enableLogging();
            // Subject, text and filename are each replaced by the print form's output for them,
            // using the device data; these become the values shown in the email and file views.
            printFormSettings.subject = printForm_Multipurpose.print(printer2, printerDevice, printFormSettings.subject);
            printFormSettings.text = printForm_Multipurpose.print(printer2, printerDevice, printFormSettings.text);
            printFormSettings.filename = printForm_Multipurpose.print(printer2, printerDevice, printFormSettings.filename);
        }
        // An empty type or customerEmail is replaced by fixEmail, the type that saveFormValues
        // writes for the email target.
        if (printFormSettings.type.isEmpty() || printFormSettings.type.equals("customerEmail")) {
            printFormSettings.type = "fixEmail";
        }
        // When targetType is 1, the recipient is overwritten with the address from the settings,
        // replacing any recipient set by buildDocument.
        if (targetType == 1) {
            printFormSettings.recipient = SettingKey.DALDAFEN_SEND_EMAIL_ADDRESS.getStringValue();
        }
        // Called last, once printFormSettings is complete, so the visible fields show its final
        // values.
        showTargetViews();
    }
}
