/*
 * On dismissal, opens the system NFC settings screen unless the owning dialog's result is 4. The
 * three kind branches behave the same, so kind has no effect on the outcome.
 */
package payment.driver;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import app.model.tse.AlertDialog;

/**
 * Opens the NFC settings when the dialog is dismissed, unless execution was stopped.
 */
public final class NfcSettingsDismissListener  implements DialogInterface.OnDismissListener {

    /**
     * Stored but only used to choose between identical branches.
     */
    public final int kind;
    public final AlertDialog owner;
    public final Context context;

    public NfcSettingsDismissListener(AlertDialog owner, Context context, int protocolKind) {
        this.kind = protocolKind;
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch(kind) {
            case 0: {
                // owner.result is read at dismiss time, so the dialog must set it before it is
                // dismissed for a result of 4 to stop the launch.
                if(this.owner.result != 4){
                    // Settings.ACTION_NFC_SETTINGS is the standard Android action for the NFC
                    // settings screen.
                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    context.startActivity(intent);
                }
                break;
            }
            case 1: {
                if(this.owner.result != 4){
                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    context.startActivity(intent);
                }
                break;
            }
            default: {
                if(this.owner.result != 4){
                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    context.startActivity(intent);
                }
                break;
            }
        }
    }
}
