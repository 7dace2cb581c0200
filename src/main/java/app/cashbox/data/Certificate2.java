/*
 * Maps rows of the Certificates table to objects held in a static id-keyed cache and writes a
 * certificate's fields back through execute. loadCache fills the cache once. findById and
 * findByCardSerial load it on demand and return EMPTY when nothing matches. create takes a new id,
 * inserts the row and adds the object to the cache. clearCache calls runAllPending before emptying
 * the cache. changeNumberRange moves certificate ids from an old range to a new one in both
 * certificates and receipts, marking the moved rows as changed locally.
 */
package app.cashbox.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import app.async.SystemClock2;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import app.log.AppLogger;
import app.settings3.ConstantsHolder;
import app.settings3.EntityType;
import app.settings3.PendingTask;
import app.settings3.Snapshot;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

public final class Certificate2 extends PendingTask
{
	/**
	 * -1 marks EMPTY or a row whose id column was NULL.
	 */
	public final long certificateId;

	public String cardSerialNumber;

	public String certificateSerialNumber;

	public String certificate;

	/**
	 * fromCursor reads these by position, so their order must match the indexes used there.
	 */
	public static final String[] COLUMNS = {"CertificateID", "CardSerialNumber", "CertificateSerialNumber",
		"Certificate", "ChangedDateTimeUTC", "IsChangedLocally"};

	/**
	 * Shifts ids by newNumBegin - oldNumBegin, and newNumEnd is only logged. For old 1000-1999 and
	 * new 5000-5999 the shift is 4000, so certificate 1005 becomes 5005 and receipts pointing at
	 * 1005 follow. A zero shift returns without writing.
	 */
	public static void changeNumberRange(SQLiteDatabase db, long oldNumBegin, long oldNumEnd,
		long newNumBegin, long newNumEnd)
	{
		long numsDiff = newNumBegin - oldNumBegin;
		if(numsDiff == 0L)
		{
			return;
		}

		db.execSQL("UPDATE Certificates SET CertificateID = (CertificateID + (" + numsDiff + ")),  IsChangedLocally = -1" +
			",  ChangedDateTimeUTC=\'" + Utility.formatDateTimeMillisUtc(SystemClock2.getCurrentUtcTime()) + "\'" + " WHERE CertificateID>=" + oldNumBegin +
			" AND CertificateID<=" + oldNumEnd);
		StringBuilder sql = new StringBuilder();
		sql.append("Certificate.changeNumberRange: Adjusted ");
		// changes() counts rows touched by the most recent statement on this connection, so it
		// must run directly after each UPDATE.
		sql.append(db.compileStatement("SELECT changes()").simpleQueryForLong());
		sql.append(" CertificateID\'s of existing certificates. Old: ");
		sql.append(oldNumBegin);
		sql.append("-");
		sql.append(oldNumEnd);
		sql.append(". New: ");
		sql.append(newNumBegin);
		sql.append("-");
		sql.append(newNumEnd);
		AppLogger.debug(sql.toString());
		db.execSQL("UPDATE Receipts SET CertificateID = (CertificateID + (" + numsDiff + ")),  IsChangedLocally = -1" +
			",  ChangedDateTimeUTC=\'" + Utility.formatDateTimeMillisUtc(SystemClock2.getCurrentUtcTime()) + "\'" + " WHERE CertificateID>=" + oldNumBegin +
			" AND CertificateID<=" + oldNumEnd);
		sql = new StringBuilder();
		sql.append("Certificate.changeNumberRange: Adjusted ");
		sql.append(db.compileStatement("SELECT changes()").simpleQueryForLong());
		sql.append(" CertificateID\'s of existing receipts. Old: ");
		sql.append(oldNumBegin);
		sql.append("-");
		sql.append(oldNumEnd);
		sql.append(". New: ");
		sql.append(newNumBegin);
		sql.append("-");
		sql.append(newNumEnd);
		AppLogger.debug(sql.toString());
	}

	/**
	 * Keys are boxed Long ids; guarded by lock.
	 */
	public static final HashMap cache = new HashMap();

	public static boolean loaded = false;

	public static final Object lock = new Object();

	public static void loadCache()
	{
		synchronized(lock)
		{
			if(loaded)
			{
				return;
			}
		}

		// clearCache runs before the read, so it starts from an empty cache.
		clearCache();
		HashMap te = new HashMap();
		Cursor c = CashboxDbHelper.getCheckedDatabase(false).query("Certificates", COLUMNS, null, null, null, null, null);

		try
		{
			while(c.moveToNext())
			{
				Certificate2 cert = fromCursor(c, null);
				te.put(cert.certificateId, cert);
			}
		}
		catch(Throwable e)
		{
			if(c != null)
			{
				try
				{
					c.close();
				}
				catch(Throwable suppressed)
				{
					e.addSuppressed(suppressed);
				}
			}

			throw e;
		}

		c.close();
		synchronized(lock)
		{
			// If another thread loaded while this one was querying, its result is kept and this
			// read is discarded.
			if(!loaded)
			{
				cache.clear();
				cache.putAll(te);
				loaded = true;
			}
		}
	}

	public static void clearCache()
	{
		runAllPending();
		synchronized(lock)
		{
			cache.clear();
			loaded = false;
		}
	}

	public static Certificate2 create(String cardSerialNumber, String certSerialNumber, String certificate)
	{
		// -1 means no id could be taken; EMPTY is returned and nothing is inserted.
		long newId = ConstantsHolder.SHARED.nextEntityId(EntityType.CERTIFICATE);
		if(newId == -1L)
		{
			return EMPTY;
		}
		else
		{
			ContentValues cv = new ContentValues();
			cv.put("CertificateID", Long.valueOf(newId));
			cv.put("CardSerialNumber", cardSerialNumber);
			cv.put("CertificateSerialNumber", certSerialNumber);
			cv.put("Certificate", certificate);
			CashboxDbHelper.getCheckedDatabase(false).insert("Certificates", null, cv);
			// Null arguments are inserted as NULL but held as "" in the object, matching what
			// fromCursor would read back.
			Certificate2 result = new Certificate2(cardSerialNumber != null ? cardSerialNumber : "",
				certSerialNumber != null ? certSerialNumber : "", certificate != null ? certificate : "", newId);
			result.toggleState();
			synchronized(lock)
			{
				cache.put(newId, result);
				return result;
			}
		}
	}

	/**
	 * The row must follow COLUMNS order. NULL columns become "", -1 or revision 0. obj is updated
	 * in place only when its id equals the row's id; otherwise a new object is built.
	 */
	public static Certificate2 fromCursor(Cursor c, Certificate2 obj)
	{
		long id = c.isNull(0) ? -1L : c.getLong(0);
		String cardSerialNumber = c.isNull(1) ? "" : c.getString(1);
		String certSerialNumber = c.isNull(2) ? "" : c.getString(2);
		String certificate = c.isNull(3) ? "" : c.getString(3);
		Snapshot state = new Snapshot(c.isNull(5) ? 0 : c.getInt(5), Utility.parseDateTimeDbUtc(c.isNull(4) ? null : c.getString(4), false));
		if(obj != null && obj.certificateId == id)
		{
			obj.cardSerialNumber = cardSerialNumber;
			obj.certificateSerialNumber = certSerialNumber;
			obj.certificate = certificate;
			obj.state.set(state);
			return obj;
		}
		else
		{
			return new Certificate2(id, cardSerialNumber, certSerialNumber, certificate, state);
		}
	}

	public static Certificate2 findById(long id)
	{
		loadCache();
		synchronized(lock)
		{
			return (Certificate2)Objects.requireNonNullElse(cache.get(id), EMPTY);
		}
	}

	/**
	 * Linear scan in HashMap order, so if two certificates share a card serial, which one is
	 * returned is unspecified; EMPTY when none match.
	 */
	public static Certificate2 findByCardSerial(String cardSerialNumber)
	{
		loadCache();
		synchronized(lock)
		{
			Iterator iterator = cache.values().iterator();

			Certificate2 cert;
			do
			{
				if(!iterator.hasNext())
				{
					return EMPTY;
				}

				cert = (Certificate2)iterator.next();
			}
			while(!cert.cardSerialNumber.equals(cardSerialNumber));

			return cert;
		}
	}

	/**
	 * Not-found sentinel with id -1, also returned by create when no id is available.
	 */
	public static final Certificate2 EMPTY = new Certificate2("", "", "", -1L);

	/**
	 * Takes the id last, unlike the Snapshot constructor below, and leaves the state to
	 * PendingTask's default.
	 */
	public Certificate2(String cardSerialNumber, String cert, String certificate, long certificateId)
	{
		this.certificateId = certificateId;
		this.cardSerialNumber = cardSerialNumber;
		this.certificateSerialNumber = cert;
		this.certificate = certificate;
	}

	public Certificate2(long certificateId, String cardSerialNumber, String cert, String certificate,
		Snapshot state)
	{
		super(state);
		this.certificateId = certificateId;
		this.cardSerialNumber = cardSerialNumber;
		this.certificateSerialNumber = cert;
		this.certificate = certificate;
	}

	@Override
	public String getLabel()
	{
		return this.cardSerialNumber;
	}

	@Override
	public EntityType getKind()
	{
		return EntityType.CERTIFICATE;
	}

	@Override
	public long getId()
	{
		return this.certificateId;
	}

	@Override
	public void execute()
	{
		try
		{
			// The stored revision and timestamp come from the current snapshot, not from the
			// clock.
			Snapshot state = (Snapshot)this.state.get();
			ContentValues cv = new ContentValues();
			cv.put("CardSerialNumber", this.cardSerialNumber);
			cv.put("CertificateSerialNumber", this.certificateSerialNumber);
			cv.put("Certificate", this.certificate);
			cv.put("IsChangedLocally", Integer.valueOf(state.revision));
			cv.put("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(state.stamp));
			CashboxDbHelper.getCheckedDatabase(false)
				.update("Certificates", cv, "CertificateID=?", new String[]{Long.toString(this.certificateId)});
		}
		catch(SQLException e)
		{
			AppLogger.wtfException("Certificate.saveToDB: failed.", e);
		}
	}
}
