/*
 * Dispatches overview-screen clicks on the action code fixed at construction. The activity
 * supplies both the list's entry count and the context for dialogs, the export intent and the
 * closing-run command.
 */
package app.daldafen;

import android.content.Intent;
import android.view.View;

import app.cashbox.dialog.ActionCommand;
import app.cashbox.dialog.Command2;
import app.model.tse.AlertDialog;
import app.settings4.DialogDismissListener2;
import com.brideto.cashbox.view.closingruns.DaldaFenOverviewActivity;
import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.pepperm.cashbox.demo.R;

/**
 * One listener class serves several overview buttons. action picks the behavior: 0 closes, 1
 * exports the collection, 2 opens the export screen in mode 1, and any other value runs the
 * closing run command.
 */
public final class DaldaFenOverviewClickListener implements View.OnClickListener
{
    public final int action;
    public final DaldaFenOverviewActivity activity;

    public DaldaFenOverviewClickListener(DaldaFenOverviewActivity activity, int action)
    {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        switch (action)
         {
            case 0:
                DaldaFenOverviewActivity.handleCloseClick(activity, view);
                break;
            case 1:
                // An empty list only gets an info dialog, and nothing is exported.
                if (activity.overviewListView.getAdapter().getCount() == 0)
                 {
                    AlertDialog noEntriesDialog = new AlertDialog(activity);
                    noEntriesDialog.setTitle(R.string.lbl_info);
                    noEntriesDialog.setMessageResource(R.string.helpTxt_daldaFenCollectionNoEntries);
                    noEntriesDialog.setPositiveButtonResource(R.string.lbl_OK);
                    noEntriesDialog.setNegativeButtonResource(R.string.lbl_cancel);
                    noEntriesDialog.setCloseButtonVisible(false);
                    noEntriesDialog.show();
                 }
                else
                 {
                    // Only more than 100 entries triggers the prompt: 100 entries export at once,
                    // while 101 show the duration warning. On that path this method does not
                    // export; what follows is left to the dismiss listener created with code 10.
                    if (activity.overviewListView.getAdapter().getCount() > 100)
                     {
                        AlertDialog durationWarningDialog = new AlertDialog(activity);
                        durationWarningDialog.setTitle(R.string.lbl_warning);
                        durationWarningDialog.setMessageResource(R.string.helpTxt_daldaFenCollectionDurationWarning);
                        durationWarningDialog.setPositiveButtonResource(R.string.lbl_OK);
                        durationWarningDialog.setNegativeButtonResource(R.string.lbl_cancel);
                        durationWarningDialog.setCloseButtonVisible(false);
                        durationWarningDialog.show();
                        durationWarningDialog.setOnDismissListener(new DialogDismissListener2(this.activity, durationWarningDialog, 10));
                     }
                    else
                     {
                        activity.exportOverview();
                     }
                 }
                break;
            case 2:
                int requestCode = DaldaFenOverviewActivity.DEFAULT_CODE;
                activity.getClass();
                // Opened with startActivity and the extra mode 1, so no result comes back to this
                // activity.
                Intent exportIntent = new Intent(activity, ExImportActivity.class);
                exportIntent.putExtra("mode", 1);
                activity.startActivity(exportIntent);
                break;
            default:
                int defaultCode = DaldaFenOverviewActivity.DEFAULT_CODE;
                // The command is attached and configured, with entity -1 and silent switched off,
                // and run.
                ActionCommand daldaFenCommand = Command2.CLOSING_RUN.command;
                // The command comes from the CLOSING_RUN constant, so it is attached to this
                // activity and set up again on every click before it runs.
                daldaFenCommand.attach(activity, null);
                daldaFenCommand.setEntityId(-1L);
                daldaFenCommand.setSilent(Boolean.FALSE);
                daldaFenCommand.execute();
                break;
         }
    }

}
