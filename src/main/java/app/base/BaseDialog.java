package app.base;

/**
 * A back press handler for a dialog, registered with the dialog's back press dispatcher. While it
 * is enabled, a back press calls dismissOnBack instead of the default handling.
 */
public abstract class BaseDialog {
    public boolean enabled;

    public BaseDialog(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void dismissOnBack();
}
