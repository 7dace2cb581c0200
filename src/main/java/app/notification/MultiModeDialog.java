/*
 * One full-screen dialog class with three layouts, chosen by the mode fixed in the constructor.
 * Mode 0 shows a digital receipt as a QR code, mode 1 asks for one of two alternative tax modes,
 * and any other mode edits a preconfigured tare. The untyped payload field carries each mode's
 * input: the receipt URL string in mode 0, and a CodeMessage holding description and weight in the
 * tare mode. Callers set payload before show, because onCreate reads it once while building the
 * views.
 */
package app.notification;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.DialogTitleTextView;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.pepperm.cashbox.demo.R;

import java.util.Objects;

import app.pelsavio.ViewActionListener;
import app.cashbox.ui.DialogButtonListener;
import app.cashbox.ui.NoActionDialog;
import app.files2.CodeMessage;
import app.files2.ImageHelper;
import app.model.tse.FullscreenDialog;
import app.model.tse.UIUtility;
import app.receipt.Receipt;
import app.receipts.DigitalReceiptService;
import app.settings3.SettingKey;
import app.ui.tare.TimeRecordDialogClickListener;

public class MultiModeDialog
  extends FullscreenDialog
{
  public final int mode;
  public Object payload;

  public MultiModeDialog(Context paramContext, int mode)
  {
    super(paramContext);
    this.mode = mode;
    // Mode 2 starts with a null payload, which the tare form turns into default values. Mode 1
    // leaves it null. Every other mode starts with an empty string.
    switch(mode) {
      case 2 :
        payload = null;
        break;
      case 1 :
        break;
      default:
        payload = "";
        break;
    }
  }

  /**
   * Stores the URL as the payload read by the mode 0 layout. When the URL is empty and a dismiss
   * listener is given, the dialog is not shown and the listener is called at once, so callers
   * continue the same way in both cases. With a null listener the dialog is shown even for an
   * empty URL.
   */
  public void showDigitalReceipt(Receipt receipt, DialogInterface.OnDismissListener dismissListener)
  {
    String receiptUrl = DigitalReceiptService.INSTANCE.getReceiptUrl(receipt);
    payload = receiptUrl;
    if(!receiptUrl.isEmpty() || dismissListener == null) {
      setOnDismissListener(dismissListener);
      show();
    }
    else {
      dismissListener.onDismiss(this);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    switch (mode) {
      case 0:
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is why it sits between the
        // super call and the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_digital_receipt_qr);

        ImageView localImageView = (ImageView) findViewById(R.id.qrImageView);
        TextView localTextView = (TextView) findViewById(R.id.hintTextView);
        ButtonWithScaledImage localButtonWithScaledImage = (ButtonWithScaledImage) findViewById(R.id.closeBtn);
        // The QR bitmap is built from the payload with 640 as the size argument; payload must
        // already be a String here or the cast throws.
        localImageView.setImageBitmap(ImageHelper.createQrcodeBitmap(640, (String) payload));
        localImageView.setOnClickListener(new ReceiptClickListener(this, 0));
        // An empty hint setting falls back to the built-in default text.
        if (SettingKey.DIGITAL_RECEIPT_HINT_TEXT.getStringValue().isEmpty()) {
          localTextView.setText(R.string.lbl_digitalReceiptsHintTextDefault);
        }
        else {
          localTextView.setText(SettingKey.DIGITAL_RECEIPT_HINT_TEXT.getStringValue());
        }

        localButtonWithScaledImage.setOnClickListener(new ReceiptClickListener(this, 1));
        break;
      case 1:
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_choose_alternativetax_dialog);

        DialogTitleTextView titleTextView = (DialogTitleTextView) findViewById(R.id.title);
        Objects.requireNonNull(titleTextView);
        ButtonWithScaledImage taxMode1Btn = (ButtonWithScaledImage) findViewById(R.id.taxMode1Btn);
        Objects.requireNonNull(taxMode1Btn);
        ButtonWithScaledImage taxMode2Btn = (ButtonWithScaledImage) findViewById(R.id.taxMode2Btn);
        Objects.requireNonNull(taxMode2Btn);

        // Removes the "$1" placeholder from the shared "please select" string so it reads as a
        // plain title.
        String taxMode = getContext().getString(R.string.lbl_selectPlease).replace("$1", "");
        titleTextView.setText(taxMode);
        taxMode1Btn.setText(SettingKey.TAX_ALTERNATIVE_LABEL1.getStringValue());
        taxMode2Btn.setText(SettingKey.TAX_ALTERNATIVE_LABEL2.getStringValue());

        // Button height is the larger of the 35 dp minimum and the configured command button
        // height, then scaled by 1.6 and truncated. If the minimum converts to 70 px and the
        // setting is 60, both buttons get 112 px.
        int heightPx = Math.max( UIUtility.dpToPxWithContext(getContext(), 35), SettingKey.COMMAND_BTN_HEIGHT.getIntValue());
        heightPx = (int)(heightPx * 1.6F);
        ViewGroup.LayoutParams layoutParams = taxMode1Btn.getLayoutParams();
        layoutParams.height = heightPx;
        taxMode1Btn.setLayoutParams(layoutParams);
        layoutParams = taxMode2Btn.getLayoutParams();
        layoutParams.height = heightPx;
        taxMode2Btn.setLayoutParams(layoutParams);

        // Text size is the receipt font size times 1.4, truncated: a setting of 15 gives 21.
        int textSizePx = (int)(SettingKey.RECEIPT_FONT_SIZE.getIntValue() * 1.4F);
        taxMode1Btn.setTextSize(textSizePx);
        taxMode2Btn.setTextSize(textSizePx);

        taxMode1Btn.setOnClickListener( new DialogButtonListener(this, 0) );
        taxMode2Btn.setOnClickListener( new DialogButtonListener(this, 1) );

        // Back presses are routed to a NoActionDialog callback registered on this dialog's
        // dispatcher.
        NoActionDialog backPressedDispatcher = new NoActionDialog(true);
        getOnBackPressedDispatcher().addCallback(backPressedDispatcher);
        break;
      default:
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_preconfiguredtare_edit_dialog);

        EditText descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);
        NumberPickerWithLabel tareWeightNumberPicker = (NumberPickerWithLabel) findViewById(R.id.tareWeightNumberPicker);
        CodeMessage payload = (CodeMessage) this.payload;
        // Without a payload the description defaults to the tare label and the weight to 0;
        // otherwise the CodeMessage's message and code fill the two fields.
        String tareDescription = payload == null ? getContext().getString(R.string.lbl_tare) : payload.message;
        descriptionEditText.setText(tareDescription);
        payload = (CodeMessage) this.payload;
        double tareWeight = (payload == null) ? 0d : payload.code;
        tareWeightNumberPicker.setValue(tareWeight, false, true);

        ButtonWithScaledImage okBtn = (ButtonWithScaledImage) findViewById(R.id.okBtn);
        ButtonWithScaledImage cancelBtn = (ButtonWithScaledImage) findViewById(R.id.cancelBtn);

        okBtn.setOnClickListener(new TimeRecordDialogClickListener(2, this, descriptionEditText, tareWeightNumberPicker));
        cancelBtn.setOnClickListener(new ViewActionListener(26, this));
    }
  }
}
