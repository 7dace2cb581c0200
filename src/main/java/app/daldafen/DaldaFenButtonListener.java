/*
 * Handles one button on the closing run display activity, chosen by the action code passed in.
 * Action 0 closes the activity. Action 1 prints the shown closing run in a background task behind
 * an indeterminate wait dialog. Every other code opens a dialog for sending the closing run as a
 * report. Printing and sending run only when LicenseManager.hasFeatureType(1) is false; otherwise
 * a toast with the demo info text is shown instead.
 */
package app.daldafen;

import android.view.View;

import com.brideto.cashbox.view.closingruns.DaldaFenDisplayActivity;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;

import app.handlers.ActivityResultHandler;
import app.model.tse.SimpleAlertDialog;
import app.notification.ReportSendDialog;
import app.receipt.DaldaFen;
import app.settings3.LicenseManager;
import app.timerecord.DismissHandler;
import app.helper.DbUtility;
import app.ui.helpers.AppUtils;

public final class DaldaFenButtonListener implements View.OnClickListener {

	public final int action;
	public final DaldaFenDisplayActivity activity;

	public DaldaFenButtonListener(DaldaFenDisplayActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public void onClick(View w) {

		switch(this.action) {
			case 0: {
				int defaultFlag = DaldaFenDisplayActivity.defaultFlag;
				activity.finish();
				return;
			}
			case 1: {
				int defaultFlag = DaldaFenDisplayActivity.defaultFlag;

				if(!LicenseManager.hasFeatureType(1)) {
					SimpleAlertDialog dialog = new SimpleAlertDialog(this.activity);
					dialog.setIndeterminateVisible(true);
					dialog.setProgressVisible(false);
					dialog.setTitle(R.string.lbl_wait);

					PrintDaldaFenTask task = new PrintDaldaFenTask(activity.daldaFen.id);
					// The result handler is attached before execute and gets the activity, the
					// dialog and code 5; the dialog is shown before the task starts.
					task.addCallback(new ActivityResultHandler(activity, dialog, 5));
					dialog.show();
					task.execute();
				} else {
					AppUtils.showToastShort(activity, DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_closingDemoInfo));
				}

				return;
			}
			default: {
				int defaultFlag = DaldaFenDisplayActivity.defaultFlag;
				if(!LicenseManager.hasFeatureType(1)) {
					DaldaFen daldaFen = activity.daldaFen;
					ByteArrayMap printData = new ByteArrayMap();
					// The closing run goes into the print data under OBJECT_CLOSING_RUN, and the
					// dismiss handler with code 13 gets it as well.
					printData.put(PrintDataKey.OBJECT_CLOSING_RUN, daldaFen);
					ReportSendDialog dialog = new ReportSendDialog(this.activity, printData);
					dialog.setOnDismissListener(new DismissHandler(13, activity, dialog, daldaFen));
					dialog.show();
					return;
				}

				AppUtils.showToastShort(activity, DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_closingDemoInfo));

				return;
			}
		}
	}
}
