/*
 * Shifts every stored ID that lies inside an old inclusive range [oldFrom, oldTo] by newFrom -
 * oldFrom. It applies the shift to receipts and their positions, discounts and confirmations, to
 * closing runs and their DaldaFen links, to protocol entries, and then to certificates. The
 * SQLiteDatabase arrives as the Function argument, and each UPDATE is followed at once by a SELECT
 * changes() so the affected row count can be logged. When the shift is zero, every table update is
 * skipped, but the certificate step still runs.
 */
package app.settings3;

import java.util.function.Function;

import org.sqlite.database.sqlite.SQLiteDatabase;

import app.async.SystemClock2;
import app.cashbox.data.Certificate2;
import app.cashbox.data.ProtocolEntry;
import app.db.Database;
import app.files2.Utility;
import app.log.AppLogger;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import time.DateTime;
import time.Clock;

public final class ReceiptRangeShifter implements Function {
    /**
     * Inclusive bounds of the IDs to move. Only newFrom affects the shift; newTo appears in the
     * log text and the certificate call.
     */
    public final long oldFrom;
    public final long oldTo;
    public final long newFrom;
    public final long newTo;

    public ReceiptRangeShifter(final long oldFrom, final long oldTo, final long newFrom, final long newTo) {
        this.oldFrom = oldFrom;
        this.oldTo = oldTo;
        this.newFrom = newFrom;
        this.newTo = newTo;
    }

    @Override
    public final Object apply(final Object o) {
        final SQLiteDatabase db = (SQLiteDatabase) o;
        {
            final String[] receiptColumns = Receipt.COLUMNS;
            // Example: moving 1000-1999 to start at 5000 gives a shift of 4000, so ID 1234 becomes
            // 5234. Moving it to start at 1 gives -999.
            final long change = this.newFrom - this.oldFrom;
            if (Long.signum(change) != 0) {
                // The shift is wrapped in parentheses so that a negative value renders as
                // ReceiptID + (-999). Every moved row is also flagged with IsChangedLocally = -1
                // and gets a fresh UTC change time.
                db.execSQL("UPDATE Receipts"
                        + " SET ReceiptID = (ReceiptID + (" + change + ")), "
                        + " IsChangedLocally = -1,"
                        + " ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(SystemClock2.getCurrentUtcTime()) + "'"
                        + " WHERE ReceiptID>=" + this.oldFrom + " AND ReceiptID<=" + this.oldTo);
                final Database database = Database.INSTANCE;
                // changes() reports only the most recent statement, so this count must be read
                // before the next execSQL.
                AppLogger.debug("Receipt.changeNumberRange: "
                        + "Adjusted "
                        + db.compileStatement("SELECT changes()").simpleQueryForLong() + " ReceiptID's of existing receipts. "
                        + "Old: " + this.oldFrom + "-" + this.oldTo
                        + ". New: " + this.newFrom + "-" + this.newTo);

                // Positions are chosen by their receipt's ID, using the same range, so they stay
                // attached to the shifted receipts.
                db.execSQL("UPDATE ReceiptPositions"
                        + " SET ReceiptID = (ReceiptID + (" + change + ")), "
                        + " IsChangedLocally = -1,"
                        + " ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(SystemClock2.getCurrentUtcTime()) + "'"
                        + " WHERE ReceiptID>=" + this.oldFrom + " AND ReceiptID<=" + this.oldTo);
                AppLogger.debug("Receipt.changeNumberRange: "
                        + "Adjusted "
                        + db.compileStatement("SELECT changes()").simpleQueryForLong() + " ReceiptID's of existing ReceiptPositions. "
                        + "Old: " + this.oldFrom + "-" + this.oldTo
                        + ". New: " + this.newFrom + "-" + this.newTo);
                // Both ReceiptID and ReceiptPosID move by the same shift, but only ReceiptID
                // decides which rows are selected.
                db.execSQL("UPDATE ReceiptPositionDiscounts"
                        + " SET ReceiptID = (ReceiptID + (" + change + ")), "
                        + " ReceiptPosID = (ReceiptPosID + (" + change + ")), "
                        + " IsChangedLocally = -1,"
                        + " ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(SystemClock2.getCurrentUtcTime()) + "'"
                        + " WHERE ReceiptID>=" + this.oldFrom + " AND ReceiptID<=" + this.oldTo);
                AppLogger.debug("Receipt.changeNumberRange: "
                        + "Adjusted "
                        + db.compileStatement("SELECT changes()").simpleQueryForLong() + " ReceiptID's of existing ReceiptPositionDiscounts. "
                        + "Old: " + this.oldFrom + "-" + this.oldTo
                        + ". New: " + this.newFrom + "-" + this.newTo);
                db.execSQL("UPDATE ReceiptConfirmations"
                        + " SET "
                        + " ReceiptID = (ReceiptID + (" + change + ")), "
                        + " IsChangedLocally = -1,"
                        + " ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(new DateTime(Clock.UTC)) + "'"
                        + " WHERE ReceiptID>=" + this.oldFrom + " AND ReceiptID<=" + this.oldTo);
                AppLogger.debug("Receipt.changeNumberRange: "
                        + "Adjusted "
                        + db.compileStatement("SELECT changes()").simpleQueryForLong() + " ReceiptID of existing ReceiptConfirmations. "
                        + "Old: " + this.oldFrom + "-" + this.oldTo
                        + ". New: " + this.newFrom + "-" + this.newTo);

                // A closing run is selected by its ReceiptIDFrom alone. ReceiptIDTo and
                // FinalPaymentOutReceiptID then move by the same amount whether or not they lie
                // inside the range.
                db.execSQL("UPDATE ClosingRuns"
                        + " SET ReceiptIDFrom = (ReceiptIDFrom + (" + change + ")), "
                        + " ReceiptIDTo = (ReceiptIDTo + (" + change + ")), "
                        + " FinalPaymentOutReceiptID = (FinalPaymentOutReceiptID + (" + change + ")), "
                        + " IsChangedLocally = -1,"
                        + " ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(SystemClock2.getCurrentUtcTime()) + "'"
                        + " WHERE ReceiptIDFrom>=" + this.oldFrom + " AND ReceiptIDFrom<=" + this.oldTo);
                AppLogger.debug("Receipt.changeNumberRange: "
                        + "Adjusted "
                        + db.compileStatement("SELECT changes()").simpleQueryForLong() + " ReceiptIDFrom/To's of existing ClosingRuns. "
                        + "Old: " + this.oldFrom + "-" + this.oldTo
                        + ". New: " + this.newFrom + "-" + this.newTo);
            }
        }
        final String[] daldaFenColumns = DaldaFen.COLUMNS;
        {
            // DaldaFen IDs use the same numeric range and shift as receipts.
            final long change = this.newFrom - this.oldFrom;
            if (Long.signum(change) != 0) {
                // Only DaldaFenID values inside the old range move; other closing runs keep
                // theirs.
                db.execSQL("UPDATE ClosingRuns"
                        + " SET DaldaFenID = (DaldaFenID + (" + change + ")), "
                        + " IsChangedLocally = -1, "
                        + " ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(SystemClock2.getCurrentUtcTime()) + "'"
                        + " WHERE DaldaFenID>=" + this.oldFrom + " AND DaldaFenID<=" + this.oldTo);
                final Database database = Database.INSTANCE;
                AppLogger.debugSpeedy("Adjusted "
                        + db.compileStatement("SELECT changes()").simpleQueryForLong() + " DaldaFenID's of existing closingRuns. "
                        + "Old: " + this.oldFrom + "-" + this.oldTo
                        + ". New: " + this.newFrom + "-" + this.newTo);

                // This update runs separately from the DaldaFenID update. Its WHERE tests
                // PreviousDaldaFenID's own old value, so it does not depend on the step before.
                db.execSQL("UPDATE ClosingRuns"
                        + " SET PreviousDaldaFenID = (PreviousDaldaFenID + (" + change + ")), "
                        + " IsChangedLocally = -1, "
                        + " ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(SystemClock2.getCurrentUtcTime()) + "'"
                        + " WHERE PreviousDaldaFenID>=" + this.oldFrom + " AND PreviousDaldaFenID<=" + this.oldTo);
                AppLogger.debugSpeedy("Adjusted "
                        + db.compileStatement("SELECT changes()").simpleQueryForLong() + " PreviousDaldaFenID's of existing closingRuns. "
                        + "Old: " + this.oldFrom + "-" + this.oldTo
                        + ". New: " + this.newFrom + "-" + this.newTo);

                // shift the stored closing run ID when it lies inside the old range
                if (this.oldFrom <= SettingKey.LAST_CLOSING_RUN_ID.getLong() && SettingKey.LAST_CLOSING_RUN_ID.getLong() <= this.oldTo) {
                    // Example: with range 1000-1999 and shift 4000, a stored 1500 becomes 5500,
                    // while 2500 is left unchanged.
                    SettingKey.LAST_CLOSING_RUN_ID.setLong(SettingKey.LAST_CLOSING_RUN_ID.getLong() + change);
                }
            }
        }
        final String[] protocolColumns = ProtocolEntry.COLUMN_NAMES;
        {
            final long change = this.newFrom - this.oldFrom;
            if (Long.signum(change) != 0) {
                // Only protocol rows whose entity type is a receipt or a DaldaFen are shifted, so
                // other entity types with IDs in that range stay as they are. This update does not
                // set ChangedDateTimeUTC.
                final StringBuilder sql = new StringBuilder(100);
                sql.append("UPDATE Protocol SET EntityID = (EntityID + ");
                sql.append("(").append(change).append(")), IsChangedLocally = -1 WHERE EntityID>=").append(this.oldFrom);
                sql.append(" AND EntityID<=").append(this.oldTo).append(" AND (EntityTypeID=").append(EntityType.RECEIPT.code).append(" OR ");
                sql.append("EntityTypeID=").append(EntityType.DALDAFEN.code).append(")");
                db.execSQL(sql.toString());
                final Database database = Database.INSTANCE;
                AppLogger.debug("Protocol.changeNumberRange: "
                        + "Adjusted "
                        + db.compileStatement("SELECT changes()").simpleQueryForLong() + " EntityID's of existing Protocols. "
                        + "Old: " + this.oldFrom + "-" + this.oldTo
                        + ". New: " + this.newFrom + "-" + this.newTo);
            }
        }
        {
            // Runs even when the shift is zero and receives all four bounds, including newTo.
            Certificate2.changeNumberRange(db, this.oldFrom, this.oldTo, this.newFrom, this.newTo);
        }
        // Always returns 0L; the row counts appear only in the logs.
        return 0L;
    }

}
