/*
 * Handles the closing of the two confirmation dialogs on the account fragment, acting only when
 * the dialog's result equals 3. Mode 0 stores the edited server base URL, clears the database
 * caches and refreshes the account and server display. Any other mode hides the account info line
 * and unregisters the device. The unregister outcome is reported through AccountStatusConsumer
 * mode 0.
 */
package app.services.account;

import android.content.DialogInterface;

import app.database.DBManager;
import app.model.tse.AlertDialog;
import app.receipt.position.ReceiptPositionProcedures;
import app.receipt.position.ServiceSyncCallback;
import app.settings3.SettingKey;

public final class AccountDialogDismissListener implements DialogInterface.OnDismissListener
{
    public final ServiceAccountFragment owner;
    public final AlertDialog dialog;
    public final int mode;
    
    public AccountDialogDismissListener(ServiceAccountFragment owner, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface d) {
        switch (this.mode) {
            case 0:
                if (this.dialog.result == 3) {
                    // The typed text becomes the new base URL. The caches are cleared before
                    // reloadAccount, so the reload already talks to the new server.
                    SettingKey.SERVICE_SERVER_BASEURL.setValue(this.dialog.getInputText(), true);
                    DBManager.cleanupCaches();
                    this.owner.reloadAccount();
                    this.owner.updateServerInfo();
                }
                break;
            default:
                if (this.dialog.result == 3)
                {
                    ServiceAccountFragment activity = this.owner;
                    activity.accountInfoView.setText("");
                    // 8 is View.GONE, so the old login status disappears while the unregister
                    // request runs.
                    activity.accountInfoView.setVisibility(8);
                    // AccountStatusConsumer mode 0 reloads the account, the server info and the
                    // button visibility once the unregister call reports back.
                    ServiceSyncCallback obs = new ServiceSyncCallback(new AccountStatusConsumer(activity, 0), 0);
                    ReceiptPositionProcedures.unregisterDevice(obs);
                }
        }
    }
}
