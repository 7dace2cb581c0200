/*
 * Runs the selected export or import off the UI thread and reports progress in a dialog.
 * onPreExecute builds that dialog and stores it on the activity. doInBackground stops the sync
 * service and then picks a target from the activity's checked buttons. Email and share go through
 * sendEmail. Saving runs each active handler against a chosen directory. Both paths publish a
 * shared ProgressState, which onProgressUpdate turns into a percentage. onPostExecute closes the
 * dialog and shows the message. Depending on the status, it then asks for a restart, finishes the
 * activity or rebuilds the list. The cancelled flag, set from the dialog's dismiss listener, is
 * polled between handlers.
 */
package app.dialogs2;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;

import com.brideto.cashbox.model.externalstorage.ShareFileProvider;
import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.pepperm.cashbox.demo.R;

import app.async.SystemClock2;
import app.cashbox.data.ProtocolEntry;
import app.database.DBManager;
import dateformat.DateFormatFactory;
import dateformat.DateFormatter;
import app.exchange.AbstractHolder;
import app.exchange.DatabaseBackup;
import app.files2.Message2;
import app.files2.Utility;
import app.log.AppLogger;
import app.model.tse.AlertDialog;
import app.model.tse.SimpleAlertDialog;
import app.network.CommonUtils;
import app.settings3.EntityType;
import app.settings3.SettingKey;
import app.sync.ServiceSyncManager;
import app.ui.helpers.AppUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs the selected export or import in the background and shows its progress.
 */
final public class ExImportTask extends AsyncTask<Void, ProgressState, ExImportResult> {
	public final ExImportActivity activity;

	public ExImportTask(ExImportActivity activity) {
		this.activity = activity;
	}

	/**
	 * Written on the UI thread by ExImportDismissListener and read by the background code before
	 * each handler and before sending.
	 */
	public boolean cancelled = false;

	/**
	 * Shows the progress dialog.
	 */
	@Override
	public void onPreExecute() {
		super.onPreExecute();
		// A fresh dialog is created for each run and stored on the activity, so both the dismiss
		// listener and onPostExecute reach the same instance.
		activity.dialogHelper = new SimpleAlertDialog(activity);
		activity.dialogHelper.setTitle(activity.mode == 2 ? R.string.lbl_import
				: R.string.lbl_export);
		activity.dialogHelper.setIndeterminateVisible(true);
		activity.dialogHelper.setProgressVisible(true);
		activity.dialogHelper.setProgress(0);
		activity.dialogHelper.setNegativeButtonResource(R.string.lbl_cancel);
		// Mode 0 makes a dismiss with the cancel result set the cancelled flag and mark the active
		// handlers as cancelled.
		activity.dialogHelper.setOnDismissListener(new ExImportDismissListener(this, 0));

		AppLogger.warn("Speedy", "ExImportActivity.onPreExecute: show progress dialog...");
		activity.dialogHelper.show();
	}

	@Override
	public ExImportResult doInBackground(Void... params) {
		// stop ServiceSync process immediately
		AppLogger.warn("Speedy", "ExImportActivity.doInBackground: stop sync service...");
		ServiceSyncManager.disable();
		AppLogger.warn("Speedy", "ExImportActivity.doInBackground: waiting for stopping of ServiceSync...");

		boolean didStop = false;
		// The loop ends as soon as isServiceIdle() returns false, which the log treats as
		// confirmation; otherwise it sleeps 100 ms per check and gives up after 100 checks, about
		// 10 seconds.
		for (int i = 0; i < 100; i++) {
			if (!ServiceSyncManager.isServiceIdle()) {
				didStop = true;
				AppLogger.warn("Speedy", "ExImportActivity.doInBackground: stopped ServiceSync confirmed. Proceed with import/export operation..." );
				break;
			}
			else {
				Utility.sleepMillis(100);
			}
		}
		// Without confirmation no handler runs, and the run ends with an error message and the
		// do-nothing status.
		if (!didStop) {
			AppLogger.warn("Speedy", "ExImportActivity.doInBackground: ServiceSync has NOT stopped in a reasonable time. Abort operation!" );
			ExImportResult executionResult = new ExImportResult();
			Message2 result = Message2.newError();
			result.setText("Internal error. Could not stop sync service!");
			executionResult.result = result;
			executionResult.status = ExImportResult.RESULT_FINISHED_OK_DO_NOTHING;

			return executionResult;
		}

		ExImportResult executionResult = null;

		// The target is taken from the first checked button in the order email, share, save; if
		// none is checked, the last branch returns an error.
		if (activity.emailTargetButton.checked) {
			AppLogger.warn("Speedy", "ExImportActivity.doExImportInternal: start sendEmail(localApp = false)....");
			executionResult = sendEmail(activity.emailAddressField.getText().toString(), false);
		}
		else if (activity.shareTargetButton.checked) {
			AppLogger.warn("Speedy", "ExImportActivity.doExImportInternal: start sendEmail(localApp = true)....");
			executionResult = sendEmail(activity.emailAddressField.getText().toString(), true);
		}
		else if (activity.saveTargetButton.checked) {
			AppLogger.warn("Speedy", "ExImportActivity.doExImportInternal: start saveToFileSystem()....");
			String exportDirectoryPath = activity.directorySelection.getDirectoryPath(false);
			executionResult = new ExImportResult();
			executionResult.status = ExImportResult.RESULT_FINISHED_OK_DO_NOTHING;

			// The flag can already be set before any file work starts, in which case the run ends
			// with a warning and touches no directory.
			if (cancelled) {
				AppLogger.warn("Speedy", "ExImportActivity.saveToFileSystem: background thread is cancelled. Stop here." );
				Message2 message = Message2.newWarning();
				message.setResource(R.string.lbl_canceled);
				executionResult.result = message;
				executionResult.status = ExImportResult.RESULT_FINISHED_OK_DO_NOTHING;
			}
			else if (exportDirectoryPath.length() == 0) {
				AppLogger.warn("Speedy", "ExImportActivity.saveToFileSystem: directory path is empty. Stop here." );
				Message2 message = Message2.newError();
				message.setResource(R.string.txt_directoryPleaseSelect);
				executionResult.result = message;
				executionResult.status = ExImportResult.RESULT_FINISHED_OK_DO_NOTHING;
			}
			else {
				File exportDirectory = new File(exportDirectoryPath);
				// The label lets the cancel check inside the handler loop leave this whole block,
				// skipping the summary, protocol entries and media scan.
				saveToFileSystem:
				if (exportDirectory.exists() && exportDirectory.isDirectory() && exportDirectory.canRead() && exportDirectory.canWrite()) {
					// init progress state
					ProgressState progress = new ProgressState();
					for (AbstractHolder handler : activity.taskList) {
						if(handler.active) {
							progress.total++;
						}
					}
					// plus one for finishing
					progress.total++;

					// 2 = import, 1 = export
					if (activity.mode == 2) {
						ProtocolEntry.log(-1L, activity.getString(R.string.lbl_import),
								activity.getString(R.string.lbl_started), EntityType.NONE);
					}

					// run exchange handlers
					AppLogger.warn("Speedy", "ExImportActivity.saveToFileSystem: running handlers....");
					boolean anyErrors = false;
					String logDetails = "";
					boolean needsExportRestart = false;
					// The loop walks every handler, not only the active ones, because it also
					// clears each handler's active flag after its turn.
					for(AbstractHolder handler : activity.taskList) {
						if (cancelled) {
							AppLogger.warn("Speedy", "ExImportActivity.saveToFileSystem: background thread is cancelled. Stop here." );
							Message2 message = Message2.newWarning();
							message.setResource(R.string.lbl_canceled);
							executionResult.result = message;
							executionResult.status = ExImportResult.RESULT_FINISHED_OK_DO_NOTHING;
							break saveToFileSystem;
						}

						if (handler.active) {

							// advance progress
							progress.done++;
							String msgAction = (activity.mode == 1) ? activity
									.getString(R.string.lbl_export) : activity.getString(R.string.lbl_import);
							progress.message = msgAction + " " + handler.getKey() + " ...";
							// The same ProgressState object is posted each time, and
							// onProgressUpdate reads it later on the UI thread, so it may already
							// see newer values.
							publishProgress(progress);

							logDetails += ((logDetails.length() > 0) ? ", ": "")
									+ handler.format(activity.fileType, activity.datePicker.getDateInterval());

							// call background process
							if (activity.mode == 1) {
								AppLogger.debug("Start export of " + handler.getKey() + "...");
								handler.apply(exportDirectory.getAbsolutePath(), activity.fileType,
										activity.datePicker.getDateInterval(), false);
								AppLogger.debug("Finished export of " + handler.getKey() + ".");
							}
							else if (activity.mode == 2) {
								AppLogger.debug("Start import of " + handler.getKey() + "...");
								handler.update(exportDirectory.getAbsolutePath(), activity.fileType, false);
								AppLogger.debug("Finished import of " + handler.getKey() + ".");
							}

							// check for errors
							if (handler.getState().isError()) {
								anyErrors = true;
							}

							// Importing a database backup makes the run end with the restart
							// status.
							if (activity.mode == 2 && handler instanceof DatabaseBackup) {
								needsExportRestart = true;
							}
						}
						// Each handler the loop reaches ends inactive, so the rebuilt list shows
						// it unchecked. After a cancel break, the handlers not yet reached keep
						// their flag here.
						handler.active = false;
					}
					AppLogger.warn("Speedy", "ExImportActivity.saveToFileSystem: running handlers....done");

					// On any error, neither the finish protocol entry nor the final 100% update is
					// written.
					if(anyErrors) {
						Message2 message = Message2.newError();
						message.setText(activity.getString(R.string.txt_exportError));
						executionResult.result = message;
						executionResult.status = ExImportResult.RESULT_FINISHED_OK_DO_NOTHING;
					}
					else {
						if (activity.mode == 2) {
							ProtocolEntry.log(-1L, activity.getString(R.string.lbl_import),
									activity.getString(R.string.lbl_finished) + " (" + logDetails + ")", EntityType.NONE);
						}
						else if(activity.mode == 1) {
							ProtocolEntry.log(-1L, activity.getString(R.string.lbl_export),
									activity.getString(R.string.lbl_saved) + " " +
									exportDirectoryPath + " (" + logDetails + ")", EntityType.NONE);
						}

						// The progress jumps to done = total, which shows 100% with an empty
						// label.
						progress.done = progress.total;
						progress.message = "";
						publishProgress(progress);

						DBManager.cleanupCaches();
						if (activity.mode == 1) {
							// Only exports are passed to the media scanner, with the export
							// directory path.
							MediaScannerConnection.scanFile(activity, new String[] { exportDirectory.getAbsolutePath() }, null,
									null);
						}

						// A cancel that arrives after the last handler still turns the result into
						// a warning; the files are already written by then.
						if (cancelled) {
							Message2 message = Message2.newWarning();
							message.setResource(R.string.lbl_canceled);
							executionResult.result = message;
						}
						else {
							executionResult.result = Message2.newInfo();
						}

						if (needsExportRestart) {
							executionResult.status = ExImportResult.RESULT_FINISHED_OK_NEEDS_RESTART;
						}
						else {
							executionResult.status = ExImportResult.RESULT_FINISHED_OK_DO_NOTHING;
						}
					}
				}
				else {
					AppLogger.warn("Speedy", //
							"ExImportActivity.saveToFileSystem: directory '"
									+ exportDirectory.getAbsolutePath()
									+ "' is not readable/writable. Stop here.");
					Message2 message = Message2.newError();
					// $1 is replaced with the directory path and $2 with the fixed package text.
					message.setText(activity.getString(R.string.txt_directoryNotReadable).replace("$1",
							exportDirectory.getAbsolutePath()).replace("$2",
							"com.example.cashbox.demo"));
					executionResult.result = message;
					executionResult.status = ExImportResult.RESULT_FINISHED_OK_DO_NOTHING;
				}
			}
		} else {
			AppLogger.error("Speedy", "ExImportActivity.doExImportInternal: unknown method!!");
			executionResult = new ExImportResult();
			Message2 message = Message2.newError();
			message.setText("Internal error: unknown export/import method!");
			executionResult.result = message;
			executionResult.status = ExImportResult.RESULT_FINISHED_OK_DO_NOTHING;
		}

		AppLogger.warn("Speedy", "ExImportActivity.doInBackground: sleep 800ms...");
		// The result is held back for 800 ms, during which the last progress update stays on
		// screen.
		Utility.sleepMillis(800);
		AppLogger.warn("Speedy", "ExImportActivity.doInBackground: done");

		return executionResult;
	}

	@Override
	public void onProgressUpdate(ProgressState... progress) {
		super.onProgressUpdate(progress);

		if (activity.dialogHelper != null) {
			// Integer division rounds down: done 2 of total 3 gives 200/3 = 66%.
			int progressInPercent = progress[0].done * 100 / progress[0].total;
			activity.dialogHelper.setMessage(progressInPercent + "%" + "\n" + progress[0].message);
			activity.dialogHelper.setProgress(progressInPercent);
		}
	}

	@Override
	public void onPostExecute(ExImportResult result) {
		super.onPostExecute(result);
		AppLogger.warn("Speedy", "ExImportActivity.onPostExecute:...");

		// close progress dialog
		if (activity.dialogHelper != null) {
			// dismiss also runs the mode-0 dismiss listener, which only acts when the dialog's
			// result is 4.
			if (activity.dialogHelper.isShowing() && !activity.isFinishing()) {
				activity.dialogHelper.dismiss();
			}
		}

		// Warnings and errors are shown with duration 0; an info message is shown with 900 only
		// when its text is not empty.
		if (result.result.isWarningOrError()) {
			AppUtils.showMessageToast(activity, result.result, 0);
		} else {
			if (result.result.text.length() > 0) {
				AppUtils.showMessageToast(activity, result.result, 900);
			}
		}

		switch (result.status) {
			case ExImportResult.RESULT_FINISHED_OK_NEEDS_RESTART: {
				AlertDialog informationDialog = new AlertDialog(activity);
				informationDialog.setMessageResource(R.string.txt_importFinishApplication);
				informationDialog.setPositiveButtonResource(R.string.lbl_close);
				informationDialog.setCloseButtonVisible(false);
				// Mode 1 makes closing this notice start the exit activity with the restart extra.
				informationDialog.setOnDismissListener(new ExImportDismissListener(this, 1));
				informationDialog.show();
				break;
			}
			case ExImportResult.RESULT_FINISHED_OK_CLOSE_ACTIVITY: {
				activity.finish();
				break;
			}
			default: {
				// A new adapter over the same handler list shows the states and cleared checkboxes
				// left by the run; the execute button state is then refreshed.
				activity.listView.setAdapter(new ExImportAdapter(activity.taskList, activity.mode));
				activity.updateExecuteButton();
				break;
			}
		}
	}

	/**
	 * Exports the selected handlers to the cache directory and sends the files.
	 *
	 * @param localApp if true send with local app, else with server created email
	 */
	public ExImportResult sendEmail(final String emailDestinationAddress, final boolean localApp) {
		ExImportResult executionResult = new ExImportResult();
		// A cancel set before the call returns at once, before anything is written.
		if (cancelled) {
			Message2 message = Message2.newWarning();
			message.setResource(R.string.lbl_canceled);
			executionResult.result = message;
			executionResult.status = ExImportResult.RESULT_FINISHED_OK_DO_NOTHING;
			return executionResult;
		}

			// Files are always written to the app's cache directory; the send step later looks
			// them up there by name.
			File cacheDir = activity.getCacheDir();

			// $1 becomes the cashbox name and $2 the current time in the pattern dd.MM.yyyy
			// HH:mm.
			DateFormatter formatter = DateFormatFactory.forPattern("dd.MM.yyyy  HH:mm");
			String subject = activity.getString(R.string.txt_exportEmailSubject).replace("$1", SettingKey.CASHBOX_NAME.getString())
					.replace("$2", formatter.format(SystemClock2.now()));

			// Attach files to mail
			ArrayList<String> filename = new ArrayList<>();

			String emailText = "";
			emailText = emailText + subject + "\n\n" +
					activity.getString(R.string.txt_exportEmailText);

			// This path uses the same progress scheme as saving: one step per active handler plus
			// one finishing step.
			ProgressState progress = new ProgressState();

			for (AbstractHolder handler : activity.taskList) {
				if (handler.active) {
					progress.total++;
				}
			}
			// plus one for finishing
			progress.total++;

			String email_logDetails = "";


			boolean email_anyErrors = false;
			for (AbstractHolder handler : activity.taskList) {
				// Returning here leaves the handlers not yet reached marked active.
				if (cancelled) {
					AppLogger.warn("Speedy", "ExImportActivity.saveToFileSystem: background thread is cancelled. Stop here.");
					Message2 message = Message2.newWarning();
					message.setResource(R.string.lbl_canceled);
					executionResult.result = message;
					executionResult.status = ExImportResult.RESULT_FINISHED_OK_DO_NOTHING;
					return executionResult;
				}
				if (handler.active) {

					progress.done++;
					String msgAction = (activity.mode == 1) ? activity
							.getString(R.string.lbl_export) : activity.getString(R.string.lbl_import);
					progress.message = msgAction + " " + handler.getKey() + " ...";
					publishProgress(progress);

					email_logDetails += ((email_logDetails.length() > 0) ? ", ": "")
							+ handler.format(activity.fileType, activity.datePicker.getDateInterval());

					// This path always calls apply, whatever the mode, and clears the handler's
					// active flag right after.
					handler.apply(cacheDir.getAbsolutePath(), activity.fileType, activity.datePicker.getDateInterval(), false);
					handler.active = false;
					if (handler.getState().isError()) {
						email_anyErrors = true;
					}
					// The handler's format result is used as the file name inside the cache
					// directory, both for the share URIs and for the mail attachments.
					filename.add(handler.format(activity.fileType, activity.datePicker.getDateInterval()));
					emailText += "\n - " + handler.getKey();
				}
			}

			// Any handler error stops the run before anything is sent, and no protocol entry is
			// written.
			if (email_anyErrors) {
				Message2 message = Message2.newError();
				message.setText(activity.getString(R.string.txt_exportError));
				executionResult.result = message;
				executionResult.status = ExImportResult.RESULT_FINISHED_OK_DO_NOTHING;
				return executionResult;
			}

			emailText += "\n\n";

			if (cancelled) {
				Message2 message = Message2.newWarning();
				message.setResource(R.string.lbl_canceled);
				executionResult.result = message;
				executionResult.status = ExImportResult.RESULT_FINISHED_OK_DO_NOTHING;
				return executionResult;
			}

			// The share path turns each file into a ShareFileProvider URI for
			// CommonUtils.shareContent; the other path sends the files as attachments through the
			// server, using account and device values read from the settings.
			if (localApp) {
				progress.done = progress.total;
				progress.message = activity.getString(R.string.lbl_share);
				publishProgress(progress);

				ArrayList<Uri> uris = new ArrayList<>();
				for (String file : filename) {
					uris.add(ShareFileProvider.buildShareUri(activity, file));
				}
				Message2 message = CommonUtils.shareContent(activity, emailDestinationAddress, null, subject, emailText, uris);
				executionResult.result = message;

				ProtocolEntry.log(-1L, activity.getString(R.string.lbl_export),
						activity.getString(R.string.lbl_shared) + " (" + email_logDetails + ")",
						EntityType.NONE);
			}
			else {
				progress.done = progress.total;
				progress.message = activity.getString(R.string.lbl_sendingEmail);
				publishProgress(progress);

				String baseUrl = SettingKey.SERVICE_SERVER_BASEURL.getString();
				String allCerts = SettingKey.TRUSTED_SERVER_CERTIFICATES.getString();
				String username = SettingKey.SERVICE_ACCOUNT_NAME.getString();
				String password = SettingKey.SERVICE_ACCOUNT_PASSWD.getString();
				String deviceIdentifier = SettingKey.APP_UUID.getString();
				String fromAddress = SettingKey.EMAIL_SENDER_ADDRESS.getString();

				String folderName = cacheDir.getAbsolutePath();
				ArrayList<File> files = new ArrayList<>();
				for (String file : filename) {
					files.add(new File(folderName, file));
				}
				Message2 result = CommonUtils.sendMailViaServer(activity, baseUrl, allCerts, username, password, deviceIdentifier, fromAddress, //
						emailDestinationAddress, null, subject, emailText, "", CommonUtils.makeAttachments(files));
				executionResult.result = result;

				// The protocol entry is written whatever message the server call returned.
				ProtocolEntry.log(-1L, activity.getString(R.string.lbl_export),
						activity.getString(R.string.lbl_sent) + " " + emailDestinationAddress + " (" + email_logDetails + ")",
						EntityType.NONE);
			}

			// Only an info result closes the activity; a warning or error keeps the screen open.
			if (executionResult.result.isInfo()) {
				executionResult.status = ExImportResult.RESULT_FINISHED_OK_CLOSE_ACTIVITY;
			}
			else {
				executionResult.status = ExImportResult.RESULT_FINISHED_OK_DO_NOTHING;
			}

			return executionResult;
		}
	}
