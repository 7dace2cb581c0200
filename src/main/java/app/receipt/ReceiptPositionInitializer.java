/*
 * When applied to a SQLiteDatabase, inserts a new position row for one receipt under the next free
 * position number. The constructor fixes the receipt, product, position type, status and change
 * stamp. apply reads the receipt's highest position id, adds one, and inserts the row, returning
 * the new id, or -1 on failure, as a boxed Long.
 */
package app.receipt;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.function.Function;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

import app.async.ReceiptStatus;
import app.files2.Utility;
import app.log.AppLogger;
import time.DateTime;

public final class ReceiptPositionInitializer implements Function {

    public final long receiptId;

    public final long productId;

    public final int posType;

    public final ReceiptStatus status;

    public final int changedLocally;

    public final DateTime changedDateTime;

    public ReceiptPositionInitializer(long receiptId, long productId, int posType, int changedLocally, DateTime changedDateTime, ReceiptStatus status) {
        this.receiptId = receiptId;
        this.productId = productId;
        this.posType = posType;
        this.status = status;
        this.changedLocally = changedLocally;
        this.changedDateTime = changedDateTime;
    }

    @Override
    public Object apply(Object object) {
        SQLiteDatabase db;
        db = (SQLiteDatabase) object;

        long maxReceiptPosId;
        try (Cursor cursor = db.query(
                "ReceiptPositions",
                new String[] { "MAX(ReceiptPosID)" },
                "ReceiptID=?",
                new String[]{ Long.toString(this.receiptId) },
                null,
                null,
                null)) {
            // A receipt with no positions yields a NULL maximum, read as 0, so its first position
            // gets id 1; with positions 1, 2 and 5, the next one gets 6.
            maxReceiptPosId = 0;
            if (cursor.moveToFirst()) {
                maxReceiptPosId += cursor.isNull(0) ? 0 : cursor.getLong(0);
            }
        }

        long receiptPosId = maxReceiptPosId + 1;

        ContentValues values = new ContentValues();
        values.put("ReceiptID", this.receiptId);
        values.put("ReceiptPosID", receiptPosId);
        values.put("PosType", this.posType);
        values.put("Status", this.status.code);
        values.put("ProductID", this.productId);
        values.put("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(this.changedDateTime));
        values.put("IsChangedLocally", this.changedLocally);

        // A negative row id and a SQLException are both logged and turned into -1, so callers only
        // need to check for -1.
        try {
            long rowId = db.insertOrThrow("ReceiptPositions", null, values);
            if (rowId < 0) {
                AppLogger.wtf(
                        "ReceiptPosition.initializePositionOnDB: unknown error '"
                                + rowId
                                + "' inserting receipt position with ID "
                                + receiptPosId
                                + " for receipt ID "
                                + this.receiptId
                                + ".");
                return -1L;
            } else {
                return receiptPosId;
            }
        } catch (SQLException ex) {
            AppLogger.wtfException(
                    aavax.xml.stream.a_2.m(
                            receiptPosId,
                            "ReceiptPosition.initializePositionOnDB: error inserting receipt position with ID ",
                            " for receipt ID ")
                            .append(this.receiptId)
                            .append(".")
                            .toString(),
                    ex);
            return -1L;
        }
    }
}
