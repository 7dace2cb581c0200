/*
 * Holds one receipt's row in ReceiptConfirmations: requested and confirmed fulfillment times, a
 * status code and text, and context data. load queries by ReceiptID and builds or refreshes an
 * object through fromCursor, and the shared CACHE calls load on a miss. execute writes changes
 * back by updating the existing row, so a write takes effect only if that row exists. MIN_DATE and
 * MAX_DATE serve as sentinel times that isOverdue, isConfirmed and isAsap test for.
 */
package app.receipt;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;
import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

import app.async.SystemClock2;
import app.db.CashboxDbHelper;
import app.externalorder.OrderStatus;
import app.files2.Utility;
import app.lock.LockManager;
import app.log.AppLogger;
import app.settings3.EntityType;
import app.settings3.PendingTask;
import app.settings3.Snapshot;
import time.Clock;
import time.DateTime;

public final class ReceiptConfirmation 
extends PendingTask 
{

	public static final DateTime MIN_DATE = new DateTime(1970, Clock.UTC);
	public static final DateTime MAX_DATE = new DateTime(9999, Clock.UTC);

    // Backing table + cache
    public final static String[] COLUMNS = {
        "ReceiptID",                        // 0
        "FulfillmentRequestedDateTimeUTC",  // 1
        "FulfillmentConfirmedDateTimeUTC",  // 2
        "ConfirmationStatusCode",           // 3
        "ConfirmationStatusText",           // 4
        "ContextData",                      // 5
        "ChangedDateTimeUTC",               // 6
        "IsChangedLocally"                  // 7
    };

    /**
     * Holds up to 500 confirmations, using ReceiptConfirmationCache.
     */
    public final static ReceiptConfirmationCache CACHE = new ReceiptConfirmationCache(500);
    /**
     * Stands for a receipt with no confirmation row. Its id is -1.
     */
    public final static ReceiptConfirmation EMPTY_RECEIPT = new ReceiptConfirmation(-1L, new DateTime(0L));

    public final long id; 
    /**
     * Final, so fromCursor keeps it unchanged when it reuses an object.
     */
    public final DateTime requestedDate;
    
    public DateTime confirmedDate;
    public OrderStatus status;
    public String statusText;
    public String contextData;
    public JSONObject json;

    public ReceiptConfirmation(long receiptId, DateTime orderDate) {
        this.id = receiptId;
        this.requestedDate = orderDate;
        this.status = OrderStatus.UNCONFIRMED;
        this.statusText = "";
        this.contextData = "";
        this.json = null;
    }
    
	/**
	 * Refreshes rc when its id matches, keeping its requestedDate. Otherwise it builds a new
	 * object whose requested time is the parsed column, or MAX_DATE when parsing gives null. An
	 * unknown status code falls back to UNCONFIRMED, and json is reset to null so no parsed data
	 * survives a reload.
	 */
	public static ReceiptConfirmation fromCursor(final Cursor c, ReceiptConfirmation rc) {
        final long id = c.isNull(0) ? -1L : c.getLong(0);
        final String fulfillUtc = c.isNull(1) ? null : c.getString(1);
        final DateTime requested = Utility.parseDateTime(fulfillUtc, Utility.isoDateTimeUtc, true);
    	// don't allocate if query with same id
    	if(rc == null || rc.id != id) {
    		rc = new ReceiptConfirmation(id, requested == null ? MAX_DATE : requested);
    	}
        final DateTime confirmed = Utility.parseDateTime(c.isNull(2) ? null : c.getString(2), Utility.isoDateTimeUtc, false);
        final String osCode = c.isNull(3) ? "" : c.getString(3);
        OrderStatus os = OrderStatus.UNCONFIRMED;
        for(OrderStatus o: OrderStatus.values()) if(o.code.equals(osCode)) {
        	os = o;
        	break;
        }
        final String statusText = c.isNull(4) ? "" : c.getString(4);
        final String contextData = c.isNull(5) ? "" : c.getString(5);
        final Snapshot state = new Snapshot(
        		c.isNull(7) ? 0 : c.getInt(7),
        		Utility.parseDateTimeDbUtc(c.isNull(6) ? null : c.getString(6), false)		
        );
        rc.confirmedDate = confirmed;
        rc.status = os;
        rc.statusText = statusText;
        rc.contextData = contextData;
        rc.json = null;
        rc.state.set(state);
        return rc;
    }

    /**
     * Returns null when no row has the id. Passing rc with the same id updates and returns that
     * object instead of allocating one.
     */
    static public ReceiptConfirmation load(final long id, final ReceiptConfirmation rc) {
        final SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
        try(final Cursor c = db.query(
            "ReceiptConfirmations",   // The table to query
            COLUMNS,                  // The columns to return
            "ReceiptID=?",   // The columns for the WHERE clause
            new String[]{Long.toString(id)}, // The values for the WHERE clause
            null,        // don't group the rows
            null,         // don't filter by row groups
            null          // The sort order
        )) {
        	if(c.moveToFirst()) return fromCursor(c, rc);
        }
        return null;
    }

    @Override
    public void cancel()
    {
    }

	@Override
	public String getLabel()
	{
		return status.toString();
	}

	@Override
	public EntityType getKind()
	{
		return EntityType.RECEIPT_CONFIRMATION;
	}

		@Override
		public final long getId()
    {
			return id;
    }

    
    @Override
    public void execute()
    {
    	// Writes every field plus the state's stamp and revision. An id with no row updates
    	// nothing, and a SQLException is logged but not rethrown.
    	try {
    		final Snapshot state = (Snapshot) this.state.get();
	        final ContentValues cv = new ContentValues();
	        cv.put("ReceiptID", id);
	        cv.put("FulfillmentRequestedDateTimeUTC", Utility.formatDateTimeOrNull(requestedDate, Utility.isoDateTimeUtc,  false));
	        cv.put("FulfillmentConfirmedDateTimeUTC", Utility.formatDateTimeOrNull(confirmedDate, Utility.isoDateTimeUtc,  false));
	        cv.put("ConfirmationStatusCode", status.code);
	        cv.put("ConfirmationStatusText", statusText);
	        cv.put("ContextData", contextData);
	        cv.put("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(state.stamp));
	        cv.put("IsChangedLocally", state.revision);
	        final SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
	        db.update("ReceiptConfirmations", cv, "ReceiptID=?", new String[]{Long.toString(id)});
        } catch(final SQLException e) {
        	AppLogger.wtfException("ReceiptConfirmation.saveToDB: failed.", e);
        }
    }
    
    public void save() {
    	toggleState();
    }

    public DateTime getConfirmedDate() {
    	return confirmedDate;
    }

    public DateTime getRequestedDate() {
    	return requestedDate;
    }
    
    public boolean isOverdue() {
    	// A request at MIN_DATE is overdue at once. Any other time is overdue once the current UTC
    	// time reaches it.
    	return MIN_DATE.equals(requestedDate) || SystemClock2.getCurrentUtcTime().compareTo(requestedDate) >= 0;
    }    

    public boolean isConfirmed() {
    	// Null and either sentinel all count as not confirmed.
    	return confirmedDate != null && !MAX_DATE.equals(confirmedDate) && !MIN_DATE.equals(confirmedDate);
    }
    

    /** An order "as soon as possible": it has no requested time of its own, only a sentinel. */
    public boolean isAsap() {
    	return MIN_DATE.equals(requestedDate) || MAX_DATE.equals(requestedDate);
    }

    /** Gives back the lock that the order dialog requested ("req_ui") on this confirmation. */
    public void releaseLock() {
    	LockManager.revokeLock(id, "req_ui", getLabel(), getKind());
    }

    /** The user stopped waiting for the lock (the wait dialog was cancelled): the request is revoked. */
    public void onCancel() {
        releaseLock();
    }
}
