/*
 * Updates a CustomerDisplayPresentation when run, in one of two modes fixed at construction. Mode
 * 0 sets the background view from the text, which is either an image path or a colour code. Any
 * other mode switches the screen to show only the general text view with the given text.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.graphics.drawable.ColorDrawable;

import app.files2.ImageHelper;
import app.files2.Utility;

public final class ViewContentUpdater implements Runnable {
   public final int mode;
   public final String text;
   public final CustomerDisplayPresentation viewHolder;

   public ViewContentUpdater(CustomerDisplayPresentation viewHolder, String text, int mode) {
      this.mode = mode;
      this.viewHolder = viewHolder;
      this.text = text;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0: {
            // text is an image path or a color code ("#..." or "ff...")
            CustomerDisplayPresentation presentation = this.viewHolder;
            String background = this.text;
            // A null or empty value falls through to a plain white background, since -1 as an ARGB
            // int is opaque white.
            if (background != null && background.length() != 0) {
               // Values starting with neither ff nor # are loaded as an image path.
               if (!background.startsWith("ff") && !background.startsWith("#")) {
                  presentation.backgroundImageView.setImageBitmap(ImageHelper.loadImage(presentation.getContext(), background, -1, -1, true));
                  return;
               }
               // Only a leading # is stripped, so "#ff0000ff" and "ff0000ff" both reach parseColor
               // as "ff0000ff".
               String colorCode = background.startsWith("#") ? background.substring(1) : background;
               int color = Utility.parseColor(-1, colorCode);
               presentation.backgroundImageView.setImageDrawable(new ColorDrawable(color));
               return;
            }
            presentation.backgroundImageView.setImageDrawable(new ColorDrawable(-1));
            return;
         }
         default: {
            CustomerDisplayPresentation presentation = this.viewHolder;
            // Hides the hint, QR code, list and both sum boxes (8 is View.GONE), and shows the
            // content box with the general text (0 is View.VISIBLE).
            presentation.digitalReceiptHintTextView.setVisibility(8);
            presentation.digitalReceiptQrImageView.setVisibility(8);
            presentation.contentBackground.setVisibility(0);
            presentation.generalTextView.setVisibility(0);
            presentation.receiptPosListView.setVisibility(8);
            presentation.sumBox.setVisibility(8);
            presentation.receiptTotalBox.setVisibility(8);
            presentation.generalTextView.setText(this.text);
            return;
         }
      }
   }
}
