/*
 * Applies text sizes, text colour and a translucent background to the views of a
 * CustomerDisplayPresentation when run. Amount, general and hint texts get the main size, the four
 * labels get the secondary size, and every text view gets the same colour. The background colour
 * is derived from the text colour, and its opacity from a transparency percentage. The list's
 * adapter must be a ReceiptItemAdapter, which also receives the text colour for its rows.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import app.model.tse.UIUtility;

public final class TextStyleUpdater implements Runnable {
   public final float textSize;
   public final float secondaryTextSize;
   public final int textColor;
   public final int transparency;
   public final CustomerDisplayPresentation views;

   public TextStyleUpdater(CustomerDisplayPresentation views, float textSize, float secondaryTextSize, int textColor, int transparency) {
      this.views = views;
      this.textSize = textSize;
      this.secondaryTextSize = secondaryTextSize;
      this.textColor = textColor;
      this.transparency = transparency;
   }

   @Override
   public void run() {
      CustomerDisplayPresentation presentation = views;
      presentation.amountTotalTextView.setTextSize(this.textSize);
      presentation.amountGivenTextView.setTextSize(this.textSize);
      presentation.amountChangeTextView.setTextSize(this.textSize);
      presentation.sumAmountTextView.setTextSize(this.textSize);
      presentation.generalTextView.setTextSize(this.textSize);
      presentation.digitalReceiptHintTextView.setTextSize(this.textSize);
      presentation.amountTotalLabelTextView.setTextSize(this.secondaryTextSize);
      presentation.amountGivenLabelTextView.setTextSize(this.secondaryTextSize);
      presentation.amountChangeLabelTextView.setTextSize(this.secondaryTextSize);
      presentation.sumLabelTextView.setTextSize(this.secondaryTextSize);
      presentation.amountTotalLabelTextView.setTextColor(this.textColor);
      presentation.amountGivenLabelTextView.setTextColor(this.textColor);
      presentation.amountChangeLabelTextView.setTextColor(this.textColor);
      presentation.amountTotalTextView.setTextColor(this.textColor);
      presentation.amountGivenTextView.setTextColor(this.textColor);
      presentation.amountChangeTextView.setTextColor(this.textColor);
      presentation.sumLabelTextView.setTextColor(this.textColor);
      presentation.sumAmountTextView.setTextColor(this.textColor);
      presentation.generalTextView.setTextColor(this.textColor);
      presentation.digitalReceiptHintTextView.setTextColor(this.textColor);
      // The background colour is chosen by UIUtility from the text colour, so the two stay paired.
      int backgroundColor = UIUtility.getTextColorForBackground(this.textColor);
      presentation.contentBackground.setBackgroundColor(backgroundColor);
      presentation.digitalReceiptHintTextView.setBackgroundColor(backgroundColor);
      // Transparency is a percentage turned into an alpha from 0 to 255. A value of 0 gives 255
      // (opaque); 25 gives 0.75 × 255 = 191.25, which is cast to 191; 100 gives 0.
      int alpha = (int)((1.0F - (float)this.transparency / 100.0F) * 255.0F);
      // Applied to both the content box and the hint's background, so they share one opacity.
      presentation.contentBackground.getBackground().setAlpha(alpha);
      presentation.digitalReceiptHintTextView.getBackground().setAlpha(alpha);
      ((ReceiptItemAdapter) presentation.receiptPosListView.getAdapter()).textColor = this.textColor;
   }
}
