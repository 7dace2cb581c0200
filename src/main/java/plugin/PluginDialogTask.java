/*
 * Runnable that applies one of two static PluginApiDialog operations to its stored dialog: mode 0
 * calls hideWebViewInternal, and every other mode calls applyWebViewSize.
 */
package plugin;

import com.brideto.cashbox.model.plugins.PluginApiDialog;

public final class PluginDialogTask implements Runnable {
    public final int mode;
    public final PluginApiDialog dialog;

    public PluginDialogTask(PluginApiDialog pluginApiDialog, int i) {
        this.mode = i;
        this.dialog = pluginApiDialog;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                PluginApiDialog.hideWebViewInternal(this.dialog);
                return;
            default:
                PluginApiDialog.applyWebViewSize(this.dialog);
                return;
        }
    }
}
