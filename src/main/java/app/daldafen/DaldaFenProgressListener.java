/*
 * Feeds progress from DaldaFen work into the progress dialog of a DaldaFenCreateActivity, with
 * kind fixed at construction to choose how accept reads its argument. Kind 0 takes a
 * ProgressUpdate and sets the percent and the detail text. Kind 1 maps a DaldaFenStep to a message
 * string, and any other kind does the same for a DaldaFenFinalizationStep. Message updates are
 * skipped while the dialog is not showing, but percent updates are not.
 */
package app.daldafen;

import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;
import com.pepperm.cashbox.demo.R;

import app.async.Consumer2;

public final class DaldaFenProgressListener implements Consumer2 {

    public final int kind;
    public final DaldaFenCreateActivity activity;

    public DaldaFenProgressListener(DaldaFenCreateActivity daldaFenCreateActivity, int i) {
        this.kind = i;
        this.activity = daldaFenCreateActivity;
    }

    @Override // app.async.Consumer2
    public final void accept(Object obj) {
        int kind = this.kind;
        DaldaFenCreateActivity activity = this.activity;

        if (kind == 0) {
            ProgressUpdate update = (ProgressUpdate) obj;

            // progress as a percentage of the total
            activity.progressDialog.setProgressPercent((int) ((float) update.current / ((float) update.total / 100.0)));
            activity.progressDialog.setDetailText(update.text);
        } else if (kind == 1) {
            DaldaFenStep step = (DaldaFenStep)obj;
            
            if (activity.progressDialog.isShowing()) {
                int stringReference;
                // Steps are matched by ordinal, so reordering the enum constants changes the
                // messages. Ordinals 0 and 1 show the wait text, 2 shows the backup title and
                // every later ordinal shows finished.
                int step2 = step.ordinal();

                if (step2 == 0 || step2 == 1) {
                    stringReference = R.string.lbl_wait;
                } else if (step2 != 2) {
                    stringReference = R.string.lbl_finished;
                } else {
                    stringReference = R.string.lbl_backupTitle;
                }
                activity.progressDialog.setMessageText(stringReference);
            }
        } else {
            DaldaFenFinalizationStep value = (DaldaFenFinalizationStep)obj;

            if (activity.progressDialog.isShowing()) {
                int stringReference;

                // Ordinals 4 and 6 share the purge message, and any ordinal above 6 shows
                // finished.
                switch (value.ordinal()) {
                    case 0:
                        stringReference = R.string.txt_finalizeDaldaFen;
                        break;
                    case 1:
                        stringReference = R.string.txt_printingDaldaFen;
                        break;
                    case 2:
                        stringReference = R.string.txt_printingFinalPayment;
                        break;
                    case 3:
                        stringReference = R.string.lbl_sendingEmail;
                        break;
                    case 4:
                    case 6:
                        stringReference = R.string.lbl_tsePurge;
                        break;
                    case 5:
                        stringReference = R.string.txt_DATEVIsGettingSaved;
                        break;
                    default:
                        stringReference = R.string.lbl_finished;
                        break;
                }

                activity.progressDialog.setMessageText(stringReference);
            }
        }
    }
}
