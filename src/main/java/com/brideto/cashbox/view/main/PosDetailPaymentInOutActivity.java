/*
 * Lets the user view and edit one receipt position as a payment in, payment out or change entry.
 * onCreate binds the views, loads the position from the "receiptID" and "receiptPosID" intent
 * extras into receiptPos, and checks a toggle based on the sign of the stored amount. It then
 * calls updateView to show only the controls that mode needs. Each toggle, template button, accept
 * and discard button gets a PaymentInOutClickListener built with this activity and its own index.
 * save writes the booking text, the tax picker value and a signed price back to the position and
 * commits it, while discard hands the position to undoPosition. receiptPos is set only in onCreate
 * and is read by save, discard and updateView, so those calls rely on onCreate having run first.
 */
package com.brideto.cashbox.view.main;

import app.cashbox.ui.PaymentInOutClickListener;
import app.cashbox.ui.PosReceiptItem;
import app.pelsavio.BackPressCallback;
import app.pelsavio.CallbackDispatcher;
import app.files2.Message2;
import app.files2.Utility;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.notification.ThemedActivity;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;
import app.settings3.EntityType;
import app.timerecord.FieldFocusHandler;
import app.ui.helpers.AppUtils;
import time.Clock;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brideto.cashbox.view.general.attachment.AttachmentsSymbolView;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

public class PosDetailPaymentInOutActivity extends ThemedActivity {
    public static final int DEFAULT_CODE = 0;
   public static final int REQUEST_ATTACHMENT_FROM_ATTACHMENTBTN = 0;
   public ToggleButtonWithScaledImage paymentInToggle;
   public ToggleButtonWithScaledImage paymentOutToggle;
   public ToggleButtonWithScaledImage paymentChangeToggle;
   public EditTextWithLabel bookingText;
   public ButtonWithScaledImage templateButton;
   public NumberPickerWithLabel pricePicker;
   public NumberPickerWithLabel taxPicker;
   public ButtonWithScaledImage saveTemplateButton;
   public AttachmentsSymbolView attachmentView;
   public TextView posInfoText;
   public ButtonWithScaledImage acceptButton;
   /**
    * Loaded once in onCreate. Its editable flag gates every input, and its position, unit,
    * priceLevel, quantityAllowed and templateAllowed values decide what is shown and how save
    * stores the price.
    */
   public PosReceiptItem receiptPos;

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      useLocalTheme = true;
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_receipt_pos_detail_payment_inout);

      paymentInToggle = findViewById(R.id.paymentInToggleBtn);
      paymentOutToggle = findViewById(R.id.paymentOutToggleBtn);
      paymentChangeToggle = findViewById(R.id.paymentChangeToggleBtn);
      bookingText = findViewById(R.id.bookingEditText);
      templateButton = findViewById(R.id.templateSelectionBtn);
      pricePicker = findViewById(R.id.pricePicker);
      taxPicker = findViewById(R.id.taxPercentagePicker);
      saveTemplateButton = findViewById(R.id.saveTemplateBtn);
      attachmentView = findViewById(R.id.attachmentBtn);
      posInfoText = findViewById(R.id.posInfoTextView);
      acceptButton = findViewById(R.id.acceptBtn);
      ButtonWithScaledImage discardButton = findViewById(R.id.discardBtn);

      // Each control gets its own index from 0 to 6. PaymentInOutClickListener decides what each
      // index does, so changing a number here changes which action that control triggers.
      paymentInToggle.setOnClickListener(new PaymentInOutClickListener(this, 0));
      paymentOutToggle.setOnClickListener(new PaymentInOutClickListener(this, 1));
      paymentChangeToggle.setOnClickListener(new PaymentInOutClickListener(this, 2));
      templateButton.setOnClickListener(new PaymentInOutClickListener(this, 3));
      saveTemplateButton.setOnClickListener(new PaymentInOutClickListener(this, 4));
      acceptButton.setOnClickListener(new PaymentInOutClickListener(this, 5));
      discardButton.setOnClickListener(new PaymentInOutClickListener(this, 6));

      // Lets long booking texts wrap over as many lines as needed instead of scrolling sideways.
      bookingText.setHorizontallyScrolling(false);
      bookingText.setMaxLines(Integer.MAX_VALUE);

      pricePicker.setNumberOfAllowedDecimalPlaces(2);
      pricePicker.setMinValue(0);
      // The picker holds only the magnitude, up to 9999999 with two decimals; save takes the sign
      // from the in/out toggle.
      pricePicker.setMaxValue(9999999);
      pricePicker.padWithZeros = false;
      pricePicker.boldNumbers = false;
      pricePicker.setReverseLogicForNegativeValues(false);
      pricePicker.setOutputFormatter(Utility.twoDecimalFormat);
      pricePicker.setOnFocusChangeListener(new FieldFocusHandler(2, this));

      taxPicker.setNumberOfAllowedDecimalPlaces(2);
      taxPicker.setMinValue(0);
      taxPicker.setMaxValue(100);
      taxPicker.padWithZeros = false;
      taxPicker.boldNumbers = false;
      taxPicker.setSuffixText("%");
      taxPicker.setOutputFormatter(Utility.upToTwoDecimalsFormat);
      taxPicker.setOnValueChangedListener(new CallbackDispatcher(25, this));

      // Missing extras fall back to -1. The loaded item is kept in receiptPos for the later calls.
      receiptPos = ReceiptPositionProcedures.loadPositionInfo(this, getIntent().getLongExtra("receiptID", -1L), getIntent().getLongExtra("receiptPosID", -1L));
      // For a position that is not editable, every input is disabled or read-only and the accept
      // button is removed from the layout, while the discard button stays usable.
      paymentInToggle.setEnabled(receiptPos.editable);
      paymentOutToggle.setEnabled(receiptPos.editable);
      paymentChangeToggle.setEnabled(receiptPos.editable);
      pricePicker.setEnabled(receiptPos.editable);
      taxPicker.setEnabled(receiptPos.editable);
      bookingText.setIsReadonly(!receiptPos.editable);
      saveTemplateButton.setEnabled(receiptPos.editable);
      templateButton.setEnabled(receiptPos.editable);
      acceptButton.setVisibility(receiptPos.editable ? View.VISIBLE : View.GONE);

      double price = receiptPos.getAmount();
      final String posText = receiptPos.position.getPosTextShort();

      // The stored amount picks the mode. 12.50 selects payment in and -12.50 selects payment out.
      // 0 selects payment in only when the short text is blank, otherwise it selects change.
      if (Utility.compareDoubles(price, 0.0) > 0) {
         paymentInToggle.setChecked(true);
      } else if (Utility.compareDoubles(price, 0.0) < 0) {
         paymentOutToggle.setChecked(true);
      } else if (Utility.compareDoubles(price, 0.0) == 0 && posText.isBlank()) {
         paymentInToggle.setChecked(true);
      } else {
         paymentChangeToggle.setChecked(true);
      }
      bookingText.setText(posText);
      // Only the absolute value is shown, so -12.50 appears as 12.50 with payment out checked.
      pricePicker.setValue(Math.abs(price), true, true);
      pricePicker.setSuffixText(receiptPos.unit);
      // Positions without quantityAllowed show a tax value of 0 instead of the stored percentage.
      taxPicker.setValue((receiptPos.quantityAllowed ? receiptPos.position.taxPercentage : 0.0), true, true);

      String changeTime = receiptPos.position.getChangedAt().withZone(Clock.now()).format(Utility.dotDateTimeMinutes);
      User ru = User.findById(receiptPos.position.changedUserId);
      // The user name is appended only when a user was found (userId not -1) and that user has a
      // non-blank name.
      if (ru.userId != -1 && !ru.getName().isBlank()) {
         posInfoText.setText(getString(R.string.lbl_lastChanged) + ": " + changeTime + ", " + ru.getName());
      } else {
         posInfoText.setText(getString(R.string.lbl_lastChanged) + ": " + changeTime);
      }

      // Runs after a toggle is checked, so that updateView can fill in the mode label and hide the
      // controls the mode does not use.
      updateView(receiptPos);
      // Cancel is the default result; only a completed save switches it to RESULT_OK.
      setResult(RESULT_CANCELED); // == 0

      final BackPressCallback callback = new BackPressCallback(16, this);
      getBackPressDispatcher().addCallback(callback);
   }

   /**
    * Hier wird gespeichert.
    */
   public final void save() {
      // When confirmClose(true) returns true, the method stops without storing anything or
      // closing.
      if (confirmClose(true)) {
         return;
      }

      boolean isAllowed = receiptPos.editable;
      ReceiptPosition receiptPosition = receiptPos.position;

      //
      // Der eigentliche Preis:
      //
      if (isAllowed) {
         // Payment in and out need a non-zero amount. Change mode skips this check, because preis
         // stays 0 for it below.
         if (!paymentChangeToggle.isChecked()) {
            if (pricePicker.parseValue(false) == 0.0) {
               AppUtils.showToastWithDuration(this, R.string.lbl_enterAnAmount, 900);
               return;
            }
         }
         if (receiptPos.editable) {
            ReceiptPositionProcedures.setDiscountRate(receiptPosition, taxPicker.parseValue(true));
            Message2 message = ReceiptPositionProcedures.setMemoText(receiptPosition, bookingText.getTextSilently(true).toString(), true);
            // If setMemoText reports an error, the field is reset to the text the position still
            // holds and the message is shown, but the remaining values are still stored.
            if (message.isError()) {
               bookingText.setTextKeepSelection(receiptPosition.getPosTextShort(), true);
               AppUtils.showMessageToast(this, message, 0);
            }

            /*
             * Wert aus der Preiszeile übernehmen
             */
            double preis = 0;
            // preis takes the picker magnitude with the toggle's sign: 20 stays 20 for payment in
            // and becomes -20 for payment out. In change mode preis stays 0.
            if (paymentInToggle.isChecked()) {
               preis = Math.abs(pricePicker.parseValue(true));
            } else if (paymentOutToggle.isChecked()) {
               preis = -1 * Math.abs(pricePicker.parseValue(true));
            }

            // priceLevel 2 stores the value through setSalesPriceFixed; every other level stores
            // it as the gross price.
            if (receiptPos.priceLevel != 2) {
               ReceiptPositionProcedures.setGrossPrice(receiptPosition, preis);
            } else {
               ReceiptPositionProcedures.setSalesPriceFixed(receiptPosition, preis);
            }

         }
         // Commit runs for any editable position, after all the setters above have changed it.
         ReceiptPositionProcedures.commitPosition(receiptPosition);
      }

      // Also reached for read-only positions, which close with RESULT_OK without any change.
      setResult(RESULT_OK);
      finish();
   }

   /**
    * Ändert am aktuellen Artikel nichts, schließt nur den Dialog.
    */
   public final void discard() {
      // As in save, a true result from confirmClose(true) keeps the activity open.
      if (confirmClose(true)) {
         return;
      }

      // The whole item is passed to undoPosition. Any warning or error it returns is shown, and
      // the activity still closes with RESULT_CANCELED.
      Message2 message = ReceiptPositionProcedures.undoPosition(this, receiptPos);
      if (message.isWarningOrError()) {
         AppUtils.showMessageToast(this, message, 0);
      }
      setResult(RESULT_CANCELED);
      finish();
   }

   /**
    * Bildet den aktuellen Modus auf der Maske ab.
    * Außerdem werden Umbenennungen etc. ausgeführt.
    */
   public final void updateView(final PosReceiptItem receiptPosition) {

      final String paymentIn = getString(R.string.lbl_paymentIn);
      final String paymentOut = getString(R.string.lbl_paymentOut);
      final String paymentChange = getString(R.string.lbl_paymentChange);

      // The text counts as empty when it is blank or still equals one of the three mode labels.
      // Switching modes therefore replaces a default label but keeps any other text.
      String bookText = bookingText.getText().toString();
      boolean bookingTextIsEmpty = bookText.equals(paymentIn) || bookText.equals(paymentOut)
            || bookText.equals(paymentChange) || bookText.isBlank();

      if (paymentInToggle.isChecked()) {
         bookingText.setVisibility(View.VISIBLE);
         if (bookingTextIsEmpty) {
            bookingText.setText(paymentIn);
         }
         templateButton.setVisibility(receiptPosition.editable && receiptPosition.templateAllowed ? View.VISIBLE : View.GONE);
         pricePicker.setVisibility(View.VISIBLE);
         taxPicker.setVisibility(View.GONE);
         // Payment in hides the tax picker and resets it to 0.
         taxPicker.setValue(0.0, true, false);
         saveTemplateButton.setVisibility(receiptPosition.editable && receiptPosition.templateAllowed ? View.VISIBLE : View.GONE);
         attachmentView.setVisibility(View.VISIBLE);
      }
      else if (paymentOutToggle.isChecked()) {
         bookingText.setVisibility(View.VISIBLE);
         if (bookingTextIsEmpty) {
            bookingText.setText(paymentOut);
         }
         templateButton.setVisibility(receiptPosition.editable && receiptPosition.templateAllowed ? View.VISIBLE : View.GONE);
         pricePicker.setVisibility(View.VISIBLE);
         taxPicker.setVisibility(receiptPosition.quantityAllowed ? View.VISIBLE : View.GONE);
         // Payment out keeps the current tax value only when quantityAllowed is set; otherwise the
         // value is forced to 0.
         taxPicker.setValue(receiptPosition.quantityAllowed ? taxPicker.parseValue(false) : 0, true, false);
         saveTemplateButton.setVisibility(receiptPosition.editable && receiptPosition.templateAllowed ? View.VISIBLE : View.GONE);
         attachmentView.setVisibility(View.VISIBLE);
      }
      else {
         // Change mode hides all inputs, forces the change label as text and zeroes both pickers.
         bookingText.setVisibility(View.GONE);
         bookingText.setText(paymentChange);
         templateButton.setVisibility(View.GONE);
         pricePicker.setVisibility(View.GONE);
         pricePicker.setValue(0.0, true, false);
         taxPicker.setVisibility(View.GONE);
         taxPicker.setValue(0.0, true, false);
         saveTemplateButton.setVisibility(View.GONE);
         attachmentView.setVisibility(View.GONE);
      }

      // These permission checks run after the mode branch and override its attachment visibility.
      // Without READ, the attachments stay hidden even in payment in or out.
      final boolean isEditable = User.currentUser().hasPermission(PermissionKey.RECEIPT_PAYMENT_IN_OUT, PermissionAction.READ);
      final boolean isInsertable = User.currentUser().hasPermission(PermissionKey.RECEIPT_PAYMENT_IN_OUT, PermissionAction.CREATE);
      final boolean isDeletable = User.currentUser().hasPermission(PermissionKey.RECEIPT_PAYMENT_IN_OUT, PermissionAction.DELETE);
      // Icon für Anhänge nur mit Leserecht anzeigen
      if (!isEditable) {
         attachmentView.setVisibility(View.GONE);
      } else {
         attachmentView.setVisibility(View.VISIBLE);
         // alwaysVisible follows CREATE and enabled follows DELETE, each combined with the
         // position's editable flag.
         attachmentView.alwaysVisible = receiptPosition.editable && isInsertable;
         attachmentView.enabled = receiptPosition.editable && isDeletable;
         attachmentView.updateVisibility();
      }

      // Anhänge nur neu laden, wenn sich der Besitzer geändert hat
      long receiptId = receiptPosition.receipt.receiptId;
      // Skips reloading when the view already points at this receipt with document type 3, so
      // repeated mode switches do not recount the attachments.
      if (attachmentView.ownerEntityType == EntityType.RECEIPT && attachmentView.documentType == 3
            && attachmentView.ownerEntityId == receiptId) {
         return;
      }
      attachmentView.ownerEntityType = EntityType.RECEIPT;
      attachmentView.documentType = 3;
      attachmentView.ownerEntityId = receiptId;
      // Owner type, document type and id are set first, so updateCount reads the count for this
      // receipt.
      attachmentView.updateCount();

   }
}
