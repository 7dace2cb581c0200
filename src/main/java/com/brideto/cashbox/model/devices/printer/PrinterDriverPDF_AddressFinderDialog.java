/*
 * Edits a PDF printer address, which is a PdfPrinterConfig stored as JSON, through four target
 * toggles and their input fields. setAddress parses the JSON into driverConfig and calls
 * updateScreen, which checks the toggle for the current type and shows that type's fields. Each
 * toggle click first runs saveScreen to copy the visible fields into the config for the old type,
 * then switches the type and redraws. getAddress also runs saveScreen first, so the JSON it
 * returns includes edits the user has not yet saved. driverConfig is the state that both
 * directions share.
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
import com.brideto.devicedriverlib.drivers.DriverDialog;
import com.brideto.devicedriverlib.drivers.ResultCode;
import com.pepperm.cashbox.demo.R;

import app.model.tse.BaseActivity;

public class PrinterDriverPDF_AddressFinderDialog extends DriverDialog {
  /**
   * Kept so the close handler can cast it to BaseActivity. The dialog therefore has to be created
   * with a BaseActivity context.
   */
  private Context context;
  /**
   * Default config used until setAddress replaces the whole object. The listeners read the field
   * on each click, so they always use the current object.
   */
  private PdfPrinterConfig driverConfig = new PdfPrinterConfig();
  
  private ToggleButtonWithScaledImage targetEmailTglBtn;
  private ToggleButtonWithScaledImage targetCustomerTglBtn;
  private ToggleButtonWithScaledImage targetSaveTglBtn;
  private ToggleButtonWithScaledImage targetShareTglBtn;
  private TextView targetTypeExplanantionTextView;
  
  private DirectorySelectionView fileSystemDirectorySpinner;
  private EditTextWithLabel filenameEditText;
  private EditTextWithLabel emailAddressEditText;
  private EditTextWithLabel emailSubjectEditText;
  private EditTextWithLabel emailMessageEditText;
  private ButtonWithScaledImage closeBtn;

  public PrinterDriverPDF_AddressFinderDialog(Context context) {
    super(context);
    this.context = context;

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.fragment_printer_pdf_config_dialog);

    targetEmailTglBtn = (ToggleButtonWithScaledImage)findViewById(R.id.targetEmailTglBtn);
    targetCustomerTglBtn = (ToggleButtonWithScaledImage)findViewById(R.id.targetCustomerTglBtn);
    targetSaveTglBtn = (ToggleButtonWithScaledImage)findViewById(R.id.targetSaveTglBtn);
    targetShareTglBtn = (ToggleButtonWithScaledImage)findViewById(R.id.targetShareTglBtn);
    targetTypeExplanantionTextView = (TextView)findViewById(R.id.targetTypeExplanantionTextView);

    fileSystemDirectorySpinner = (DirectorySelectionView)findViewById(R.id.fileSystemDirectorySpinner);
    filenameEditText = (EditTextWithLabel)findViewById(R.id.filenameEditText);
    emailAddressEditText = (EditTextWithLabel)findViewById(R.id.emailAddressEditText);
    emailSubjectEditText = (EditTextWithLabel)findViewById(R.id.subjectEditText);
    emailMessageEditText = (EditTextWithLabel)findViewById(R.id.messageEditText);
    closeBtn = (ButtonWithScaledImage)findViewById(R.id.closeButton);

    // saveScreen runs before the type changes so that text typed for the previous target is
    // stored. If the click unchecked a button, the type stays the same and updateScreen checks it
    // again, so the four toggles work like a radio group.
    targetEmailTglBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveScreen();
        if(((ToggleButtonWithScaledImage)v).isChecked()) {
          driverConfig.type = "fixEmail";
        }
        updateScreen();
      }
    });
    targetCustomerTglBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveScreen();
        if(((ToggleButtonWithScaledImage)v).isChecked()) {
          driverConfig.type = "customerEmail";
        }
        updateScreen();
      }
    });
    targetSaveTglBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveScreen();
        if(((ToggleButtonWithScaledImage)v).isChecked()) {
          driverConfig.type = "file";
        }
        updateScreen();
      }
    });
    targetShareTglBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveScreen();
        if(((ToggleButtonWithScaledImage)v).isChecked()) {
          driverConfig.type = "share";
        }
        updateScreen();
      }
    });
    closeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog reports OK and closes only when confirmClose(true) returns false.
        if(!((BaseActivity)context).confirmClose(true)) {
          setResultCode(ResultCode.OK);
          dismiss();
        }
      }
    });
  }

  /**
   * Reads only the fields that belong to the current type. "customerEmail" sets recipient to an
   * empty string, while "share" and any other type write nothing. A null type would throw here,
   * because a switch on a null String throws NullPointerException.
   */
  private void saveScreen() {
    switch (driverConfig.type) {
      case "fixEmail":
        driverConfig.recipient = emailAddressEditText.getText().toString();
        driverConfig.subject = emailSubjectEditText.getText().toString();
        driverConfig.text = emailMessageEditText.getText().toString();
        break;

      case "customerEmail":
        // Switching from fixed email to customer email clears the stored recipient, so switching
        // back shows an empty address field.
        driverConfig.recipient = "";
        driverConfig.subject = emailSubjectEditText.getText().toString();
        driverConfig.text = emailMessageEditText.getText().toString();
        break;

      case "file":
        // Reads the directory before the filename. Both are stored only while the type is "file".
        driverConfig.directory = fileSystemDirectorySpinner.getDirectory(true);
        driverConfig.filename = filenameEditText.getText().toString();
        break;
    }
  }

  /**
   * Redraws the whole dialog from driverConfig alone. Every branch sets visibility on every input
   * field, so nothing stays visible from the previous type.
   */
  private void updateScreen() {
    // An empty type becomes "fixEmail", so a new config opens on the fixed-email target. The type
    // must not be null, because length() is called on it.
    if(driverConfig.type.length() == 0) {
      driverConfig.type = "fixEmail";
    }
    
    switch (driverConfig.type) {
      // Each known type checks exactly one toggle. Only "customerEmail" and "share" show the
      // explanation text, each with its own string.
      case "fixEmail":
        targetEmailTglBtn.setChecked(true);
        targetCustomerTglBtn.setChecked(false);
        targetSaveTglBtn.setChecked(false);
        targetShareTglBtn.setChecked(false);
        targetTypeExplanantionTextView.setVisibility(View.GONE);

        fileSystemDirectorySpinner.setVisibility(View.GONE);
        filenameEditText.setVisibility(View.GONE);
        emailAddressEditText.setVisibility(View.VISIBLE);
        emailAddressEditText.setText(driverConfig.recipient);
        emailSubjectEditText.setVisibility(View.VISIBLE);
        emailSubjectEditText.setText(driverConfig.subject);
        emailMessageEditText.setVisibility(View.VISIBLE);
        emailMessageEditText.setText(driverConfig.text);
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
        emailSubjectEditText.setText(driverConfig.subject);
        emailMessageEditText.setVisibility(View.VISIBLE);
        emailMessageEditText.setText(driverConfig.text);
        break;

      case "file":
        targetEmailTglBtn.setChecked(false);
        targetCustomerTglBtn.setChecked(false);
        targetSaveTglBtn.setChecked(true);
        targetShareTglBtn.setChecked(false);
        targetTypeExplanantionTextView.setVisibility(View.GONE);

        fileSystemDirectorySpinner.setVisibility(View.VISIBLE);
        fileSystemDirectorySpinner.setDirectory(driverConfig.directory, true);
        filenameEditText.setVisibility(View.GONE);
        filenameEditText.setText(driverConfig.filename);
        emailAddressEditText.setVisibility(View.GONE);
        emailSubjectEditText.setVisibility(View.GONE);
        emailMessageEditText.setVisibility(View.GONE);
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
        filenameEditText.setText(driverConfig.filename);
        emailAddressEditText.setVisibility(View.GONE);
        emailSubjectEditText.setVisibility(View.GONE);
        emailMessageEditText.setVisibility(View.GONE);
        break;

      // For an unknown type, every field and the explanation are hidden, but the toggle states are
      // left as they were.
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
  public String getAddress() {
    // Saves first so that text still in the visible fields goes into the returned JSON.
    saveScreen();
    return driverConfig.toJson();
  }

  @Override
  public void setAddress(String address) {
    // Replaces the config object as a whole, then redraws the dialog from it.
    driverConfig = PdfPrinterConfig.fromJson(address);
    updateScreen();
  }
}
