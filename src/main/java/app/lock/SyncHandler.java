/*
 * Synchronises two kinds of records with a server through one adapter class, with the mode picked
 * by the constructor's type: 0 handles locks and any other value handles balance positions.
 * buildJsonPayload builds the outgoing request, which holds changed local locks and a flag with a
 * row limit asking for server data. sendRequest takes the response's "serverData" array and merges
 * it into local objects. It then copies the per-label counters from the options object into the
 * SyncState of the tracker. isReady and isSupported gate sending and receiving from the
 * sync-direction settings, and clearState resets local sync status.
 */
package app.lock;

import app.log.AppLogger;

import app.files2.Utility;

import java.util.ArrayList;
import java.util.Iterator;

import app.helper.CashboxUtils;

import app.sync.ServiceSyncManager;

import app.sync.SyncTracker;

import app.sync.SyncState;

import app.sync.SyncTask;

import app.settings3.EntityType;

import app.ui.helpers.AppUtils;

import app.receipt.BalancePosition;

import app.settings3.SettingKey;

import time.DateTime;

import enums.BarcodeTypes;

import logging.ExceptionLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncHandler extends CashboxUtils {
    /**
     * Fixed at construction; every overridden method switches on it, with 0 meaning locks and
     * every other value meaning balance positions.
     */
    public final int type;

    public SyncHandler(int type2) {
        this.type = type2;
    }

    @Override // app.helper.CashboxUtils
    public final String getLabel() {
        // The returned label is the same key sendRequest uses to look up its SyncState and its
        // stats object in options.
        switch (this.type) {
            case 0:
                return "sd_locks";
            default:
                return "sd_balancepos";
        }
    }

    @Override // app.helper.CashboxUtils
    public final void sendRequest(JSONObject j, JSONObject options, SyncTracker syncState) {
        switch (this.type) {
            case 0:
                ArrayList<Lock> handledLocks = new ArrayList();
                ArrayList<StickyEntry> stickyList = LockManager.stickyEntries;
                // Every lock loses its trusted mark before the merge, and nothing in this method
                // sets it back.
                Iterator<Lock> locks = Lock.getAllLocks().iterator();
                while (locks.hasNext()) {
                    locks.next().trusted = false;
                }
                // If the response has no serverData array, the merge, the cancel pass and the
                // sticky pass are all skipped, and only the stats below are written.
                JSONArray serverData = j.optJSONArray("serverData");
                if (serverData != null) {
                    for (int index = 0; index < serverData.length(); index++) {
                        try {
                            JSONObject lockJson = serverData.getJSONObject(index);
                            // getString throws when ChangedDateTimeUTC is missing; the catch below
                            // logs it and only this entry is skipped.
                            DateTime updated = Utility.parseDateTimeDbUtc(lockJson.getString("ChangedDateTimeUTC"), false);
                            String actionName = AppUtils.getStringOrDefault(lockJson, "LockActionName", "");
                            // look up the lock action whose name matches
                            int[] actions = BarcodeTypes.values(4);
                            // A linear search over the action codes; an unmatched name is logged
                            // and leaves lockType at 0, so the check below drops the entry.
                            int lockType;
                            int actionIndex = 0;
                            while (true) {
                                if (actionIndex >= actions.length) {
                                    AppLogger.wtf("Lock.Action.getByName: failed, unknown action '" + actionName + "'.");
                                    lockType = 0;
                                    break;
                                }
                                lockType = actions[actionIndex];
                                if (eu.elnerex.mapi.opi.ch.a_2.s(lockType).equals(actionName)) {
                                    break;
                                }
                                actionIndex++;
                            }
                            if (lockType != 0) {
                                int entityTypeId = lockJson.optInt("LockedEntityTypeID", 0);
                                // A missing LockedEntityID defaults to -1, the same value
                                // buildJsonPayload treats as having no entity.
                                long entityId = AppUtils.getLongOrDefault(lockJson, "LockedEntityID", -1);
                                EntityType entityType = EntityType.fromCode(entityTypeId);
                                Lock lock = null;
                                // The first lock whose entity type and entity id both match is
                                // reused, so each entity pair maps to at most one lock here.
                                Iterator<Lock> it = Lock.getAllLocks().iterator();
                                while (it.hasNext()) {
                                    Lock iterator = it.next();
                                    if (iterator.entityType == entityType && iterator.entityId == entityId) {
                                        lock = iterator;
                                        break;
                                    }
                                }
                                if (lock == null) {
                                    // Missing fields get defaults, with "req_ui" as the requester;
                                    // if creation returns null, the entry is logged and not added
                                    // to handledLocks.
                                    Lock lock2 = Lock.createLock(lockType, AppUtils.getLongOrDefault(lockJson, "LockedEntityID", -1), AppUtils.getStringOrDefault(lockJson, "LockRequester", "req_ui"), AppUtils.getStringOrDefault(lockJson, "LockedEntityText", ""), AppUtils.getStringOrDefault(lockJson, "LockOwnerID", ""), AppUtils.getStringOrDefault(lockJson, "LockOwnerText", ""), EntityType.fromCode(lockJson.optInt("LockedEntityTypeID", 0)), false);
                                    if (lock2 == null) {
                                        AppLogger.wtf("ServiceSyncLocks.readFromSyncData: could not create lock object for " + lockJson.optInt("LockedEntityTypeID") + " " + AppUtils.getLongOrDefault(lockJson, "LockedEntityID", -1));
                                        continue;
                                    }
                                    lock = lock2;
                                } else if (lock.isChanged()) {
                                    continue;
                                }
                                // Owner id and owner text from the server overwrite the local
                                // values, and the lock is saved with the server's change time.
                                lock.appUuid = AppUtils.getStringOrDefault(lockJson, "LockOwnerID", "");
                                lock.description = AppUtils.getStringOrDefault(lockJson, "LockOwnerText", "");
                                lock.setLockType(lockType);
                                lock.saveChanged(0, updated);
                                handledLocks.add(lock);
                            }
                        } catch (Exception error) {
                            AppLogger.wtfException("ServiceSyncLocks.readFromSyncData: error.", error);
                        }
                    }
                    // Any lock that this response did not confirm and that has no local change is
                    // cancelled; an empty serverData array therefore cancels every unchanged lock.
                    for (Lock lock3 : Lock.getAllLocks()) {
                        if (!handledLocks.contains(lock3) && !lock3.isChanged()) {
                            lock3.cancel();
                        }
                    }
                    ArrayList<StickyEntry> copy;
                    Object obj;
                    // The list is copied under stickyLock, so the loop below walks a snapshot that
                    // is unaffected by changes to the sticky list made during it.
                    obj = LockManager.stickyLock;
                    synchronized (obj) {
                        ArrayList<StickyEntry> sticky = LockManager.stickyEntries;
                        AppLogger.warnTagged("Speedy", "LockManager.processStickyList: number of items is " + sticky.size());
                        copy = new ArrayList<>(sticky);
                    }
                    Iterator<StickyEntry> entries = copy.iterator();
                    while (true) {
                        if (!entries.hasNext()) {
                            break;
                        }
                        StickyEntry stickyEntry = entries.next();
                        // Entries whose lock status is 3 are removed from the sticky list; every
                        // other entry is requested again through requestLock2.
                        if (LockManager.getLockStatus(stickyEntry.entityId, stickyEntry.requester, stickyEntry.entityType) != 3) {
                            LockManager.requestLock2(stickyEntry.requester, stickyEntry.entityType, stickyEntry.entityId, stickyEntry.description, false, true);
                        } else {
                            LockManager.removeFromStickyList(stickyEntry.entityId, stickyEntry.requester, stickyEntry.entityType);
                        }
                    }
                }
                try {
                    // When options has no "sd_locks" object, both send and receive state are reset
                    // and the method returns.
                    SyncState state = syncState.getState("sd_locks");
                    JSONObject stateStats = options.optJSONObject("sd_locks");
                    if (stateStats == null) {
                        state.resetSendState();
                        state.resetReceiveState();
                        return;
                    }
                    state.transmitted = stateStats.optInt("transmitted");
                    stateStats.optInt("inserted");
                    stateStats.optInt("updated");
                    stateStats.optInt("error");
                    // remainingToSend is always set to 0, while remainingToReceive comes from the
                    // server's "remaining" count.
                    state.remainingToSend = 0;
                    stateStats.optInt("returned");
                    state.remainingToReceive = stateStats.optInt("remaining");
                    // The log line is written only when something was sent or received.
                    if (!(stateStats.optInt("transmitted") == 0 && stateStats.optInt("returned") == 0)) {
                        AppLogger.warnTagged("Speedy", "Sync sd_locks: sent " + stateStats.optInt("transmitted") + " (remaining " + state.remainingToSend + "), received " + stateStats.optInt("returned") + " (remaining " + state.remainingToReceive + ")");
                    }
                    // Lock sync never flags a limit, whereas balance sync below flags one at 100
                    // rows.
                    state.sendLimitReached = false;
                    state.receiveLimitReached = false;
                    return;
                } catch (Exception e) {
                    AppLogger.wtfException("ServiceSyncLocks.readFromSyncData: error writing stats.", e);
                    return;
                }
            default:
                JSONArray serverData2 = j.optJSONArray("serverData");
                if (serverData2 != null) {
                    for (int index2 = 0; index2 < serverData2.length(); index2++) {
                        try {
                            JSONObject jsonObject = serverData2.getJSONObject(index2);
                            // The position is looked up by variant name, balance id and product
                            // id; a missing ProductID throws in getString and skips this entry.
                            long balanceId = Utility.parseLongOrDefault(-1, AppUtils.getStringOrDefault(jsonObject, "BalanceID", null));
                            BalancePosition position = BalancePosition.find(AppUtils.getStringOrDefault(jsonObject, "ProductVariantName", ""), balanceId, Utility.parseLongOrDefault(-1, jsonObject.getString("ProductID")));
                            // A position with balanceId -1 counts as not found, and a new one is
                            // created; the create call reads BalanceID with getString, so a
                            // missing BalanceID throws here.
                            if (position.balanceId == -1) {
                                position = BalancePosition.create(AppUtils.getStringOrDefault(jsonObject, "ProductVariantName", ""), Utility.parseLongOrDefault(-1, jsonObject.getString("BalanceID")), Utility.parseLongOrDefault(-1, jsonObject.getString("ProductID")));
                                AppLogger.warnTagged("Speedy", "Sync: BalancePositions " + position.balanceId + "/" + position.productId + "/" + position.variantName + " created.");
                            }
                            // find the registered SyncTask adapter
                            CashboxUtils taskManager = null;
                            // The loop reads exactly the first 25 slots of adapters and keeps the
                            // first one whose class is exactly SyncTask; a subclass does not
                            // match.
                            CashboxUtils[] taskManagers = ServiceSyncManager.adapters;
                            int count = 25;
                            int index3 = 0;
                            while (true) {
                                if (index3 >= count) {
                                    break;
                                }
                                CashboxUtils it2 = taskManagers[index3];
                                if (it2.getClass().equals(SyncTask.class)) {
                                    taskManager = it2;
                                    break;
                                }
                                index3++;
                                count = 25;
                            }
                            // Quantity and Amount default to 0.0; if no SyncTask adapter was
                            // found, the call on taskManager throws, and the catch below logs it
                            // and moves to the next entry.
                            position.finalizeServerTransmission(jsonObject.optDouble("Quantity", 0.0), jsonObject.optDouble("Amount", 0.0), taskManager.isReady());
                        } catch (Exception e2) {
                            ExceptionLogger.appendAndLog(e2, new StringBuilder("Exception BalancePositions: "), ". ", "Speedy");
                        }
                    }
                }
                try {
                    SyncState state2 = syncState.getState("sd_balancepos");
                    JSONObject stateStats2 = options.optJSONObject("sd_balancepos");
                    if (stateStats2 == null) {
                        state2.resetSendState();
                        state2.resetReceiveState();
                        return;
                    }
                    state2.transmitted = stateStats2.optInt("transmitted");
                    stateStats2.optInt("inserted");
                    stateStats2.optInt("updated");
                    stateStats2.optInt("error");
                    state2.remainingToSend = 0;
                    stateStats2.optInt("returned");
                    state2.remainingToReceive = stateStats2.optInt("remaining");
                    if (!(stateStats2.optInt("transmitted") == 0 && stateStats2.optInt("returned") == 0)) {
                        AppLogger.warnTagged("Speedy", "Sync sd_balancepos: sent " + stateStats2.optInt("transmitted") + " (remaining " + state2.remainingToSend + "), received " + stateStats2.optInt("returned") + " (remaining " + state2.remainingToReceive + ")");
                    }
                    // The limits match selectLimit 100 from buildJsonPayload: for example,
                    // returned 100 sets receiveLimitReached, while 99 leaves it false.
                    state2.sendLimitReached = stateStats2.optInt("transmitted") >= 100;
                    if (state2.sendLimitReached) {
                        AppLogger.errorTagged("Speedy", "Sync sd_balancepos: send limit reached!");
                    }
                    state2.receiveLimitReached = stateStats2.optInt("returned") >= 100;
                    if (state2.receiveLimitReached) {
                        AppLogger.errorTagged("Speedy", "Sync sd_balancepos: receive limit reached!");
                    }
                } catch (Exception e3) {
                    ExceptionLogger.appendAndLog(e3, new StringBuilder("Sync BalancePositions write stats: exception "), ". ", "Speedy");
                }
                return;
        }
    }

    @Override // app.helper.CashboxUtils
    public final void clearState() {
        int i = this.type;
        if (i == 0) {
            return;
        }
        BalancePosition.ensureLoaded();
        for (BalancePosition balancePos : BalancePosition.balances) {
            balancePos.setSyncStatus(-1);
        }
    }

    private final void init() {
    }

    @Override // app.helper.CashboxUtils
    public final boolean isReady() {
        switch (this.type) {
            case 0:
                SettingKey serviceSyncDirReceipts = SettingKey.SERVICE_SYNC_DIR_RECEIPTS;
                if (serviceSyncDirReceipts.getInt() == 2 || serviceSyncDirReceipts.getInt() == 3) {
                    return true;
                }
                return false;
            default:
                return AppUtils.isTaxModeTwo(SettingKey.SERVICE_SYNC_DIR_RECEIPTS.getInt());
        }
    }

    @Override // app.helper.CashboxUtils
    public final boolean isSupported() {
        switch (this.type) {
            case 0:
                SettingKey serviceSyncDirReceipts = SettingKey.SERVICE_SYNC_DIR_RECEIPTS;
                if (serviceSyncDirReceipts.getInt() == 1 || serviceSyncDirReceipts.getInt() == 3) {
                    return true;
                }
                return false;
            default:
                return AppUtils.isTaxModeOne(SettingKey.SERVICE_SYNC_DIR_PRODUCTS.getInt());
        }
    }

    @Override // app.helper.CashboxUtils
    public final JSONObject buildJsonPayload(ArrayList ids, boolean flag) {
        int i = this.type;
        if (i == 0) {
            try {
                JSONObject j = new JSONObject();
                JSONArray array = new JSONArray();
                if (isReady()) {
                    ArrayList<StickyEntry> stickyList = LockManager.stickyEntries;
                    for (Lock lock : Lock.getAllLocks()) {
                        String uuid = lock.appUuid;
                        long id = lock.entityId;
                        // A lock is sent only if it has a non-empty owner uuid, an entity id other
                        // than -1 and a pending change.
                        if (!(uuid.isEmpty() || id == -1 || !lock.isChanged())) {
                            ids.add(lock);
                            // The changed flag is cleared as soon as the lock is queued, so a
                            // later build does not resend it, and sendRequest no longer shields it
                            // from server values.
                            lock.setChangedFlag(0);
                            JSONObject object = new JSONObject();
                            object.putOpt("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(lock.getStamp()));
                            object.putOpt("LockActionName", eu.elnerex.mapi.opi.ch.a_2.s(lock.lockType));
                            object.putOpt("LockedEntityTypeID", lock.entityType.code);
                            object.putOpt("LockedEntityID", Long.toString(id));
                            object.putOpt("LockedEntityText", lock.entityName);
                            object.putOpt("LockOwnerID", lock.appUuid);
                            object.putOpt("LockOwnerText", lock.description);
                            object.putOpt("LockRequester", lock.requester);
                            array.put(object);
                        }
                    }
                }
                // clientData is added only when at least one lock qualified, so a payload may
                // carry only the serverData request, or nothing.
                if (array.length() > 0) {
                    j.put("clientData", array);
                }
                if (isSupported()) {
                    // Asking for server data is tied to isSupported, with up to 500 rows for locks
                    // against 100 for balance positions.
                    j.put("serverData", true);
                    j.put("selectLimit", 500);
                }
                return j;
            } catch (Exception error) {
                AppLogger.wtfException("ServiceSyncLocks.writeToSyncData: exception.", error);
                return null;
            }
        } else {
            try {
                // prepareServerTransmission runs on every build, even when isSupported is false
                // and the returned object stays empty.
                BalancePosition.prepareServerTransmission();
                JSONObject j2 = new JSONObject();
                if (isSupported()) {
                    j2.put("serverData", true);
                    j2.put("selectLimit", 100);
                    if (flag) {
                        j2.put("determineRemaining", true);
                    }
                }
                return j2;
            } catch (Exception e) {
                ExceptionLogger.appendAndLog(e, new StringBuilder("Sync BalancePositions: exception "), ". ", "Speedy");
                return null;
            }
        }
    }
}
