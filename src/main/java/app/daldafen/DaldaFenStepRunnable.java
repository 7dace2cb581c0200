/*
 * Runnable whose step picks the next action of a closing run in DaldaFenCreateActivity. Step 0
 * shows a wait dialog and starts AutomaticBackupTask with a progress listener and a result
 * callback. Step 1 shows a closing-canceled message. Any other step puts a new
 * DaldaFenPrerequisitesLockingFragment into the fragment container and hides the progress dialog.
 */
package app.daldafen;

import androidx.fragment.app.a_2;
import androidx.fragment.app.FragmentManager;

import app.async.BaseAsyncTask;
import app.files2.Message2;
import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;
import com.pepperm.cashbox.demo.R;

public final class DaldaFenStepRunnable implements Runnable {
    public final int step;
    public final DaldaFenCreateActivity activity;

    public DaldaFenStepRunnable(DaldaFenCreateActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final void run() {
        DaldaFenCreateActivity activity = this.activity;
        switch (this.step) {
            case 0:
                activity.showWaitDialog(R.string.txt_finalizeDaldaFen, false);
                // The progress listener is built with step 1 and the result callback with step 2,
                // both bound to the same activity.
                BaseAsyncTask automaticBackupTask = new AutomaticBackupTask();
                automaticBackupTask.addListener(new DaldaFenProgressListener(activity, 1));
                automaticBackupTask.addCallback(new DaldaFenResultListener(activity, 2));
                automaticBackupTask.execute();
                return;
            case 1:
                Message2 newInfo = Message2.newInfo();
                newInfo.setResource(R.string.txt_closingCanceled);
                // Dismissing this message runs DaldaFenDismissListener step 0, which cancels the
                // run and finishes the activity with result code 0.
                activity.showMessageDialog(newInfo, 1200, new DaldaFenDismissListener(activity, 0));
                return;
            default:
                FragmentManager fragmentManager = activity.l();
                a_2 transaction = new a_2(fragmentManager);
                transaction.j(R.id.fragmentContainer, new DaldaFenPrerequisitesLockingFragment(), null);
                transaction.e();
                activity.hideProgressDialog();
                return;
        }
    }
}
