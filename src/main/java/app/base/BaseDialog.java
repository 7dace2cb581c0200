package app.base;

import androidx.activity.OnBackPressedCallback;

/**
 * A back press handler for a dialog, registered with the dialog's back press dispatcher. While it
 * is enabled, a back press calls dismissOnBack instead of the default handling.
 */
public abstract class BaseDialog extends OnBackPressedCallback {
    public boolean enabled;

    public BaseDialog(boolean enabled) {
        super(enabled);
        this.enabled = enabled;
    }

    @Override
    public void handleOnBackPressed() {
        dismissOnBack();
    }

    public abstract void dismissOnBack();
}
