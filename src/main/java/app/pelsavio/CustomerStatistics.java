/*
 * Builds a map from customer id to CustomerStats with one grouped SQL query over receipts; the
 * grid adapters read it for per-tile stats and group counts. The same class also serves as a
 * ResultCallback. onResult does nothing. onCancel, when the wrapped object is the editor activity,
 * opens the customers screen for that activity's group and registers a handler for the result.
 */
package app.pelsavio;

import android.content.Intent;
import android.database.Cursor;

import app.customer.Customer;
import app.files2.Utility;
import app.log.AppLogger;
import com.brideto.cashbox.view.pelsavio.PelsaVioEditorActivity;
import com.brideto.cashbox.view.customers.CustomersActivity;

import java.util.HashMap;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Wraps the per-customer statistics map. When used as a result callback, the wrapped object is the
 * editor activity instead, so statsById's type depends on how it was built.
 */
public final class CustomerStatistics implements ResultCallback {
    /**
     * Fallback for customers missing from the map: group -1, no receipts, zero sum, no date and no
     * user names.
     */
    public static final CustomerStats defaultStats = new CustomerStats(-1, 0, 0, 0.0d, null, "");
    public final Object statsById;

    @Override
    public final void onResult(Customer customer) {
    }

    public CustomerStatistics(Object stats) {
        this.statsById = stats;
    }

    public static CustomerStatistics createFromDatabase(SQLiteDatabase db) {
        AppLogger.warn("CustomerReceiptStatistics.createFromDB start");
        HashMap stats = new HashMap<Long, CustomerStats>();
        try {
            // Only receipts with status id 2 and a customer id other than -1 count, grouped per
            // customer. The columns are the customer, its group, the receipt count, the count with
            // a non-zero PosCount, the gross amount sum, the earliest change time among receipts
            // with positions, and the distinct user names joined by commas, or '' when there are
            // none.
            Cursor cursor = db.rawQuery("SELECT r.CustomerID, c.CustomerGroupID, count(r.ReceiptID), SUM(CASE WHEN r.PosCount <> 0 THEN 1 ELSE 0 END), sum(r.AmountSumGross), min(CASE WHEN r.PosCount <> 0 THEN r.ChangedDateTimeUTC ELSE null END), ifnull(group_concat(DISTINCT u.UserName), '') FROM Receipts AS r LEFT JOIN Users AS u ON r.ChangedUserID=u.UserID, Customers AS c ON r.CustomerID=c.CustomerID WHERE r.CustomerID<>-1 AND r.ReceiptStatusID=2 GROUP BY r.CustomerID;", null);
            try {
                while (cursor.moveToNext()) {
                    // Each NULL column falls back to -1, 0, 0, 0.0, null or "" before the stats
                    // object is built.
                    stats.put(cursor.isNull(0) ? -1L : Long.valueOf(cursor.getLong(0)), new CustomerStats(cursor.isNull(1) ? -1L : cursor.getLong(1), cursor.isNull(2) ? 0 : cursor.getInt(2), cursor.isNull(3) ? 0 : cursor.getInt(3), cursor.isNull(4) ? 0.0d : cursor.getDouble(4), Utility.parseDateTimeDbUtc(cursor.isNull(5) ? null : cursor.getString(5), true), cursor.isNull(6) ? "" : cursor.getString(6)));
                }
            } catch (Throwable th2) {
                // If reading fails, the cursor is closed, a failure while closing is kept as
                // suppressed, and the error is rethrown to the outer handler.
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable th) {
                        th2.addSuppressed(th);
                    }
                }
                throw th2;
            }
            cursor.close();
        } catch (Exception e) {
            // A failed query is only logged. The map keeps any rows read before the failure,
            // possibly none, so callers still get an object.
            AppLogger.wtfException("CustomerReceiptStatistics.createFromDB: Error querying database.", e);
        }
        AppLogger.warn("CustomerReceiptStatistics.createFromDB end");
        return new CustomerStatistics(stats);
    }

    @Override
    public final void onCancel() {
        // when used as a callback, the wrapped object is the editor activity
        PelsaVioEditorActivity outerThis = (PelsaVioEditorActivity) this.statsById;
        // The layout data is captured before the customers screen opens and is handed to the
        // result handler together with this object.
        String viewLayout = outerThis.displayView.getLayoutData();

        Intent intent = new Intent(outerThis, CustomersActivity.class);
        intent.putExtra("customerGroupID", outerThis.customerGroup.groupId);
        // The result listener is added right after the customers screen is started with request
        // code 50.
        outerThis.startActivityForResult(intent, 50);
        outerThis.addActivityResultListener(new ActivityResultHandler(this, viewLayout, 0));
    }
}
