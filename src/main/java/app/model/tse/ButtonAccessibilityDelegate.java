/*
 * Makes a ButtonWithScaledImage report itself to accessibility services as a standard button. Each
 * of its three hooks lets the base delegate fill the event or node first, then uses the button's
 * textContent as both spoken text and content description when that text is non-empty. When it is
 * empty, each hook falls back to the view's own content description.
 */
package app.model.tse;

import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.brideto.commonslib.view.ButtonWithScaledImage;

public final class ButtonAccessibilityDelegate extends View.AccessibilityDelegate {
    public final ButtonWithScaledImage button;

    public ButtonAccessibilityDelegate(ButtonWithScaledImage button) {
        this.button = button;
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        boolean result = super.dispatchPopulateAccessibilityEvent(host, event);
        // Without text the base result is returned; once text is added the method returns true,
        // which tells the framework the event is fully populated.
        if (TextUtils.isEmpty(this.button.textContent)) {
            event.setContentDescription(this.button.getContentDescription());
            return result;
        }
        event.getText().add(this.button.textContent);
        event.setContentDescription(this.button.textContent);
        return true;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo accessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, accessibilityNodeInfo);
        // Reporting the platform Button class makes services announce the view as a button
        // whatever its real class is.
        accessibilityNodeInfo.setClassName("android.widget.Button");
        if (TextUtils.isEmpty(this.button.textContent)) {
            accessibilityNodeInfo.setContentDescription(this.button.getContentDescription());
            return;
        }
        accessibilityNodeInfo.setText(this.button.textContent);
        accessibilityNodeInfo.setContentDescription(this.button.textContent);
    }

    @Override
    public final void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(host, event);
        if (TextUtils.isEmpty(this.button.textContent)) {
            event.setContentDescription(this.button.getContentDescription());
        } else {
            event.getText().add(this.button.textContent);
            event.setContentDescription(this.button.textContent);
        }
    }
}
