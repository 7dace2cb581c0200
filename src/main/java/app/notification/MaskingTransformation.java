/*
 * Shows text through a MaskedCharSequence wrapper instead of the raw characters, and focus changes
 * leave the display as it is.
 */
package app.notification;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

public final class MaskingTransformation implements TransformationMethod {
   public final CharSequence getTransformation(CharSequence source, View view) {
      return new MaskedCharSequence(source);
   }

   public final void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
   }
}
