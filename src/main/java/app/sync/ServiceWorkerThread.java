/*
 * Background thread that runs one of two loops, chosen by the constructor: a periodic server sync
 * for the sync service, or a Bluetooth RFCOMM accept loop for the HTTP server service. In sync
 * mode runSync builds an authenticated request URL, gathers the changed rows of every adapter in
 * ServiceSyncManager.adapters into one JSON payload, posts it, hands each table's part of the
 * response back to its adapter and then resets the IsChangedLocally=-3 marks. Progress and errors
 * are written into the service's syncTrigger fields and pushed to the UI through notifyStatus. The
 * worker field holds an ExternalOrderHandler in sync mode and a ThreadPoolExecutor in Bluetooth
 * mode, and service is cast to match, so each loop works only with the constructor that selects
 * it.
 */
package app.sync;

import static app.log.AppLogger.debugSpeedy;
import static app.log.AppLogger.error;
import static app.log.AppLogger.errorTagged;
import static app.log.AppLogger.warnTagged;
import static app.log.AppLogger.wtfException;
import static app.log.AppLogger.wtfTagged;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Context;

import com.brideto.cashbox.model.network.ServiceSync_Service;
import com.brideto.devicedriverlib.bluetoothhttpserver.BluetoothHttpServerService;
import com.pepperm.cashbox.demo.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.archive.ServiceArchiveManager;
import app.async.SystemClock2;
import app.files2.Utility;
import compat.PermissionCompat;
import app.db.CashboxDbHelper;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import http.HttpConnection;
import app.network.NetworkHttpRequest;
import app.network.NetworkManager;
import app.settings3.BrandConfig;
import app.settings3.LicenseManager;
import app.settings3.ProgressListener;
import app.settings3.SettingKey;

/**
 * Thread-Implementierung für das {@link ServiceSync_Service} und den {@link BluetoothHttpServerService}.
 */
public final class ServiceWorkerThread extends Thread {
    /** Serviceinstanz. */
    public final Service service;

    /**
     * Sync-mode constructor: mode 0 sends run() into the sync loop, and worker becomes the handler
     * that prints external order vouchers after each sync, built from the second service
     * reference.
     */
    public ServiceWorkerThread(final ServiceSync_Service service, final ServiceSync_Service orderService) {
        mode = 0;
        this.service = service;
        worker = new ExternalOrderHandler(orderService);
    }

    /**
     * Typed as Object because its class depends on mode; each loop casts it to the type its
     * constructor stored, and any other cast throws ClassCastException.
     */
    public final Object worker;

    /**
     * Führt die Arbeitsschritte des Serversync durch.
     * <p>
     * - Sammeln der Änderungen in den einzelnen Sync-Handlern (DAOs)<br>
     * - Abschicken der Daten über HTTP an den Server<br>
     * - Aktualisierung der Datenbank mit den geänderten Stammdaten, Journaldaten und Zählungen<br>
     */
    public void runSync() {
        // Without licensed feature 4, or with an empty account name or password, the method
        // returns at once and leaves the status untouched.
        if (!LicenseManager.hasLicensedFeature(4) ||
            SettingKey.SERVICE_ACCOUNT_NAME.getString().length() == 0 ||
            SettingKey.SERVICE_ACCOUNT_PASSWD.getString().length() == 0) {
            return;
        }

        // Offline is detected before any adapter runs, so no rows are packed and none have to be
        // restored; the status gets error type 3 with code 444 and stage 7.
        if (!NetworkManager.getInstance().isConnected()) {
            errorTagged("Speedy",
                    "ServiceSync: no network available. Do nothing!");
            final ServiceSync_Service syncService = (ServiceSync_Service) this.service;
            syncService.syncTrigger.status.setType(3);
            syncService.syncTrigger.status.setText(
                    "444 " +
                    NetworkManager.httpStatusMessage(444, null));
            syncService.syncTrigger.batchLimit = 444;
            syncService.syncTrigger.minimumSyncs = 7;
            notifyStatus(syncService.syncTrigger.minimumSyncs);
            return;
        }

        // The timeout comes from SERVICE_SYNC_TIMEOUT_SECS and applies to the single request sent
        // further down.
        final NetworkHttpRequest http = new NetworkHttpRequest();
        http.setTimeoutSeconds(SettingKey.SERVICE_SYNC_TIMEOUT_SECS.getInt());

        final StringBuilder httpString = new StringBuilder();
        // Shared list handed to every adapter while it builds its payload; if preparation or the
        // request fails, each listener in it gets onProgress(-1).
        final ArrayList<ProgressListener> entities = new ArrayList<ProgressListener>();
        final JSONObject jsonRequestData = new JSONObject();
        final JSONObject jsonSyncData = new JSONObject();

        warnTagged("Speedy", "------------- Sync started -------------------");
        // Descriptions of the adapters that contributed data; after a successful response these
        // strings are used directly as table names when the -3 marks are reset to 0.
        final ArrayList<String> processedTables = new ArrayList<>();
        final String request;
        // Everything up to the finished payload sits in this try, so a failure in the URL, an
        // adapter or the stored timestamps all end in the same status-500 branch.
        try { // Bereite den HTTP-Request vor
            ((ServiceSync_Service) this.service).syncTrigger.minimumSyncs = 2;
            notifyStatus(((ServiceSync_Service) this.service).syncTrigger.minimumSyncs);
            // The query string carries the account credentials, device and license identity, the
            // lock entity types and the local number range; the text values pass through
            // urlEncode.
            httpString.append(SettingKey.SERVICE_SERVER_BASEURL.getString()).append("/srvSyncDataReadWrite.php");
            httpString.append("?accountName=");
            httpString.append(NetworkManager.urlEncode(SettingKey.SERVICE_ACCOUNT_NAME.getString()));
            httpString.append("&accountPasswd=");
            httpString.append(NetworkManager.urlEncode(SettingKey.SERVICE_ACCOUNT_PASSWD.getString()));
            httpString.append("&appUUID=");
            httpString.append(SettingKey.APP_UUID.getString());
            httpString.append("&description=");
            httpString.append(NetworkManager.urlEncode(SettingKey.CASHBOX_NAME.getString()));
            httpString.append("&deviceID=");
            httpString.append(NetworkManager.urlEncode(LicenseManager.getDeviceId()));
            httpString.append("&appNamespace=");
            httpString.append(NetworkManager.urlEncode("com.pepperm.cashbox.demo"));
            httpString.append("&appVersionCode=");
            httpString.append(40402000);
            httpString.append("&appVersionInfo=");
            httpString.append(NetworkManager.urlEncode(
                    DbUtility.requireContext().getString(BrandConfig.APP_NAME_RES) + " (" + DbUtility.requireContext().getString(R.string.lbl_version) + " 4.4.20)"));
            httpString.append("&cashboxID=");
            httpString.append(SettingKey.CASHBOX_ID.getLong());
            httpString.append("&licenseKey=");
            httpString.append(NetworkManager.urlEncode(LicenseManager.getLicenseKey()));
            httpString.append("&grantLockEntityTypes=");
            httpString.append(NetworkManager.urlEncode(SettingKey.SERVICE_SYNC_GRANTLOCK_ENTITYTYPES.getString()));
            httpString.append("&numberRangeMin=");
            httpString.append(SettingKey.NUMBER_RANGE_MIN_ID.getLong());
            httpString.append("&numberRangeMax=");
            httpString.append(SettingKey.NUMBER_RANGE_MAX_ID.getLong());
            request = httpString.toString();

            NetworkManager.getInstance().enableTLS(SettingKey.SERVICE_SERVER_BASEURL.getString(), null, false);

            //
            // Hole alle benötigten geänderten Daten in der DB über die Sync-Adapter
            //
            for (final CashboxUtils cashboxUtils : ServiceSyncManager.adapters) {
                // Each adapter gets the shared entities list and the service's syncPaused flag; a
                // null or empty object leaves its table out of the request.
                final JSONObject tableData = cashboxUtils.buildJsonPayload(entities, ((ServiceSync_Service) this.service).syncPaused);
                if (tableData != null && tableData.length() > 0) {
                    jsonSyncData.put(cashboxUtils.getLabel(), tableData);
                    // A description counts only if it has at least one non-whitespace character,
                    // and the break adds it once; e.g. "Protocol" is added once and a blank
                    // description is skipped.
                    for (final char c : cashboxUtils.getDescription().toCharArray()) {
                        if (!Character.isWhitespace(c)) {
                            processedTables.add(cashboxUtils.getDescription());
                            break;
                        }
                    }
                }
            }

            // With nothing to send no request is made, and the status is set just as after a
            // successful sync: type 1, empty text, batchLimit 200, stage 6.
            if (jsonSyncData.length() == 0) {
                final ServiceSync_Service syncService = (ServiceSync_Service) this.service;
                syncService.syncTrigger.status.setType(1);
                syncService.syncTrigger.status.setText("");
                syncService.syncTrigger.batchLimit = 200;
                syncService.syncTrigger.minimumSyncs = 6;
                notifyStatus(syncService.syncTrigger.minimumSyncs);
                return;
            }

            jsonRequestData.put("syncData", jsonSyncData);
            // The stored per-table timestamps are sent only when the setting contains '{'; any
            // other value counts as no history, and malformed JSON throws into the catch below.
            final String cachedLastSyncDateTimes = SettingKey.SERVICE_SYNC_LAST_SYNC_SERVER.getString();
            if (cachedLastSyncDateTimes.contains("{")) {
                jsonRequestData.put("lastSyncDateTimes", new JSONObject(cachedLastSyncDateTimes));
            }

            // The attempt timestamp is set only once the payload is complete, just before the
            // request goes out.
            SettingKey.SERVICE_SYNC_LAST_SYNC_ATTEMPT_TIMESTAMP.setTimestamp(SystemClock2.getCurrentTime());
        } catch (final Exception ex) {
            // Failure while preparing: lastResult gets the current UTC time and the status shows
            // 500 with the exception message.
            wtfException("Service Sync: exception.", ex);
            final ServiceSync_Service syncService = (ServiceSync_Service) this.service;
            syncService.syncTrigger.lastResult = SystemClock2.getCurrentUtcTime();
            syncService.syncTrigger.status.setType(3);
            syncService.syncTrigger.status.setText(
                    "500 " +
                    NetworkManager.httpStatusMessage(500, null) +
                    "  (" + ex.getMessage() + ")");
            syncService.syncTrigger.batchLimit = 500;

            warnTagged("Speedy", "ServiceSync: call setIsChangedLocally(true) on each affected entity.....");
            // Every collected listener gets onProgress(-1) in one transaction under
            // CashboxDbHelper.lock, so all the row updates are committed together.
            synchronized (CashboxDbHelper.lock) {
                CashboxDbHelper.openTransaction();
                for (final ProgressListener progressListener : entities) {
                    progressListener.onProgress(-1);
                }
                CashboxDbHelper.commitTransaction(false);
            }
            return;
        }

        ///
        // Request abschicken
        ///
        if (entities.isEmpty()) {
            ((ServiceSync_Service) this.service).syncTrigger.minimumSyncs = 4;
        } else {
            ((ServiceSync_Service) this.service).syncTrigger.minimumSyncs = 3;
        }
        // Stage 4 is reported when no listener was collected and stage 3 otherwise, just before
        // the blocking request.
        notifyStatus(((ServiceSync_Service) this.service).syncTrigger.minimumSyncs);

        final long timeSyncStarted = System.currentTimeMillis();
        // Blocking POST with the JSON payload as body; the response text is parsed only when
        // lastResponseCode is 200.
        final String jsonResponseText = http.request(request, NetworkManager.UTF8_CHARSET, jsonRequestData.toString());
        final long timeSyncFinished = System.currentTimeMillis() - timeSyncStarted;

        // The duration is measured around the request alone; e.g. 2500 ms is logged at error level
        // as slow, 800 ms as a warning.
        if (timeSyncFinished > 2000L) {
            errorTagged("Speedy",
                    "ServiceSync: call server finished (slow server response of " + timeSyncFinished + " msec!)");
        } else {
            warnTagged("Speedy",
                    "ServiceSync: call server finished (" + timeSyncFinished + " msec)");
        }

        /*
         * Untersuche die HTTP-Response - sollte JSON-Daten beinhalten... ansonsten ist das Sync gescheitert
         */
        if (http.lastResponseCode != 200) {
            // Any code other than 200 puts that code and its message into the status, copies the
            // code into batchLimit (e.g. 503), restores every listener with onProgress(-1) in one
            // transaction and ends with stage 7.
            errorTagged("Speedy",
                    "ServiceSync: server response received. Error " + http.lastResponseCode + " " + http.getLastResponseMessage());
            final ServiceSync_Service syncService = (ServiceSync_Service) this.service;
            syncService.syncTrigger.status.setType(3);
            syncService.syncTrigger.status.setText(http.lastResponseCode + " " + http.getLastResponseMessage());
            syncService.syncTrigger.batchLimit = http.lastResponseCode;
            warnTagged("Speedy", "ServiceSync: call setIsChangedLocally(true) on each affected entity.....");
            synchronized (CashboxDbHelper.lock) {
                CashboxDbHelper.openTransaction();
                for (final ProgressListener progressListener : entities) {
                    progressListener.onProgress(-1);
                }
                CashboxDbHelper.commitTransaction(false);
            }
            warnTagged("Speedy", "ServiceSync: call setIsChangedLocally(true) done.");
            syncService.syncTrigger.minimumSyncs = 7;
            notifyStatus(syncService.syncTrigger.minimumSyncs);

        } else {
            ((ServiceSync_Service) this.service).syncTrigger.minimumSyncs = 5;
            notifyStatus(((ServiceSync_Service) this.service).syncTrigger.minimumSyncs);
            /*
             * Parse die JSON-Response
             */
            try {
                // The response must contain the meta, syncData and syncStats objects; if one is
                // missing getJSONObject throws and the outer catch sets status 500.
                final JSONObject jsonData = new JSONObject(jsonResponseText);
                final JSONObject jsonMeta = jsonData.getJSONObject("meta");
                final JSONObject jsonReceivedSyncData = jsonData.getJSONObject("syncData");
                final JSONObject jsonSyncStats = jsonData.getJSONObject("syncStats");

                //
                // Überprüfe zwischen Server-Version und lokaler Version, ob das Versionslevel noch passt....
                //
                int serverVersionCode = jsonMeta.optInt("serverVersionCode", 0);
                // A server version code below 404000, including a missing one that defaults to 0,
                // stops the sync before any adapter sees the received data.
                if (serverVersionCode < 404000) {
                    wtfTagged("Speedy",
                            "Service Sync receive: server version too old (" +
                                    jsonMeta.optInt("serverVersionCode", 0) + ", " +
                                    jsonMeta.optString("serverVersionName", "?") +
                                    ")");
                    final ServiceSync_Service syncService = (ServiceSync_Service) this.service;
                    syncService.syncTrigger.lastResult = SystemClock2.getCurrentUtcTime();
                    syncService.syncTrigger.status.setType(3);

                    // Resource: txt_servicesSyncServerVersionTooOld
                    final String txt = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_servicesSyncServerVersionTooOld);
                    // The message takes the server's version name for $1 ("1.1" if absent) and the
                    // fixed local version string for $2.
                    syncService.syncTrigger.status.setText(txt
                            .replace("$1", jsonMeta.optString("serverVersionName", "1.1"))
                            .replace("$2", "4.4.0"));
                    syncService.syncTrigger.batchLimit = 503;
                    syncService.syncTrigger.minimumSyncs = 7;
                    notifyStatus(syncService.syncTrigger.minimumSyncs);
                    warnTagged("Speedy", "------------- Sync finished -------------------");
                    return;
                }

                //
                // Starte die Synchronisation über die jeweiligen Sync-Handler
                //
                warnTagged("Speedy",
                        "ServiceSync: process received data (update local entities/DB)... " +
                                "server runtimeSecs: " + jsonData.getString("runtimeSecs"));

                // Each adapter gets only the part of the response under its own label, plus the
                // shared stats and the service's syncTrigger; tables missing from the response are
                // skipped.
                for (final CashboxUtils cashboxUtils : ServiceSyncManager.adapters) {
                    try {
                        final JSONObject dataForTable = jsonReceivedSyncData.optJSONObject(cashboxUtils.getLabel());
                        if (dataForTable != null) {
                            cashboxUtils.sendRequest(dataForTable, jsonSyncStats, ((ServiceSync_Service) this.service).syncTrigger);
                        }
                    } catch (final Exception ex) {
                        // A failing adapter is logged with its class and the exception, then
                        // rethrown, so later adapters are not run and the outer catch reports
                        // status 500.
                        final String txt = "Service Sync receive: sync handler " +
                                cashboxUtils.getClass().getName() + " failed with " +
                                ex.getClass().getName() + " " + ex.getMessage();
                        wtfTagged("Speedy", txt);
                        throw ex;
                    }
                }

                // Synchronisation war erfolgreich - setze IsChangedLocally=-3 in den gesendeten Tabellen wieder auf 0 zurück
                final ContentValues values = new ContentValues(1);
                values.put("IsChangedLocally", 0);

                // Runs only after every adapter has processed its data: rows still marked -3 in
                // each contributing table are set back to 0.
                for (String table : processedTables) {
                    CashboxDbHelper.getCheckedDatabase(false).update(table, values, "IsChangedLocally=-3", null);
                }
                // Update der Sync-Fortschrittszeitstempel (für Einzeltabellen)
                final String updatedLastSyncDateTimes = mergeTimestamps(SettingKey.SERVICE_SYNC_LAST_SYNC_SERVER.getString(), jsonData.optString("lastSyncDateTimes"));
                // Server timestamps replace matching keys in the stored set and other keys keep
                // their values; see mergeTimestamps.
                SettingKey.SERVICE_SYNC_LAST_SYNC_SERVER.setString(updatedLastSyncDateTimes, true);

                final ServiceSync_Service syncService = (ServiceSync_Service) this.service;
                syncService.syncTrigger.lastResult = SystemClock2.getCurrentUtcTime();
                syncService.syncTrigger.status.setType(1);
                syncService.syncTrigger.status.setText("");
                syncService.syncTrigger.batchLimit = 200;
                // The success timestamp is set only on this path, so it stays behind the attempt
                // timestamp whenever a sync fails.
                SettingKey.SERVICE_SYNC_LAST_SYNC_SUCCESS_TIMESTAMP.setTimestamp(SystemClock2.getCurrentTime());
                syncService.syncTrigger.minimumSyncs = 6;
                notifyStatus(syncService.syncTrigger.minimumSyncs);

            } catch (final Exception ex) {
                // The raw response text goes into the log and the status message, so a non-JSON
                // reply can be seen in full.
                final String txt = "Exception " + ex.getClass().toString() + ". " + ex.getMessage() + ". HTTP response: " +
                        jsonResponseText;
                wtfTagged("Speedy", "Service Sync receive: " + txt);
                final ServiceSync_Service syncService = (ServiceSync_Service) this.service;
                syncService.syncTrigger.lastResult = SystemClock2.getCurrentUtcTime();
                syncService.syncTrigger.status.setType(3);
                syncService.syncTrigger.status.setText(
                        "500 " +
                                NetworkManager.httpStatusMessage(500, null) +
                                "  (" + txt + ")");
                syncService.syncTrigger.batchLimit = 500;
                syncService.syncTrigger.minimumSyncs = 7;
                notifyStatus(syncService.syncTrigger.minimumSyncs);
            }
        }
        warnTagged("Speedy", "------------- Sync finished -------------------");
    }

    /**
     * Posts the stage to the UI thread only while the service has a wake lock holder and a sync
     * listener is registered, otherwise the update is dropped; listenerActivity is assumed
     * non-null whenever syncListener is set.
     */
    public void notifyStatus(final int status) {
        if (((ServiceSync_Service) this.service).wakeLockHolder != null && ServiceSyncManager.syncListener != null) {
            ServiceSyncManager.listenerActivity.runOnUiThread(new ExchangeFinder(status));
        }
    }


    @Override
    public void run() {
        // mode is fixed by the constructor: 0 runs the sync loop, any other value the Bluetooth
        // server.
        switch (mode) {
            case 0:
                runSyncService();
                break;
            default:
                runBluetoothHttpService();
        }
    }

    /**
     * Sync-Schleife des {@link ServiceSync_Service}.
     * <p>
     * Der Service holt sich in konfigurierbaren Zyklen die Daten von einem ServiceServer.
     * Der Ablauf besteht aus folgenden Schritten:
     * <ol>
     * <li>Alle Änderungen in der Datenbank werden gesammelt und an den ServiceServer geschickt. </li>
     * <li>Die JSON-Response wird geparsed und die Daten werden in der DB aktualisiert.</li>
     * </ol>
     */
    private void runSyncService() {
        // Each pass either syncs or, in standby, skips the sync, then waits according to the
        // outcome; the loop ends when syncIdle is set or the account is no longer configured.
        while (true) {
            if (((ServiceSync_Service) this.service).syncIdle) {
                break;
            }
            if (!LicenseManager.hasLicensedFeature(4) ||
                    SettingKey.SERVICE_ACCOUNT_NAME.getString().length() == 0 ||
                    SettingKey.SERVICE_ACCOUNT_PASSWD.getString().length() == 0) {
                warnTagged("Speedy", "ServiceSync_Service.SyncServiceThread.run: sync service not configured. Stop SyncServiceThread!");
                break;
            }

            // syncInProgress marks standby here: while it is set, passes go by without a sync
            // until the screen-off countdown in syncCounter runs out.
            if (((ServiceSync_Service) this.service).syncInProgress) {
                /*
                 * Wir befinden uns im Standby und warten ein paar Sync-Zyklen bevor wir wieder direkt ohne unser Sleep synchronisieren
                 */
                warnTagged("Speedy", "ServiceSync_Service.SyncServiceThread: device is on standby. Pause sync cycle for the next " +
                        ((ServiceSync_Service) this.service).syncCounter + " cycles...");

            } else {
                //
                /// Sync durchführen...
                //
                synchronized (ServiceSyncManager.lock) {
                    ((ServiceSync_Service) this.service).wakeRequested = false;

                    // Sync, voucher printing and archiving run in this order under
                    // ServiceSyncManager.lock; wakeRequested is cleared before the sync, so a wake
                    // request that arrives during it still leads to a quick follow-up pass.
                    runSync();

                    // A stop request that arrives during the sync skips voucher printing and
                    // archiving.
                    if (((ServiceSync_Service) this.service).syncIdle) {
                        break;
                    }

                    ((ExternalOrderHandler) worker).printExternalOrderVouchers((ServiceSync_Service) this.service);

                    ServiceArchiveManager.getInstance().execute();
                }
            }

            if (((ServiceSync_Service) this.service).syncIdle) {
                break;
            }
            // When the status is info and hasPendingSync() reports more work, the next pass
            // follows after only 300 ms and standby is cleared.
            if (((ServiceSync_Service) this.service).syncTrigger.status.isInfo() && ((ServiceSync_Service) this.service).syncTrigger.hasPendingSync()) {
                errorTagged("Speedy", "ServiceSync_Service.SyncServiceThread: sync overload. Trigger next sync quickly... sleep 300 msec...");
                Utility.sleepMillis(300L);
                ((ServiceSync_Service) this.service).syncCounter = 0;
                ((ServiceSync_Service) this.service).syncInProgress = false;

            } else if (((ServiceSync_Service) this.service).syncTrigger.status.isInfo() && ((ServiceSync_Service) this.service).wakeRequested) {
                // A wake request that arrived during the sync gives a 1000 ms pause instead of the
                // full interval.
                debugSpeedy("ServiceSync_Service.SyncServiceThread: sync now. Trigger next sync quickly... sleep 1000 msec...");
                Utility.sleepMillis(1000L);
                ((ServiceSync_Service) this.service).syncCounter = 0;
                ((ServiceSync_Service) this.service).syncInProgress = false;

            } else {
                /*
                 * Bis zum nächsten Sync-Zyklus schlafen oder geweckt werden;
                 * bei ausgeschaltetem Bildschirm werden einige Zyklen ausgesetzt.
                 */
                try {
                    // Waits on waitLock for up to syncIntervalMillis; a notify on that lock ends
                    // the wait early.
                    synchronized (((ServiceSync_Service) this.service).waitLock) {
                        warnTagged("Speedy", "ServiceSync_Service.SyncServiceThread: sleep " + ((ServiceSync_Service) this.service).syncIntervalMillis + " msec...");
                        ((ServiceSync_Service) this.service).waitLock.wait(((ServiceSync_Service) this.service).syncIntervalMillis);
                        // With the screen off, the first wait arms standby with
                        // SERVICE_SYNC_INTERVAL_IDLE_CYCLES and later waits count it down; e.g.
                        // with 3, the passes at counts 3, 2 and 1 skip the sync, and after it
                        // reaches 0 the next pass syncs. With the screen on, standby is cleared at
                        // once.
                        if (((ServiceSync_Service) this.service).powerManager != null && !((ServiceSync_Service) this.service).powerManager.isScreenOn()) {
                            if (!((ServiceSync_Service) this.service).syncInProgress) {
                                ((ServiceSync_Service) this.service).syncCounter = SettingKey.SERVICE_SYNC_INTERVAL_IDLE_CYCLES.getInt();
                                ((ServiceSync_Service) this.service).syncInProgress = true;
                            } else {
                                if (--((ServiceSync_Service) this.service).syncCounter <= 0) {
                                    ((ServiceSync_Service) this.service).syncInProgress = false;
                                }
                            }
                        } else {
                            ((ServiceSync_Service) this.service).syncCounter = 0;
                            ((ServiceSync_Service) this.service).syncInProgress = false;
                        }
                    }
                } catch (final InterruptedException ex) {
                    // An interrupt ends standby, so the next pass syncs right away.
                    warnTagged("Speedy", "ServiceSync_Service.SyncServiceThread: sleep was interrupted. Sync now.");
                    ((ServiceSync_Service) this.service).syncCounter = 0;
                    ((ServiceSync_Service) this.service).syncInProgress = false;
                }
            }

        }

        // syncIdle is set under syncLock on every exit, also when the loop stopped because the
        // account is not configured.
        synchronized (((ServiceSync_Service) this.service).syncLock) {
            ((ServiceSync_Service) this.service).syncIdle = true;
        }
        warnTagged("Speedy", "ServiceSync_Service.SyncServiceThread: thread stopped. Bye!!!");
    }

    /**
     * Zusammenführen der lokalen und der vom Server ermittelten Zeitstempel.
     *
     * @param cachedLastSyncDateTime lokaler Zeitstempel.
     * @param syncDateTime           vom Server ermittelter Zeitstempel.
     * @return der zusammengefügte Zeitstempel.
     */
    public static String mergeTimestamps(final String cachedLastSyncDateTime, final String syncDateTime) {
        // Merges the server's per-table timestamps into the cached JSON; e.g. cached
        // {"A":"t1","B":"t2"} with server {"B":"t3","C":null} gives {"A":"t1","B":"t3"}. An empty
        // or null server value, or any parse error, returns the cached string unchanged.
        String result = cachedLastSyncDateTime;
        if (syncDateTime != null && syncDateTime.length() != 0) {
            try {
                final JSONObject mergedTimestamps;
                // A cached value that is empty or contains no '{' is dropped, and only the
                // server's keys are kept.
                if (result == null || result.length() == 0 || !result.contains("{")) {
                    mergedTimestamps = new JSONObject();
                } else {
                    mergedTimestamps = new JSONObject(result);
                }
                final JSONObject jsonSyncDateTimes = new JSONObject(syncDateTime);
                final Iterator<String> keys = jsonSyncDateTimes.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    // Null server values never erase or add a key, so a table the server leaves
                    // out keeps its last timestamp.
                    if (!jsonSyncDateTimes.isNull(key)) {
                        mergedTimestamps.put(key, jsonSyncDateTimes.getString(key));
                    }
                }
                result = mergedTimestamps.toString();
            } catch (final Exception ex) {
                aavax.xml.stream.a_2.u(ex,
                        new StringBuilder("ServiceSync_Service.mergeLocalAndServerTimestamps: failed with "), " ",
                        "Speedy");
            }
        } else {
            errorTagged("Speedy", "ServiceSync_Service.mergeLocalAndServerTimestamps: no remoteTimestamps given, do nothing!");
        }
        return result;
    }

    /**
     * Bluetooth-HTTP-Server: nimmt Bluetooth-Verbindungen an und reicht sie an den Executor weiter.
     */
    private void runBluetoothHttpService() {
        // The pool built in the Bluetooth-mode constructor; this cast fails if the thread was
        // built for sync mode.
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) worker;
        try {
            final BluetoothManager bluetoothManager = (BluetoothManager) ((BluetoothHttpServerService) this.service).getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
            // Without an adapter or the BLUETOOTH_CONNECT permission the thread ends at once,
            // without opening a server socket.
            if (bluetoothAdapter == null) {
                wtfTagged("Speedy", "BluetoothHttpServerService.ServerThread.run: " + "couldn't get bluetooth adapter!");
                return;
            } else if (PermissionCompat.checkPermission(((BluetoothHttpServerService) this.service).getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != 0) {
                wtfTagged("Speedy", "BluetoothHttpServerService.ServerThread.run: " + "user has revoked bluetooth permission!");
                return;
            } else {
                ((BluetoothHttpServerService) this.service).serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(((BluetoothHttpServerService) this.service).serviceName, ((BluetoothHttpServerService) this.service).serviceUuid);
                debugSpeedy("BluetoothHttpServerService.ServerThread.run: Bluetooth Server service started for serviceName '" + ((BluetoothHttpServerService) this.service).serviceName + "', UUID " + ((BluetoothHttpServerService) this.service).serviceUuid);
                while (true) {
                    // serverSocket is read again on each pass, so once the service's field becomes
                    // null the loop ends, at most one 5000 ms accept timeout later.
                    final BluetoothServerSocket localSocket = ((BluetoothHttpServerService) this.service).serverSocket;
                    if (localSocket == null) {
                        break;
                    }
                    try {
                        // accept waits up to 5000 ms; a timeout surfaces as IOException, which is
                        // logged as a heartbeat, and the loop goes on.
                        final BluetoothSocket clientSocket = localSocket.accept(5000);
                        debugSpeedy("BluetoothHttpServerService.ServerThread.run: Bluetooth request received!");
                        // Each client connection runs on the pool; when all 10 threads are busy
                        // and the 50-slot queue is full, execute throws
                        // RejectedExecutionException, which the generic catch logs, and the loop
                        // keeps accepting.
                        executor.execute(new HttpConnection(null, clientSocket, ((BluetoothHttpServerService) this.service).handlers, false));
                    } catch (final IOException e) {
                        warnTagged("Speedy", "BluetoothHttpServerService.ServerThread.run: Bluetooth server heartbeat...");
                    } catch (final Exception ex) {
                        final String txt = "Exception during bluetooth accept: " + ex.getClass().toString() + " " + ex.getMessage();
                        wtfTagged("Speedy", "BluetoothHttpServerService.ServerThread.run: " + txt);
                        ex.printStackTrace();
                    }
                }

                // Blocks for up to 30 s waiting for the executor to terminate; a timeout is only
                // logged.
                if (!executor.awaitTermination(30L, TimeUnit.SECONDS)) {
                    error("BluetoothHttpServerService.ServerThread.run: terminating executor timed out. Some request seems to be stuck.");
                }
            }
        } catch (final Exception ex) {
            // Socket creation or waiting failures end the server; the stop message below is logged
            // on every exit path.
            wtfTagged("Speedy", "BluetoothHttpServerService.ServerThread.run: " + ex.getClass().toString() + " " + ex.getMessage());
            ex.printStackTrace();
        }
        debugSpeedy("BluetoothHttpServerService.ServerThread.run: Bluetooth server service stopped!");
    }


    /**
     * Chosen by the constructor: 0 for sync mode, 1 for the Bluetooth server; run() switches on
     * it.
     */
    public final int mode;

    /**
     * Bluetooth-mode constructor: the pool keeps 1 core thread, adds threads up to 10 only once
     * the 50-slot queue is full, and extra idle threads end after 120 s.
     */
    public ServiceWorkerThread(final BluetoothHttpServerService httpServerService) {
        this.service = httpServerService;
        mode = 1;
        worker = new ThreadPoolExecutor(
                1,
                10,
                120L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(50)
        );
    }
}
