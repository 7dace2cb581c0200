/*
 * Shows one receipt position with its booking text, amount and last change, and lets editable
 * positions be edited or discarded. onCreate loads the position from the "receiptID" and
 * "receiptPosID" extras (default -1) into receiptPos and sets up the controls. It gives the book
 * and discard buttons a TransitItemClickListener with indexes 0 and 1. discard passes receiptPos
 * to undoPosition and closes with RESULT_CANCELED, which is also the result set at start.
 */
package com.brideto.cashbox.view.main;

import app.async.SystemClock2;
import app.cashbox.ui.PosReceiptItem;
import app.cashbox.ui.TransitItemClickListener;
import app.pelsavio.BackPressCallback;
import app.files2.Message2;
import app.files2.Utility;
import app.group.User;
import app.notification.ThemedActivity;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;
import app.ui.helpers.AppUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.pepperm.cashbox.demo.R;

public class PosDetailTransitItemActivity extends ThemedActivity {
   /**
    * Set once in onCreate and read again by discard.
    */
   public PosReceiptItem receiptPos;
   public EditTextWithLabel bookingText;
   public NumberPickerWithLabel pricePicker;
   public TextView posInfoText;
   public ButtonWithScaledImage discardButton;

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      useLocalTheme = true;
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_receipt_pos_detail_transititem);

      /**
       * View beziehen
       */
      bookingText = findViewById(R.id.bookingEditText);
      pricePicker = findViewById(R.id.pricePicker);
      posInfoText = findViewById(R.id.posInfoTextView);
      ButtonWithScaledImage bookBtn = findViewById(R.id.acceptBtn);
      discardButton = findViewById(R.id.discardBtn);

      bookBtn.setOnClickListener(new TransitItemClickListener(this, 0));
      discardButton.setOnClickListener(new TransitItemClickListener(this, 1));

      bookingText.setHorizontallyScrolling(false);
      bookingText.setMaxLines(Integer.MAX_VALUE);

      final int numberOfAllowedDecimalPlaces = 2;
      pricePicker.setNumberOfAllowedDecimalPlaces(numberOfAllowedDecimalPlaces);
      pricePicker.setMinValue(0);
      pricePicker.setMaxValue(9999999);
      // Range 0 to 9999999 with two decimals and step 1. Only the magnitude of the amount is
      // shown.
      pricePicker.setStepSize(1);
      pricePicker.padWithZeros = false;
      pricePicker.boldNumbers = false;
      pricePicker.setReverseLogicForNegativeValues(false);
      pricePicker.setPrefixText("");
      pricePicker.setOutputFormatter(Utility.twoDecimalFormat);

      receiptPos = ReceiptPositionProcedures.loadPositionInfo(this, getIntent().getLongExtra("receiptID", -1), getIntent().getLongExtra("receiptPosID", -1));
      boolean isAllowed = receiptPos.editable;
      final ReceiptPosition position = receiptPos.position;

      pricePicker.setEnabled(isAllowed);
      bookingText.setIsReadonly(!isAllowed);
      // INVISIBLE rather than GONE keeps the button's space in the layout for read-only positions.
      discardButton.setVisibility(isAllowed ? View.VISIBLE : View.INVISIBLE);

      bookingText.setTextKeepSelection(position.getPosTextShort(), true);
      pricePicker.setSuffixText(receiptPos.unit);
      // The absolute amount is shown, so a stored -8.00 appears as 8.00.
      pricePicker.setValue(Math.abs(receiptPos.getAmount()), false, true);

      String changeTime = position.getChangedAt().withZone(SystemClock2.getZone()).format(Utility.dotDateTimeMinutes);
      User ru = User.findById(position.changedUserId);
      // The name is added only for a found user (userId not -1) with a non-blank name.
      if (ru.userId != -1 && !ru.getName().isBlank()) {
         posInfoText.setText(getString(R.string.lbl_lastChanged) + ": " + changeTime + ", " + ru.getName());
      }
      else {
         posInfoText.setText(getString(R.string.lbl_lastChanged) + ": " + changeTime);
      }

      // Cancel is the default result if the activity closes without another result being set.
      setResult(RESULT_CANCELED); // == 0

      final BackPressCallback callback = new BackPressCallback(18, this);
      getBackPressDispatcher().addCallback(callback);
   }

   /**
    * Ändert am aktuellen Artikel nichts, schließt nur den Dialog.
    */
   public final void discard() {
      // A true result from confirmClose(true) leaves the activity open and passes nothing to
      // undoPosition.
      if (confirmClose(true)) {
         return;
      }

      // Any warning or error from undoPosition is shown, but the activity closes either way.
      Message2 message = ReceiptPositionProcedures.undoPosition(this, receiptPos);
      if (message.isWarningOrError()) {
         AppUtils.showMessageToast(this, message, 0);
      }
      setResult(RESULT_CANCELED);
      finish();
   }

   public static final int DEFAULT_CODE = 0;
}
