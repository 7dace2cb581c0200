/*
 * Resets a CustomerDisplayPresentation when run. Mode 0 hides all receipt and message views and
 * drops the QR bitmap. Any other mode stops the promotion image cycle, queues a mode-0 reset on
 * the content view, hides and empties the promotion image and paints the background black.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

public final class ViewResetter implements Runnable {
   public final CustomerDisplayPresentation viewHolder;
   public final int mode;

   public ViewResetter(CustomerDisplayPresentation viewHolder, int mode) {
      this.mode = mode;
      this.viewHolder = viewHolder;
   }

   @Override
   public void run() {
      switch (this.mode) {
         case 0:
            CustomerDisplayPresentation presentation = this.viewHolder;
            presentation.digitalReceiptHintTextView.setVisibility(8);
            presentation.digitalReceiptQrImageView.setVisibility(8);
            // Releases the QR bitmap as well as hiding its view.
            presentation.digitalReceiptQrImageView.setImageBitmap(null);
            presentation.contentBackground.setVisibility(8);
            presentation.generalTextView.setVisibility(8);
            presentation.receiptPosListView.setVisibility(8);
            presentation.sumBox.setVisibility(8);
            presentation.receiptTotalBox.setVisibility(8);
            break;
         default:
            // Removes pending updateRunnable posts from the promotion view, so none of those
            // already queued runs after the reset.
            this.viewHolder.promotionImageView.removeCallbacks(this.viewHolder.updateRunnable);
            View content = this.viewHolder.contentBackground;
            // The mode-0 reset is posted to the content view rather than run inline, and only if
            // that view exists.
            if (content != null) {
               content.post(new ViewResetter(this.viewHolder, 0));
            }
            this.viewHolder.promotionImageView.setVisibility(8);
            this.viewHolder.promotionImageView.setImageBitmap(null);
            // -16777216 is 0xFF000000, opaque black.
            this.viewHolder.backgroundImageView.setImageDrawable(new ColorDrawable(-16777216));
            break;
      }
   }
}
