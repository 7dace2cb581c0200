package app.archive;

import com.pepperm.cashbox.demo.R;

import app.async.SystemClock2;

import app.log.AppLogger;

import app.files2.Message2;
import app.files2.Utility;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.sync.ServiceSyncManager;

import app.settings3.LicenseManager;

import org.json.JSONObject;

import app.settings3.SettingKey;
import app.settings3.BrandConfig;

import app.helper.DbUtility;
import app.network.NetworkHttpRequest;
import app.network.NetworkManager;
import app.ui.helpers.AppUtils;
import time.DateTime;

/**
 * Manager that regularly archives (cleans up) old database entries.
 * Entries older than a cut-off date are collected, compared with the server
 * and finally deleted on the client.
 */
public final class ServiceArchiveManager {

	/**
	 * Singleton instance.
	 */
	public static ServiceArchiveManager instance;

	/**
	 * Creates the shared instance on the first call and returns that same instance on every later
	 * call.
	 */
	public static ServiceArchiveManager getInstance() {
		if (instance == null) {
			instance = new ServiceArchiveManager();
		}
		return instance;
	}


	// ----------------------------------------------------------------------------------------

	/**
	 * Contains the archive steps!
	 */
	public final ArrayList<ServiceArchive> steps = new ArrayList<>();


	/**
	 * Entries collected in step 1 which are sent to the server.
	 */
	public final ArrayList<ArchiveBatch> pendingEntries = new ArrayList<>();

	/**
	 * running flag
	 */
	public final AtomicBoolean running = new AtomicBoolean(false);


	/**
	 * Status message.
	 */
	public final Message2 progress = Message2.newInfo();


	/**
	 * Counter for modified entries:
	 */
	public long archivedCount = 0;

	/**
	 * Counter for errors:
	 */
	public long errorCount = 0;


	/**
	 * Registers the archive steps.
	 */
	public ServiceArchiveManager() {
		// All three phases walk this list in this order: collecting entries, deleting client data
		// and comparing the server response.
		steps.clear();
		steps.add(new ServiceArchiveByType(1));
		steps.add(new ServiceArchiveByType(0));
		steps.add(new ServiceArchiveByType(6));
		steps.add(new ServiceArchiveByType(5));
		steps.add(new ServiceArchiveByType(4));
		steps.add(new ServiceArchiveByType(3));
		steps.add(new ServiceArchiveByType(7));
		steps.add(new ProtocolArchive());
		steps.add(new ServiceArchiveByType(2));
	}


	/**
	 * Returns false when archiving or sync is switched off, or when the last run was less than 24
	 * hours ago. Each refusal sets the progress message and resets both counters to 0.
	 */
	public boolean canArchive() {
		if (!SettingKey.SERVICE_ARCHIVE_ENABLED.getBoolean()) {
			progress.setInfo();
			progress.setText("Die Archivierung ist ausgeschaltet");
			archivedCount = 0;
			errorCount = 0;
			return false;
		}
		if (!SettingKey.SERVICE_SYNC_ENABLED.getBoolean()) {
			progress.setWarning();
			progress.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_servicesNoSync));
			archivedCount = 0;
			errorCount = 0;
			return false;
		}

		// Only run once per 24 hours!
		long lastRunTimestamp = SettingKey.SERVICE_ARCHIVE_LAST_RUN.getLong();
		long nextRunTimestamp = System.currentTimeMillis();
		long delta = nextRunTimestamp - lastRunTimestamp;
		// 86400000 ms is 24 hours. If the last run was at 10:00, a call at 09:00 the next day
		// waits until 10:00. A last-run time in the future gives a negative delta, so archiving
		// runs anyway.
		if (delta > 0 && delta < 86400000L) {
			long nextArchiveTimestamp = SettingKey.SERVICE_ARCHIVE_LAST_RUN.getLong() + 86400000L;
			DateTime nextArchive = new DateTime(nextArchiveTimestamp);
			progress.setInfo();
			progress.setText("Warte auf den nächsten Archivierungszyklus... (am "+nextArchive.format(Utility.dotDateTimeSeconds)+")");
			archivedCount = 0;
			errorCount = 0;
			return false;
		}

		return true;
	}

	public void execute() {

		//Perform checks for availability
		if (!canArchive()) {
			return;
		}

		// Only one run at a time. Every return after this point has to reset running to false, or
		// later calls are ignored.
		if(!running.compareAndSet(
				/* expectedValue */ false,
				/* newValue */ true)) {
			AppLogger.error("ServiceArchive_Manager.execute: already running. Ignore this archiving request!");
			return;
		}

		// This only logs a warning; archiving goes ahead without sync.
		if (!ServiceSyncManager.isEnabled() || !ServiceSyncManager.isRunning()) {
			AppLogger.error("ServiceArchive_Manager.execute: cloud sync is not running! Archiving may not work as expected (to-be-resynced entities will not be resynced)!");
		}


		AppLogger.debug("----- ServiceArchive_Manager started" + ".... -----");

		/**
		 * calculate a cut-off date
		 */
		DateTime cutOff = SystemClock2.getCurrentTime().minusDays(SettingKey.SERVICE_ARCHIVE_RETENTION_DAYS.getInt());
		// The cut-off is now minus SERVICE_ARCHIVE_RETENTION_DAYS. With 30 days on 31 March, the
		// cut-off falls on 1 March.
		AppLogger.warn("ServiceArchive_Manager.step1CollectEntityIDs: cut-off date is "+cutOff.format(Utility.dotDateTimeMinutes));


		/**
		 * STEP 1 searching the entities
		 */
		pendingEntries.clear();
		// A null batch means the step has nothing to archive. An exception in any step ends the
		// run before the server is called and before anything is deleted.
		for (ServiceArchive step : steps) {
			try {

				ArchiveBatch batch = step.collectEntries(cutOff);
				if (batch != null) {
					pendingEntries.add(batch);
				}
			}
			catch (Exception e) {
				// Show fail message:
				progress.setError();
				progress.setText(e.getClass()+(e.getMessage()!=null?" "+e.getMessage():""));
				AppLogger.wtf("ServiceArchive_Manager.step1CollectEntityIDs: error when calling executor: "+e.getClass()+" "+e.getMessage());
				running.set(false);
				return;
			}
		}


		/**
		 * STEP 1.1 checking
		 */
		if(pendingEntries.isEmpty()) {
			// Client rows are deleted only in a run where no step collects entries. A run that
			// finds entries only asks the server and compares, and deletion follows in a later
			// call. The last-run time is stored only on this path.
			AppLogger.debug("ServiceArchive_Manager.step1CollectEntityIDs: no more relevant DB entries found. Proceed with step3DeleteClientData ...");

			long archiveDeletions = 0;
			for (ServiceArchive step : steps) {
				try {
					// A failing step ends the run. Rows already deleted by earlier steps stay
					// deleted, and because no last-run time is stored, the next call tries again.
					archiveDeletions += step.deleteClientData();
				}
				catch (Exception e) {
					// Show fail message:
					progress.setError();
					progress.appendText(e.getClass()+(e.getMessage()!=null?" "+e.getMessage():""));
					AppLogger.wtfException("ServiceArchive_Manager.step3DeleteClientData: error ", e);
					running.set(false);
					return;
				}
			}

			// Show success message:
			progress.setInfo();
			progress.setText(archiveDeletions + " Datenbankeinträge archiviert!");

			// This is read before it is overwritten below, so the message shows the previous run.
			// A value of 0 means archiving has never completed.
			if(SettingKey.SERVICE_ARCHIVE_LAST_RUN.getLong() > 0) {
				progress.appendText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_servicesArchiveLastRun)
						.replace("$1", new DateTime(SettingKey.SERVICE_ARCHIVE_LAST_RUN.getLong()).format(Utility.dotDateTimeSeconds)));
			}

			// Store timestamp of last run:
			SettingKey.SERVICE_ARCHIVE_LAST_RUN.setLong(System.currentTimeMillis());

			// Reset counts:
			archivedCount = 0;
			errorCount = 0;

			// Write status info to log:
			AppLogger.debug("----- ServiceArchive_Manager finished ("+archiveDeletions+" entries deleted) -----");

			// Allow archiving running again:
			running.set(false);
			return;
		} else {
			AppLogger.debug("ServiceArchive_Manager.step1CollectEntityIDs: relevant DB entries for archiving found. Proceed with step2CompareEntityTimestamps ...");
		}


		// Build JSON-Object for sync record
		JSONObject syncRequest = new JSONObject();		// the entire thing
		NetworkHttpRequest httpRequest = new NetworkHttpRequest();
		httpRequest.setTimeoutSeconds(SettingKey.SERVICE_SERVER_TIMEOUT.getInt());

		/**
		 * STEP 1.2 formatting it as JSON object.
		 */
		try {
			// Add sync record to JSON object:
			JSONObject syncChangesJson = new JSONObject();												// list of entity types and select options for that type
			// There is one JSON entry per batch, keyed by table name. A second batch with the same
			// table name replaces the first.
			for(ArchiveBatch batch : pendingEntries) {
				JSONObject entitiesJson = new JSONObject();
				entitiesJson.put("serverData", true);
				entitiesJson.put("selectFields", batch.columns);
				entitiesJson.put("selectCond", batch.conditions);
				entitiesJson.put("selectLimit", batch.limit);
				syncChangesJson.put(batch.tableName, entitiesJson);
			}
			syncRequest.put("syncData", syncChangesJson);
		}
		catch (Exception e) {
			// Show fail message:
			AppLogger.wtfException("ServiceArchive_Manager.step2CompareEntityTimestamps: failed!",e);
			// Allow archiving running again:
			running.set(false);
			progress.setError();
			progress.setText(	"Archiving interner Fehler " +
								e.getClass()+" "+e.getMessage());
			// Allow archiving running again:
			running.set(false);
			return;
		}

		AppLogger.warn("ServiceArchive_Manager.step2CompareEntityTimestamps: call server...");

		// constructs the sync server URL
		StringBuilder url = new StringBuilder();
		// The query string identifies the account, device and license. The selection built above
		// is sent as the request body.
		url.append(SettingKey.SERVICE_SERVER_BASEURL.getString());
		url.append("/srvSyncDataReadWrite.php?accountName=");
		url.append(NetworkManager.urlEncode(SettingKey.SERVICE_ACCOUNT_NAME.getString()));
		url.append("&accountPasswd=");
		url.append(NetworkManager.urlEncode(SettingKey.SERVICE_ACCOUNT_PASSWD.getString()));
		url.append("&appUUID=");
		url.append(SettingKey.APP_UUID.getString());
		url.append("&description=");
		url.append(NetworkManager.urlEncode(SettingKey.CASHBOX_NAME.getString()));
		url.append("&deviceID=");
		url.append(NetworkManager.urlEncode(LicenseManager.getDeviceId()));
		url.append("&appNamespace=");
		url.append(NetworkManager.urlEncode("com.samplevendor.cashbox.demo"));
		url.append("&appVersionCode=40402000&appVersionInfo=");
		url.append(NetworkManager.urlEncode(DbUtility.requireContext().getString(BrandConfig.APP_NAME_RES)+" ("+DbUtility.requireContext().getString(R.string.lbl_version)+" 4.4.20)"));
		url.append("&cashboxID=").append(SettingKey.CASHBOX_ID.getLong());
		url.append("&licenseKey=");
		url.append(NetworkManager.urlEncode(LicenseManager.getLicenseKey()));
		url.append("&grantLockEntityTypes=")
				.append(NetworkManager.urlEncode(SettingKey.SERVICE_SYNC_GRANTLOCK_ENTITYTYPES.getString()));
		url.append("&numberRangeMin=").append(SettingKey.NUMBER_RANGE_MIN_ID.getLong());
		url.append("&numberRangeMax=").append(SettingKey.NUMBER_RANGE_MAX_ID.getLong());

		java.nio.charset.Charset encoding = NetworkManager.UTF8_CHARSET;

		// TLS is set up for the base URL before the request is sent.
		NetworkManager.getInstance().enableTLS(SettingKey.SERVICE_SERVER_BASEURL.getString(),null,false);
		// Send HTTP request to server and obtain server response:
		String serverResponse = httpRequest.request(url.toString(),encoding, syncRequest.toString());

		int serverStatusCode = httpRequest.lastResponseCode;
		// Any status other than 200 ends the run, and nothing has been deleted at this point.
		if (serverStatusCode != 200) {
			AppLogger.error("ServiceArchive_Manager.step2CompareEntityTimestamps: server response received. Error " + serverStatusCode + " " + httpRequest.getLastResponseMessage());
			running.set(false);
			progress.setError();
			progress.setText(serverStatusCode + " " + httpRequest.getLastResponseMessage());
			return;
		} else {
			AppLogger.warn("ServiceArchive_Manager.step2CompareEntityTimestamps: server response successfully received");
		}


		/**
		 * STEP 2.1 lookup the timestamps and the locks
		 */

		// Parse the server response and let each step compare the received data:
		JSONObject syncData = null;
		Exception exception = null;
		try {
			// If the response has no "syncData", syncData stays null. Each lookup below then
			// throws and is swallowed, so every worker is skipped and the result is reported as
			// success.
			JSONObject serverResponseStructure = new JSONObject(serverResponse);
			syncData = serverResponseStructure.optJSONObject("syncData");

			// Route received records to workers for further processing:
			for (ServiceArchive worker : steps) {
				try {
					String entityType = worker.getSyncTableName();
					JSONObject jsonPayload = null;
					try {
						// Find sync block for correct worker:
						jsonPayload = syncData.getJSONObject(entityType);
					} catch (Exception e) {
						// no block for this entity type (or no "syncData" at all), therefore skip it.
					}
					if (jsonPayload == null) {
						// no received records for this worker, therefore skip this worker.
						continue;
					}

					// delegate timestamp comparisons
					worker.compareTimestamps(AppUtils.getJsonArrayOrEmpty(jsonPayload, "serverData"));
					// The totals add to whatever earlier runs left. They are reset only by a
					// refusal in canArchive or after a deletion pass.
					archivedCount += worker.archivedCount;
					errorCount += worker.errorCount;
				} catch (Exception e) {
					progress.setError();
					progress.appendText(e.getClass() + (e.getMessage() != null ? " " + e.getMessage() : ""));

					// Write error message
					String message = "ServiceArchive_Manager.step2CompareEntityTimestamps: error during compare: " + e.getClass() + " " + e.getMessage();
					AppLogger.wtf(message);
					// The first failing worker stops the loop, and the workers after it are not
					// compared in this run.
					exception = e;
					break;
				}

			}
		} catch (Exception e) {
			// On any exception during JSON parsing, the request will be seen as failed.
			exception = e;

			// Write error message
			String message = "Exception "+e.getClass()+". "+e.getMessage()+". HTTP response: "+serverResponse;
			AppLogger.wtf("ServiceArchive_Manager.step2CompareEntityTimestamps: " + message);
			progress.setError();
			// A response that cannot be parsed is shown as HTTP 500, even though the server
			// answered with 200.
			progress.setText("500 " + NetworkManager.httpStatusMessage(500, null));
		}
		// The success text is shown only when no exception occurred. Errors counted by the workers
		// switch it back to error state.
		if(exception == null) {
			// Show success message:
			progress.setInfo();
			progress.setText(archivedCount+" Einträge für Archivierung vorgemerkt.");
			if (errorCount > 0) {
				progress.setError();
				progress.appendText(errorCount + " Fehler aufgetreten!");
			}
		}
		// Every path that reaches the end releases the running flag, including after exceptions.
		running.set(false);
	}



}
