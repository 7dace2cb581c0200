/*
 * Button that drops a click arriving less than 1000 ms after the previous attempt and logs the
 * suppression.
 */
package app.model.tse;

import android.content.Context;
import android.util.AttributeSet;

import app.log.AppLogger;
import app.report2.AppButton;

public final class ClickGuardButton extends AppButton {
    public long lastClickTime;

    @Override
    public final boolean performClick() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastClickTime >= 1000) {
            this.lastClickTime = currentTime;
            return super.performClick();
        }
        AppLogger.errorTagged("Speedy", "Button was clicked multiple times. Suppress double click.");
        // Even a suppressed click resets the time, so tapping every 500 ms stays blocked
        // throughout; a click needs a full second without any attempt.
        this.lastClickTime = currentTime;
        return false;
    }

    public ClickGuardButton(Context context, AttributeSet attributes) {
        super(context, attributes);
    }
}
