package app.archive;

/**
 * Archiving of the Protocol table. Only the entries of this app (its AppUUID)
 * are requested, see collectEntries.
 */
public final class ProtocolArchive extends ServiceArchive {

    /**
     * [getKeyColumns]
     * Do NOT add AppUUID as part of the key, since this is handled already
     */
    public static final String[] protocolKeys = { "ChangedDateTimeUTC" };

    @Override
    public final String getTableName() {
        return "Protocol";
    }

    @Override
    public final String[] getKeyColumns() {
        return protocolKeys;
    }

    /**
     * The ID equals the only key column, so the IN condition lists timestamps and the AppUUID
     * condition limits them to this app.
     */
    @Override
    public final String getIdColumn() {
        return "ChangedDateTimeUTC";
    }

    @Override
    public final String getSyncTableName() {
        return "sd_protocols";
    }
}
