/*
 * Handles clicks on the credits screen, choosing one of four behaviours from the action code fixed
 * at construction. Codes 0 and 2 only build and show a confirmation dialog and leave the user's
 * choice to a dismiss listener. Code 1 opens CatlogActivity, and any other code closes the screen
 * through CreditsActivity.onCloseClick.
 */
package app.settings4;

import android.content.Intent;
import android.view.View;

import app.dialogs.DialogDismissListener;
import app.model.tse.AlertDialog;

import com.brideto.cashbox.view.basicsettings.CatlogActivity;
import com.brideto.cashbox.view.basicsettings.CreditsActivity;
import com.pepperm.cashbox.demo.R;

public final class CreditsButtonListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick. It is set once by the constructor, so one listener instance
     * always performs the same action, and every value other than 0, 1 and 2 falls to the close
     * branch.
     */
    public final int clickAction;
    public final CreditsActivity activity;

    public CreditsButtonListener(CreditsActivity creditsActivity, int action) {
        this.clickAction = action;
        this.activity = creditsActivity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.clickAction;
        CreditsActivity activity = this.activity;
        switch (action) {
            case 0: {
                int flag = CreditsActivity.defaultFlag;
                // Nothing starts here: the remote support dialog only asks, and
                // DialogDismissListener with code 15 reacts once the dialog closes.
                AlertDialog alertDialog = new AlertDialog(activity);
                alertDialog.setNegativeButtonResource(R.string.lbl_cancel);
                alertDialog.setPositiveButtonResource(R.string.lbl_remoteSupport);
                alertDialog.setTitleIcon(R.drawable.remotesupport);
                alertDialog.setTitle(R.string.lbl_remoteSupport);
                alertDialog.setMessageResource(R.string.txt_remoteSupportStartHint);
                alertDialog.setOnDismissListener(new DialogDismissListener(activity, alertDialog, 15));
                alertDialog.show();
                return;
            }

            case 1: {
                int flag = CreditsActivity.defaultFlag;
                // This branch does not finish the credits activity; the catalog screen opens on
                // top of it.
                activity.startActivity(new Intent(activity, CatlogActivity.class));
                return;
            }

            case 2: {
                int flag = CreditsActivity.defaultFlag;
                AlertDialog alertDialog2 = new AlertDialog(activity);
                alertDialog2.setNegativeButtonResource(R.string.lbl_cancel);
                alertDialog2.setPositiveButtonResource(R.string.lbl_delete);
                alertDialog2.setTitleIcon(R.drawable.delete);
                alertDialog2.setTitle(R.string.lbl_documentCleanup);
                alertDialog2.setMessageResource(R.string.txt_documentCleanupHint);
                // Whatever follows the delete confirmation runs in the DialogDismissListener2 listener with
                // code 3 when the dialog closes, not here.
                alertDialog2.setOnDismissListener(new DialogDismissListener2(activity, alertDialog2, 3));
                alertDialog2.show();
                return;
            }

            default:
                CreditsActivity.onCloseClick(activity, view);
                return;
        }
    }
}
