package app.sync;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteStatement;

import app.db.CashboxDbHelper;
import app.files2.Utility;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import logging.ExceptionLogger;
import time.DateTime;

/**
 * Base for table sync adapters. Column IsChangedLocally marks a row as changed (-1) or in transit
 * (-3); rows go out in batches of at most 100, and getDescription names the table.
 */
public abstract class GenericDataSyncAdapter extends CashboxUtils {

	/**
	 * Number of entities that are still in db with IsChangedLocally=-1.
	 */
	public int sync_dbg_remainingToSend = 0;

	/**
	 * Writes up to 100 locally changed entities to the outgoing sync data and marks them as in transit
	 * (IsChangedLocally=-3) in the db.
	 *
	 * @param parameters not used by this adapter
	 * @param forced if true, the server is asked to determine the remaining entities and the number of
	 *               locally remaining entities is counted
	 * @return a JSON object with the optional entries clientData, serverData, selectLimit, determineRemaining
	 * 			and selectCond, or null if assembling it failed
	 */
	@Override
	public final JSONObject buildJsonPayload(ArrayList parameters, boolean forced) {
		// Reset first so a count from an earlier call never reaches readFromSyncData; it stays 0
		// unless a forced call fills a batch.
		sync_dbg_remainingToSend = 0;
		JSONObject syncData = null;

		JSONArray clientJsonData = new JSONArray();
		if(isReady()) {
			SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
			String description = getDescription();
			String appUuid = SettingKey.APP_UUID.getString();

			// reset everything that has remained in transit from a prior transfer back to changed,
			// so it will be sent again
			ContentValues values1 = new ContentValues(1);
			values1.put("IsChangedLocally", -1);
			// Runs before the marking below, because the batch is selected by -3: leftover rows
			// plus 100 new ones would otherwise exceed the limit of 100.
			int i = db.update(description, values1, "IsChangedLocally=-3",
					null);
			if(i != 0) {
				AppLogger.warn("GenericDataSyncAdapter.addEntitiesToSyncData: sync " + description
						+ " reset " + i + " entities from IN_TRANSIT to CHANGED.");
			}
			// mark up to 100 of the changed entities as in transit
			ContentValues values2 = new ContentValues(1);
			values2.put("IsChangedLocally", -3);
			// SQLite has no LIMIT on UPDATE by default, so the batch is chosen by a ROWID
			// subquery.
			db.update(description,
					values2, "ROWID IN (SELECT ROWID FROM " + description + " WHERE IsChangedLocally=-1 LIMIT 100)", null);

			try {
				String[] columnsToAdd = getSyncColumns();
				String whereClause = "IsChangedLocally=-3";

				// After both updates, state -3 matches exactly this batch. A row dropped by
				// transformOutgoing stays -3 and is reset to -1 by the next call.
				try (Cursor c = db.query(description, columnsToAdd, whereClause, null, null, null, null, null)) {
					while (c.moveToNext()) {
						JSONObject jsonObject = cursorToJson(c, appUuid);
						JSONObject processedObject = transformOutgoing(jsonObject);
						if(processedObject != null) {
							clientJsonData.put(processedObject);
						}
					}
				}
			} catch(JSONException e) {
				AppLogger.wtfException("GenericDataSyncAdapter.addEntitiesToSyncData: error assembling JSON.", e);
			}

			// the batch is full, so count the entities that still wait to be sent
			if(forced && clientJsonData.length() >= 100) {
				sync_dbg_remainingToSend = DbUtility.queryCount(db, description,
						"IsChangedLocally=-1");
			}
		}

		try {
			syncData = new JSONObject();
			// clientData is omitted when nothing was read, including when isReady is false.
			if(clientJsonData.length() > 0) {
				syncData.put("clientData", clientJsonData);
			}
			// Independent of isReady, so an adapter can receive without sending.
			if(isSupported()) {
				syncData.put("serverData", true);
				syncData.put("selectLimit", 100);
				if(forced) {
					syncData.put("determineRemaining", true);
				}
				JSONArray jsonArray = getSelectCondition();
				if(jsonArray != null) {
					syncData.put("selectCond", jsonArray);
				}
			}
		} catch(JSONException e) {
			AppLogger.wtfException("GenericDataSyncAdapter.writeToSyncData: assembling outgoing JSON data failed.", e);
			syncData = null;
		}
		return syncData;
	}

	/**
	 * Copies every column except IsChangedLocally. Integers become decimal strings (42 becomes
	 * "42"), floats are rounded to 6 decimals and blobs are left out. AppUUID is added only when
	 * needsAppUuid is true.
	 */
	public final JSONObject cursorToJson(Cursor cursor, String appUuid) throws JSONException {
		JSONObject jsonObject = new JSONObject();

		int columnCount = cursor.getColumnCount();
		for(int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
			String columnName = cursor.getColumnName(columnIndex);
			if("IsChangedLocally".equals(columnName) == false) {
				switch(cursor.getType(columnIndex)) {
					case Cursor.FIELD_TYPE_NULL:
						jsonObject.put(columnName, JSONObject.NULL);
						break;

					case Cursor.FIELD_TYPE_INTEGER:
						long longValue = cursor.getLong(columnIndex);
						jsonObject.putOpt(columnName, Long.toString(longValue));
						break;

					case Cursor.FIELD_TYPE_FLOAT:
						double doubleValue = cursor.getDouble(columnIndex);
						String roundedDoubleValue = Utility.formatRounded(doubleValue, 6, Utility.usedDecimalFormat);
						jsonObject.putOpt(columnName, roundedDoubleValue);
						break;

					case Cursor.FIELD_TYPE_STRING:
						String stringValue = cursor.getString(columnIndex);
						jsonObject.putOpt(columnName, stringValue);
						break;
				}
			}
		}
		if(needsAppUuid()) {
			jsonObject.put("AppUUID", appUuid);
		}
		return jsonObject;
	}

	/**
	 * Return an optional JSON array of JSON objects that denote the query condition for the returned
	 * server entities.
	 *
	 * @return null, if the entity should be synced with empty condition
	 */
	public JSONArray getSelectCondition() {
		return null;
	}

	/**
	 * Hook for outgoing records; returning null leaves the row out of this batch while it stays in
	 * transit.
	 */
	public JSONObject transformOutgoing(JSONObject item) throws JSONException {
		return item;
	}

	/**
	 * Upserts all server records in one transaction under CashboxDbHelper.lock. A record that
	 * throws is logged and skipped, and the transaction is committed anyway.
	 */
	@Override
	public final void sendRequest(JSONObject syncData, JSONObject states, SyncTracker summary) {
		String syncName = getDescription();
		String label = getLabel();
		//---------------------------------------------------------------------
		// transform the serverData section of the sync json data into records
		// and persist the one that are "newer than"
		JSONArray jsonArray = syncData.optJSONArray("serverData");
		if(jsonArray != null && jsonArray.length() > 0) {
			String appUuid = SettingKey.APP_UUID.getString();
			synchronized(CashboxDbHelper.lock) {
				CashboxDbHelper.openTransaction();
				SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);

				String[] syncKey = getKeyColumns();
				List<String> errorColumns = Arrays.asList(getSyncColumns());

				for(int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject item = jsonArray.getJSONObject(i);
						// Records of other app instances are ignored; a record without AppUUID
						// throws and is skipped.
						if(needsAppUuid() == false || appUuid.equals(item.getString("AppUUID"))) {
							item = transformIncoming(item);
							if(item == null) {
								continue;
							}

							JSONArray itemNames = item.names();
							if(itemNames != null && itemNames.length() != 0) {
								ArrayList<String> columnNames = new ArrayList<>();
								ArrayList<String> argValues = new ArrayList<>();
								ArrayList<String> params = new ArrayList<>();
								int argOrdinal = 1;
								for(int j = 0; j < itemNames.length(); j++) {
									String columnName = itemNames.getString(j);
									// Only columns from getSyncColumns are written; other keys are
									// dropped. A JSON null becomes the SQL literal null and uses
									// no placeholder.
									if(errorColumns.contains(columnName)) {
										columnNames.add(columnName);

										if(item.isNull(columnName)) {
											params.add("null");
										} else {
											// Numbered placeholders are reused in DO UPDATE, so
											// each value is bound once. Three non-null columns
											// give ?1 to ?3, and the timestamp becomes ?4.
											params.add("?" + argOrdinal);
											argValues.add(AppUtils.getStringOrDefault(item, columnName, ""));
											argOrdinal++;
										}
									}
								}
								// Required; a missing value throws and skips the record. It is
								// bound last, so its index is argValues.size().
								String changedDateTimeUTC = item.getString("ChangedDateTimeUTC");
								argValues.add(changedDateTimeUTC);

								String columnNamesString = ExceptionLogger.joinList(columnNames);
								String paramString = ExceptionLogger.joinList(params);
								// SQLite accepts this conflict target only if the key columns
								// carry a unique index or primary key.
								String updateClause = ExceptionLogger.joinArray(syncKey);

								SQLiteStatement statement = db.compileStatement("INSERT INTO " + syncName //$NON-NLS-1$
										+ " (" + columnNamesString + ")" //$NON-NLS-1$
										+ " VALUES (" + paramString + ")" //$NON-NLS-1$
										+ " ON CONFLICT (" + updateClause + ")" //$NON-NLS-1$
										+ " DO UPDATE SET (" + columnNamesString + ")=(" + paramString + ")" //$NON-NLS-1$
										+ " WHERE ChangedDateTimeUTC<?" + argValues.size() + ";"); //$NON-NLS-1$
								statement.bindAllArgsAsStrings(argValues.toArray(new String[]{}));
								int j = statement.executeUpdateDelete();
								statement.close();
								// 1 means inserted or updated; 0 means the WHERE kept the local
								// row, and no callback follows.
								if(j == 1) {
									String[] keyFields = new String[syncKey.length];
									for(int k = 0; k < syncKey.length; k++) {
										// Every key column must be present in the transformed
										// item.
										keyFields[k] = item.getString(syncKey[k]);
									}
									DateTime dateTime = Utility.parseDateTimeDbUtc(changedDateTimeUTC, false);
									saveSyncedRecord(keyFields, dateTime, item);
								}
							}
						}
					} catch(Exception e) {
						AppLogger.wtfException("GenericDataSyncAdapter.readFromSyncData: failed.", e);
					}
				}
				CashboxDbHelper.commitTransaction(false);
			}
		}

		// handle states for serverData and clientData in states section
		SyncState currentState = summary.getState(label);
		// With no entry for this label, both directions are reset. Inserted, updated and error are
		// read but not used.
		JSONObject stateData = states.optJSONObject(label);
		if(stateData == null) {
			currentState.resetSendState();
			currentState.resetReceiveState();
		} else {
			int transmitted = stateData.optInt("transmitted");
			stateData.optInt("inserted");
			stateData.optInt("updated");
			stateData.optInt("error");
			int returned = stateData.optInt("returned");
			int remaining = stateData.optInt("remaining");

			currentState.transmitted = transmitted;
			// Taken from the local count of the last sendRequest, not from the server.
			currentState.remainingToSend = sync_dbg_remainingToSend;
			currentState.remainingToReceive = remaining;
			// A full batch of 100 means another round is needed; ProtocolSyncEntity never sets
			// these flags.
			currentState.sendLimitReached = transmitted >= 100 && (this instanceof ProtocolSyncEntity == false);
			currentState.receiveLimitReached = returned >= 100 && (this instanceof ProtocolSyncEntity == false);

			if(transmitted != 0 || returned != 0) {
				AppLogger.warn("Sync " + getLabel() + ".readFromSyncData: sent " + transmitted + " (remaining " + currentState.remainingToSend + "), received " + returned + " (remaining " + currentState.remainingToReceive + ")");
			}
			if(currentState.sendLimitReached) {
				AppLogger.error("Sync " + getLabel() + ".readFromSyncData: send limit reached!");
			}
			if(currentState.receiveLimitReached) {
				AppLogger.error("Sync " + getLabel() + ".readFromSyncData: receive limit reached!");
			}
		}
	}

	/**
	 * Called for each server record that has been written to the local db.
	 */
	public abstract void saveSyncedRecord(String[] keyFields, DateTime dateTime, JSONObject syncRecord);

	/**
	 * Marks every row as changed, so the whole table is sent again.
	 */
	@Override
	public final void clearState() {
		SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
		String updateStatement = "UPDATE " + getDescription() + " SET IsChangedLocally=-1";
		db.execSQL(updateStatement);
	}

	/**
	 * Only the printer adapter tags outgoing records and filters incoming ones by AppUUID.
	 */
	public boolean needsAppUuid() {
		return (this instanceof PrinterSyncHandler);
	}

	/**
	 * Get an array of the column names that are synced for this table.
	 *
	 * @return an String[]
	 */
	public abstract String[] getSyncColumns();

	/**
	 * Get an array of the column names that are the key for this table.
	 *
	 * @return an String[]
	 */
	public abstract String[] getKeyColumns();

	/**
	 * Transforms an incoming record of the sync API that should be saved in the local db.
	 *
	 * @param item a non-null item
	 *
	 * @return a transformed or equal object, or null to skip the record
	 */
	public JSONObject transformIncoming(JSONObject item) throws JSONException {
		return item;
	}
}
