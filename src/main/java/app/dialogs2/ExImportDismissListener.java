/*
 * Reacts to dialogs closing during an export or import. Mode 0 is attached to the progress dialog
 * by ExImportTask.onPreExecute. When that dialog closed with result 4, it sets the task's
 * cancelled flag, marks each active handler as cancelled, writes a protocol entry and shows the
 * dialog again. Any other mode, used for the restart notice after an import, starts
 * ApplicationExitActivity with the "finishAndRestart" extra.
 */
package app.dialogs2;

import android.content.DialogInterface;
import android.content.Intent;

import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.brideto.cashbox.view.main.ApplicationExitActivity;
import com.pepperm.cashbox.demo.R;

import app.cashbox.data.ProtocolEntry;
import app.exchange.AbstractHolder;
import app.log.AppLogger;
import app.settings3.EntityType;

/**
 * Handles dismissing of the progress dialog and of the restart dialog.
 */
final public class ExImportDismissListener implements DialogInterface.OnDismissListener {
	public final ExImportTask owner;
    public final int mode;

	public ExImportDismissListener(ExImportTask dialogExImportTask, int mode) {
		this.owner = dialogExImportTask;
        this.mode = mode;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		switch (mode) {
			case 0: {
				// 4: the dialog was closed by the cancel button
				if (owner.activity.dialogHelper.result == 4){
					AppLogger.info("Speedy", "ExImportActivity: user has pressed cancel button");
					// The background loop reads this flag before each handler, so a handler that
					// is already running still finishes.
					owner.cancelled = true;
					owner.activity.dialogHelper.setMessage(owner.activity.getString(R.string.lbl_cancel) + " ...");
					owner.activity.dialogHelper.setProgressVisible(false);
					for (AbstractHolder handler : owner.activity.taskList) {
						if (handler.active) {
							if (handler.active) {
								AppLogger.info("Speedy", //
										"ExImport handler '" + handler.getKey() + "' cancelled.");
								handler.active = false;
								handler.state.setWarning();
								handler.state.setResource(R.string.lbl_canceled);
							}
						}
					}

					// Mode 2 is logged as import; any other mode is logged as export.
					int labelResId = (owner.activity.mode == 2) ? R.string.lbl_import : R.string.lbl_export;
					ProtocolEntry.log(-1L, owner.activity.getString(labelResId), owner.activity
							.getString(R.string.lbl_canceled), EntityType.NONE);

					// The button and this listener are removed before the dialog is shown again,
					// so closing it a second time cannot run this cancel path twice; onPostExecute
					// later dismisses it.
					owner.activity.dialogHelper.setNegativeButton(null);
					owner.activity.dialogHelper.setOnDismissListener(null);
					owner.activity.dialogHelper.show();
				}
				break;
			}
			default: {
				Intent intent = new Intent(owner.activity, ApplicationExitActivity.class);
				intent.putExtra("finishAndRestart", true);
				owner.activity.startActivity(intent);
				break;
			}
		}
	}
}
