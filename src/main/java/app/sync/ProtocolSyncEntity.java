/*
 * Adapter that describes the protocol table to the generic data sync: it sends the ProtocolEntry
 * column list, keys records by ChangedDateTimeUTC, asks for the app UUID, and takes readiness from
 * the protocol sync direction setting.
 */
package app.sync;

import org.json.JSONObject;

import app.cashbox.data.ProtocolEntry;
import time.DateTime;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;

/**
 * SyncAdapter für die Synchronisation der Protocol-Entitäten mit dem Cashbox-Server.
 */
public final class ProtocolSyncEntity extends GenericDataSyncAdapter {

    /**
     * Returns false whatever the settings are, independently of what isReady reports.
     */
    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isReady() {
        return AppUtils.isTaxModeTwo(SettingKey.SERVICE_SYNC_DIR_PROTOCOL.getInt());
    }

    @Override
    public boolean needsAppUuid() {
        return true;
    }


    @Override
    public String getLabel() {
        return "sd_protocols";
    }

    @Override
    public String getDescription() {
        return "Protocol";
    }

    @Override
    public String[] getSyncColumns() {
        return ProtocolEntry.COLUMN_NAMES;
    }

    @Override
    public String[] getKeyColumns() {
        return new String[]{"ChangedDateTimeUTC"};
    }


    @Override
    public void saveSyncedRecord(String[] columns, DateTime row, JSONObject json) {
    }
}
