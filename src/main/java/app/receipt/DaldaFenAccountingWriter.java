/*
 * Builds one DaldaFenAccounting row per accounting entry of a single DaldaFen record and inserts
 * the rows one at a time, as a callback that takes a database. The loop stops at the first failed
 * insert and returns its code. Rows inserted before that failure stay in the table.
 */
package app.receipt;

import android.content.ContentValues;

import accounting.AccountingEntry;

import app.async.SystemClock2;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import app.log.AppLogger;

import java.util.List;
import java.util.function.Function;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Inserts one DaldaFenAccounting row per booking. Returns 0 when all inserts succeed, or for an
 * empty list. Otherwise it returns the negative result of the first failed insert.
 */
public final class DaldaFenAccountingWriter implements Function<SQLiteDatabase, Long> {
    public final List<AccountingEntry> bookings;
    public final DaldaFen daldaFen;

    public DaldaFenAccountingWriter(List<AccountingEntry> bookings, DaldaFen daldaFen) {
        this.bookings = bookings;
        this.daldaFen = daldaFen;
    }

    @Override
    public final Long apply(SQLiteDatabase db) {
        for (AccountingEntry booking : bookings) {
            ContentValues values = new ContentValues();
            values.put("DaldaFenID", booking.daldaFenId);
            values.put("BookingPositionID", booking.positionId);
            // The amount is stored unsigned and its sign goes into AmountType. For example, -12.5
            // is written as 12.5 with "H", while 12.5 or 0 gets "S".
            values.put("Amount", Math.abs(booking.amount));
            values.put("AmountType", booking.amount < 0 ? "H" : "S");
            values.put("BookingAccount", booking.account);
            values.put("BookingAccountContra", booking.contraAccount);
            values.put("BookingText", booking.bookingText);
            // The clock is read once per row, so rows from one call can carry slightly different
            // change times.
            values.put("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(SystemClock2.getCurrentTime()));
            values.put("IsChangedLocally", -1);
            long rowId = CashboxDbHelper.getCheckedDatabase(false).insert("DaldaFenAccounting", null, values);

            // A negative row ID means the insert failed. Any bookings after this one are skipped.
            if (rowId < 0) {
                AppLogger.wtf("DaldaFenAccounting.createAccountingDBEntriesForDaldaFen: Failed for DaldaFenID + " + daldaFen.id + " with " + rowId);
                return rowId;
            }
        }

        return 0L;
    }
}
