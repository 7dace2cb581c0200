/*
 * Brings the Certificates, ClosingRuns, Receipts and ReceiptPositions tables from a stored schema
 * version up to a target version, and adds a helper that writes a random appUUID setting. Each
 * upgrade method is a chain of independent blocks, each guarded by oldVersion < X && newVersion >=
 * X and listed in ascending X. One call therefore replays every step between the two versions in
 * order, and later steps can rely on columns that earlier ones added. The steps share the Settings
 * table: they read numberRangeMin, numberRangeMax, cashBoxName and tax settings from it and write
 * counters such as receiptIDNext back. Many data steps stamp the rows they rewrite with the
 * current UTC time and IsChangedLocally=-1.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.pepperm.cashbox.demo.R;

import app.async.ReceiptStatus;

import app.log.AppLogger;

import app.files2.Utility;

import app.helper.DbUtility;

import app.cashbox.data.Certificate2;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

import time.Clock;
import time.DateTime;

/**
 * Upgrade routines for the database tables.
 */
public abstract class DatabaseUpgrades extends DbUtility {

    /**
     * Runs the Certificates steps. Example: oldVersion 306000 with newVersion 403004 skips the 320
     * table creation, runs the 307005 and 403004 blocks, and skips 403006 because 403006 is above
     * newVersion.
     */
    public static void upgradeCertificates(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 320 && newVersion >= 320)
        {
            // The three text columns default to empty strings, so a row inserted without them
            // reads '' rather than NULL.
            db.execSQL("CREATE TABLE Certificates (CertificateID INTEGER PRIMARY KEY, CardSerialNumber TEXT DEFAULT '', CertificateSerialNumber TEXT DEFAULT '', Certificate TEXT DEFAULT '');");
        }

        if (oldVersion < 307005 && newVersion >= 307005)
        {
            // Both columns must exist before the 403004 step below, which writes them on every row
            // it converts.
            db.execSQL("ALTER TABLE Certificates ADD COLUMN ChangedDateTimeUTC TEXT;");
            db.execSQL("ALTER TABLE Certificates ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");

            // Let certificates that are in range of numberRanges get locally updated:
            long numberRangeMin = querySingleLong(db, "Settings", "value", "name='numberRangeMin'", null, -1);
            long numberRangeMax = querySingleLong(db, "Settings", "value", "name='numberRangeMax'", null, -1);
            // The range change runs only for a configured minimum above 1 together with a maximum
            // above 999999999. Example: min 102000 and max 1999999999 call changeNumberRange with
            // the old bounds 1 and 999999999 and the two stored bounds.
            if ((numberRangeMin > 1) && numberRangeMax > 999999999) {
                Certificate2.changeNumberRange(db, 1, 999999999, numberRangeMin, numberRangeMax);
            }
        }
        if (oldVersion < 403004 && newVersion >= 403004)
        {
            try {
                // Conversions are collected in a map keyed by CertificateID and written only after
                // the cursor has closed, so the UPDATEs never run on the table while the query is
                // still reading it.
                Map<Long, String> result = new HashMap<>();
                // Only serials exactly 64 characters long are picked up. Each is read as hex, so
                // it becomes 32 bytes before Utility.decompressString turns it back into text.
                try (Cursor cursor = db.rawQuery("SELECT CertificateID, CardSerialNumber FROM Certificates WHERE length(CardSerialNumber) = 64", null)) {
                    while (cursor.moveToNext()) {
                        byte[] byteSerialNumber = Utility.hexStringToBytes(cursor.getString(1));
                        String decompressed = Utility.decompressString(byteSerialNumber, false);
                        result.put(cursor.getLong(0), decompressed);
                    }
                }

                for(Map.Entry<Long, String> entry : result.entrySet()) {
                    Long certificateId = entry.getKey();
                    // Each converted row gets the new serial, IsChangedLocally=-1 and the current
                    // UTC time, the same marking other data steps here use for rows they rewrite.
                    db.execSQL("UPDATE Certificates SET CardSerialNumber ='" + entry.getValue() + "', IsChangedLocally = -1, ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(new DateTime(Clock.UTC)) + "' where CertificateID = " + certificateId);
                }
            } catch (Exception e) {
                // Any exception, whether from decoding or from SQL, ends this step for the
                // remaining rows and is only logged. Rows already updated keep their new value,
                // and the upgrade carries on with the next block.
                Log.d("Speedy", "DBTable_Certificates: Update to 403004 failed.", e);
            }
        }
        if (oldVersion < 403006 && newVersion >= 403006)
        {
            try {
                Map<Long, String> result = new HashMap<>();
                // The same 64-character selection runs again here. A database whose stored version
                // lies between 403004 and 403006 gets any serial that still has that length
                // converted, and an upgrade that crosses both versions runs both passes in order.
                try (Cursor cursor = db.rawQuery("SELECT CertificateID, CardSerialNumber FROM Certificates WHERE length(CardSerialNumber) = 64", null)) {
                    while (cursor.moveToNext()) {
                        byte[] byteSerialNumber = Utility.hexStringToBytes(cursor.getString(1));
                        String decompressed = Utility.decompressString(byteSerialNumber, false);
                        result.put(cursor.getLong(0), decompressed);
                    }
                }
                for(Map.Entry<Long, String> entry : result.entrySet()) {
                    Long certificateId = entry.getKey();
                    db.execSQL("UPDATE Certificates SET CardSerialNumber ='" + entry.getValue() + "', IsChangedLocally = -1, ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(new DateTime(Clock.UTC)) + "' where CertificateID = " + certificateId);
                }
            } catch (Exception e) {
                Log.d("Speedy", "DBTable_Certificates: Update to 403006 failed.", e);
            }
        }

    }

    /**
     * Runs the ClosingRuns steps in ascending version order. Later steps depend on earlier ones:
     * the 342 update writes ChangedDateTimeUTC and IsChangedLocally, which are added at 340, and
     * the 306011 query filters on Status, which is added in the same 340 step.
     */
    public static void upgradeClosingRuns(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 6 && newVersion >= 6) {

            // In a freshly created table the ID link columns start at -1 and every count and sum
            // starts at 0.
            db.execSQL("CREATE TABLE ClosingRuns (DaldaFenID INTEGER PRIMARY KEY, DaldaFenDateTime TEXT, DaldaFenNumber INTEGER DEFAULT -1, PreviousDaldaFenID INTEGER DEFAULT -1, UserID TEXT, ReceiptIDFrom INTEGER DEFAULT -1, ReceiptIDTo INTEGER DEFAULT -1, MemoText TEXT DEFAULT '', Currency TEXT DEFAULT '', CountSales INTEGER DEFAULT 0, SumSalesNet REAL DEFAULT 0, SumSalesGross REAL DEFAULT 0, CountReturns INTEGER DEFAULT 0, SumReturnsNet REAL DEFAULT 0, SumReturnsGross REAL DEFAULT 0, CountCancelations INTEGER DEFAULT 0, SumCancelationsNet REAL DEFAULT 0, SumCancelationsGross REAL DEFAULT 0, SumTax REAL DEFAULT 0, SumDeposit REAL DEFAULT 0, CountPaymentsIn INTEGER DEFAULT 0, SumPaymentsIn REAL DEFAULT 0, CountPaymentsOut INTEGER DEFAULT 0, SumPaymentsOut REAL DEFAULT 0, SumFinalPaymentOut REAL DEFAULT 0, FinalPaymentOutReceiptID INTEGER DEFAULT -1, BalanceCalc REAL DEFAULT 0, BalanceSet REAL DEFAULT 0, BalanceNew REAL DEFAULT 0);");
        }

        if (oldVersion < 7 && newVersion >= 7) {
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountSalesCash INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumSalesCashNet REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumSalesCashGross REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountReturnsCash INTEGER DEFAULT 0;");

            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumReturnsCashNet REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumReturnsCashGross REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumTaxCash REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumDepositCash REAL DEFAULT 0;");

            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumChangeCash REAL DEFAULT 0;");
            // Existing runs have their overall sales, returns, tax and deposit totals copied into
            // the new cash columns, so every run written before this version reports all of those
            // amounts as cash. SumChangeCash stays 0.
            db.execSQL("UPDATE ClosingRuns SET CountSalesCash = CountSales");
            db.execSQL("UPDATE ClosingRuns SET SumSalesCashNet = SumSalesNet");
            db.execSQL("UPDATE ClosingRuns SET SumSalesCashGross = SumSalesGross");

            db.execSQL("UPDATE ClosingRuns SET CountReturnsCash = CountReturns");
            db.execSQL("UPDATE ClosingRuns SET SumReturnsCashNet = SumReturnsNet");
            db.execSQL("UPDATE ClosingRuns SET SumReturnsCashGross = SumReturnsGross");
            db.execSQL("UPDATE ClosingRuns SET SumTaxCash = SumTax");
            db.execSQL("UPDATE ClosingRuns SET SumDepositCash = SumDeposit");
        }

        if (oldVersion < 9 && newVersion >= 9) {

            // The deposit invoiced and returned counters start at 0 for existing runs, and no step
            // here fills them in.
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountDepositInvoiced INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumDepositInvoicedNet REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumDepositInvoicedGross REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountDepositReturned INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumDepositReturnedNet REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumDepositReturnedGross REAL DEFAULT 0;");
        }

        if (oldVersion < 340 && newVersion >= 340) {
            // ReceiptStatus.UNKNOWN is concatenated into the DDL, so its value at upgrade time
            // becomes the fixed default of the column.
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN Status INTEGER DEFAULT " + ReceiptStatus.UNKNOWN + ";");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN ChangedDateTimeUTC TEXT;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");
        }

        if (oldVersion < 342 && newVersion >= 342) {
            //Add Cashboxname for assingment of cr to cashboxes
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CashboxName TEXT DEFAULT '';"); //Assigns Name of local cash box to all closing runs, for later differentiation
            try {
                // Any exception while reading the name or running the update is logged and
                // skipped, so the renumbering below still runs.
                String cashBoxName = getSettingsValue(db, "cashBoxName");
                // Only rows with a NULL or empty CashboxName are filled. The name passes through
                // Utility.sqlEscape before it enters the statement.
                db.execSQL("UPDATE ClosingRuns SET " +
                        " CashboxName=" + Utility.sqlEscape(cashBoxName) + ", " +
                        "ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(new DateTime(Clock.UTC)) + "', " +
                        "IsChangedLocally=-1 " +
                        "WHERE CashboxName IS NULL OR CashboxName = ''");
            } catch (Exception e) {
                Log.e("Speedy", "Exception " + e.getMessage() + " during UPDATE ClosingRuns SET CashboxName! ");
            }

            //Update clID with Cashbox number range
            String strNumberRangeMin = getSettingsValue(db, "numberRangeMin");
            // Nothing is renumbered when the numberRangeMin setting is null or empty.
            if (strNumberRangeMin != null && 0 < strNumberRangeMin.length()) {
                long idRangeOffset = 0;
                try{
                    // "SubtractNumberRangeMinFromClId" - this is the tricky part, when
                    // the Settings value 'numberRangeMin' does _not_ contain '1', but something
                    // else, e.g. 102000, then we need to know this later when dealing with
                    // closing IDs, that we need to remember the offset 102000-1 = 101999.

                    idRangeOffset = Long.parseLong(strNumberRangeMin) - 1;
                } catch (Exception e) {
                    // A value that does not parse leaves idRangeOffset at 0, which skips the
                    // update below.
                    AppLogger.errorTagged("Speedy", "DBTable_ClosingRuns: warning " + e.getClass().toString() + " when reading numberRangeMin. No NR defined.");
                }
                // With numberRangeMin 1 the offset is 0 and the IDs stay as they are. With 102000
                // the offset is 101999, so DaldaFenID 5 becomes 102004.
                if (idRangeOffset > 0) {
                    AppLogger.debugSpeedy("DB upgrade to 342: update closing run ID's with diff " + idRangeOffset + " to NR " + strNumberRangeMin + "...");
                    // The ID update has no WHERE clause, so every run is shifted and flagged as
                    // changed. ChangedDateTimeUTC is not set in this statement.
                    db.execSQL("UPDATE ClosingRuns SET " +
                            " DaldaFenID = (DaldaFenID + " + idRangeOffset + "), " +
                            "IsChangedLocally=-1" );

                    // Links are shifted by the same offset so they keep pointing at the renumbered
                    // rows. Values below 0, such as the -1 default, are left alone because of the
                    // >=0 filter.
                    db.execSQL( "UPDATE ClosingRuns SET " +
                            "PreviousDaldaFenID = (PreviousDaldaFenID + " + idRangeOffset + ")" +
                            " WHERE PreviousDaldaFenID>=0");

                }
            }
        }

        if (oldVersion < 343 && newVersion >= 343) {
            // This takes the highest DaldaFenNumber. On an empty table the number stays 0, so
            // daldaFenNumberNext is written as 1.
            Cursor cursor = db.query("ClosingRuns", new String[] { "DaldaFenNumber" }, null, null, null, null, "DaldaFenNumber DESC", "1");
            long daldaFenNumberNext = 0;
            if (cursor.moveToFirst()) {
                daldaFenNumberNext = cursor.getLong(0);
            }
            cursor.close();
            // Example: a highest DaldaFenNumber of 17 stores "18" as daldaFenNumberNext.
            writeSettingsString(db, "daldaFenNumberNext", Long.toString(daldaFenNumberNext + 1));
        }

        if (oldVersion < 304004 && newVersion >= 304004) {
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountTip   INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumTip     REAL    DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumTipCash REAL    DEFAULT 0;");
        }

        if (oldVersion < 306002 && newVersion >= 306002) {
            // The final arguments here are 1 and 999999999, the same full range used as the old
            // bounds in the Certificates step, which passes -1 instead.
            long numberRangeMin = querySingleLong(db, "Settings", "Value", "Name='numberRangeMin'", null, 1);
            long numberRangeMax = querySingleLong(db, "Settings", "Value", "Name='numberRangeMax'", null, 999999999);
            long idNext = 1;

            // find last daldaFenID
            Cursor cursor = db.query("ClosingRuns", new String[] { "DaldaFenID" },
                    "DaldaFenID>=" + numberRangeMin + " AND DaldaFenID<=" + numberRangeMax, null, null, null, "DaldaFenID DESC", "1");
            // Only the highest DaldaFenID inside [min, max] counts, so IDs from other ranges are
            // ignored.
            if (cursor.moveToFirst()) {
                try {
                    idNext = cursor.getLong(0) + 1; // +1 for next ID
                    AppLogger.debugSpeedy("NumberRangeManager DB-Upgrade: last DaldaFenID = " + cursor.getLong(0) + " with where " + "DaldaFenID>=" + numberRangeMin + " AND DaldaFenID<=" + numberRangeMax);
                    // The stored value is relative to the range start. With min 1 the value is
                    // last + 1, so a last ID of 41 gives 42. With min 5000 and a last ID of 5006
                    // it gives 5007 - 5000 = 7.
                    if (numberRangeMin > 1 && idNext >= numberRangeMin) idNext -= numberRangeMin;
                    AppLogger.debugSpeedy("NumberRangeManager DB-Upgrade: set nextDaldaFenID = " + idNext);
                } catch (Exception e) {
                    // If getLong throws, idNext is still 1, and 1 is written below.
                    AppLogger.wtfTagged("Speedy", "NumberRangeManager DB-Upgrade: cannot parse last nextDaldaFenID " + cursor.getString(0) + ". Set nextDaldaFenID = 1! " + e.getClass().toString() + " " + e.getMessage());
                }
            } else {
                // An empty range also leaves idNext at 1, so the counter restarts at the start of
                // the range.
                AppLogger.errorTagged("Speedy", "NumberRangeManager DB-Upgrade: no daldaFen found on DB. Set nextDaldaFenID = 1!");
            }
            cursor.close();

            // overwrite old setting
            writeSettingsString(db, "daldaFenIDNext", Long.toString(idNext));
        }

        if (oldVersion < 306006 && newVersion >= 306006) {
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN MoneyCountProtocol TEXT DEFAULT '';");
        }

        if (oldVersion < 306011 && newVersion >= 306011) {
            // fix daldafenID
            long numberRangeMin = querySingleLong(db, "Settings", "Value", "Name='numberRangeMin'", null, 1);
            long numberRangeMax = querySingleLong(db, "Settings", "Value", "Name='numberRangeMax'", null, 999999999);

            // find last daldaFenID
            try {
                // Runs with Status equal to ReceiptStatus.DELETED are excluded. daldaFenIDLast is
                // therefore the highest non-deleted ID in the range, stored as an absolute ID
                // rather than relative to min as in the 306002 step.
                String where =
                        "DaldaFenID>=" + numberRangeMin + " AND DaldaFenID<=" + numberRangeMax +
                                " AND Status<>" + ReceiptStatus.DELETED;
                // -1 is passed as the last argument. Any exception from the query or the write
                // leaves daldaFenIDLast unwritten without stopping the upgrade.
                String daldaFenID = Long.toString(querySingleLong(db, "ClosingRuns", "DaldaFenID", where, "DaldaFenID DESC", -1));

                // overwrite old setting
                writeSettingsString(db, "daldaFenIDLast", daldaFenID);
            } catch (Exception e) {
            }
        }

        if (oldVersion < 306018 && newVersion >= 306018) {
            // new fields "CountTransitItems", "SumTransitItemsNet", "SumTransitItemsCashNet"
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountTransitItems INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumTransitItemsNet REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumTransitItemsCashNet REAL DEFAULT 0;");
        }

        if (oldVersion < 307000 && newVersion >= 307000) {
            // context data
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN ContextData TEXT DEFAULT '';");
        }

        if (oldVersion < 307001 && newVersion >= 307001) {
            // new field "CashboxID"
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CashboxID TEXT DEFAULT '';");
        }

        if (oldVersion < 307093 && newVersion >= 307093) {
            // add index idx1
            db.execSQL("CREATE INDEX ClosingRuns_idx1 ON ClosingRuns(IsChangedLocally);");
        }

        if (oldVersion < 307096 && newVersion >= 307096) {
            // add index idx2
            db.execSQL("CREATE INDEX ClosingRuns_idx2 ON ClosingRuns(CashboxName, DaldaFenDateTime);");
        }

        // The coupon and customer-credit counts and sums all start at 0 for existing runs, and no
        // step here fills them in.
        if (oldVersion < 400010 && newVersion >= 400010) {
            //CouponTax
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCouponTax REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountCouponSales INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCouponSalesNet REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCouponSalesGross REAL DEFAULT 0;");

            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountCouponReturns INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCouponReturnsNet REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCouponReturnsGross REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCustomerCreditTax REAL DEFAULT 0;");

            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountCustomerCreditSales INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCustomerCreditSalesNet REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCustomerCreditSalesGross REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountCustomerCreditReturns INTEGER DEFAULT 0;");

            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCustomerCreditReturnsNet REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCustomerCreditReturnsGross REAL DEFAULT 0;");
        }

        if (oldVersion < 403012 && newVersion >= 403012) {
            try{
                long businessDayShiftHours = 0; //0 => no business day shift at all, standard <-> business day same
                String cashboxName = "";
                // Both settings are read in one try-with-resources, so both cursors close even if
                // reading fails. A missing row leaves the defaults of 0 hours and ''.
                try (Cursor cursor1 = db.rawQuery("SELECT VALUE FROM Settings WHERE Name = 'businessDayShiftHours'", null);
                     Cursor cursor2 = db.rawQuery("SELECT VALUE FROM Settings WHERE Name = 'cashBoxName'", null)) {

                    if (cursor1.moveToFirst()){
                        businessDayShiftHours = cursor1.getLong(0);
                    }

                    if (cursor2.moveToFirst()){
                        cashboxName = cursor2.getString(0);
                    }
                }

                // The shift becomes an SQLite date modifier: 4 hours gives '-4 hour', and 0 gives
                // '-0 hour', which leaves the time unchanged.
                String shiftStr = "-0 hour";
                if (businessDayShiftHours != 0){
                    shiftStr = "-" + businessDayShiftHours + " hour";
                }

                // date(DaldaFenDateTime, '-N hour') moves the time back N hours and keeps only the
                // day, and dateTime turns that day into its midnight. With a 4 hour shift, a run
                // at 03:00 belongs to the previous day and one at 05:00 to its own day. Only runs
                // whose CashboxName equals the local setting are filled; others keep NULL. The
                // ALTER is inside the try, so a failure there also skips the back-fill and is only
                // logged.
                db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN BusinessDay TEXT;");
                // quotes in the cash box name are doubled for the SQL literal
                db.execSQL("UPDATE ClosingRuns " +
                        "SET BusinessDay = dateTime(date(DaldaFenDateTime, '"+shiftStr+"')), " +
                        "IsChangedLocally=-1 , " +
                        "ChangedDateTimeUTC='"+Utility.formatDateTimeMillisUtc(new DateTime(Clock.UTC))+"'" +
                        "WHERE CashboxName = '"+String.valueOf(cashboxName).replace("'", "''")+"';");
            } catch (Exception e) {
                AppLogger.warnException("DBTable_ClosingRuns: Upgrade to 403012 failed with ", e);
            }
        }

        if (oldVersion < 404009 && newVersion >= 404009) {
            try{
                // Turns the four-letter text 'null' in BusinessDay into a real SQL NULL. Rows that
                // are already NULL are untouched.
                db.execSQL("UPDATE ClosingRuns SET BusinessDay = null WHERE BusinessDay = 'null';");
            } catch (Exception e) {
                AppLogger.warnException("DBTable_ClosingRuns: Upgrade to 404009 failed with ", e);
            }
        }
    }

    /**
     * Runs the Receipts steps in ascending version order. The 330, 339 and later stamping updates
     * need ChangedDateTimeUTC and IsChangedLocally from step 324. The 306002 and 306003 steps read
     * the number range from Settings and write receiptIDNext and receiptLastSignature back.
     */
    public static void upgradeReceipts(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 4 && newVersion >= 4)
        {
            // add column CustomerID
            db.execSQL("ALTER TABLE Receipts ADD COLUMN CustomerID INTEGER DEFAULT 0;");
        }

        if (oldVersion < 5 && newVersion >= 5) {
            // Change state 1 (finished) to 2 (status printed). This is assumed as "old"
            // receipts have more than one page anyway, so, we can assume they were printed.
            // also more format changes on DBReceiptPosition are done here, so "old" receipts
            // are not capable to be read (do not need to either).
            db.execSQL("UPDATE Receipts SET ReceiptStatusID=2 WHERE ReceiptStatusID=1");

            // receiptIDCounter is set to the highest ReceiptID, for example 250 when the last
            // receipt is 250. With no receipts, no Settings row is inserted.
            Cursor cursor = db.query("Receipts", new String[]{"ReceiptID"},
                    null, null, null, null,
                    "ReceiptID DESC",
                    "1");
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("Name", "receiptIDCounter");
                values.put("Value", cursor.getLong(0));
                db.insert("Settings", null, values);
            }
            cursor.close();
        }

        if (oldVersion < 6 && newVersion >= 6) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ClosingStatus INTEGER DEFAULT 0;");
        }

        if (oldVersion < 7 && newVersion >= 7) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ReceiptNumber TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN PosCount INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN AmountSumDeposit REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN AmountSumNet REAL DEFAULT 0;");

            db.execSQL("ALTER TABLE Receipts ADD COLUMN AmountSumGross REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN PaymentMethod TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN AmountGiven REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN AmountChange REAL DEFAULT 0;");

            // TaxMode... don't know at this time...try best guess...
            db.execSQL("ALTER TABLE Receipts ADD COLUMN TaxMode INTEGER DEFAULT 1;");

            // for old receipts the receipt number is the local ID
            db.execSQL("UPDATE Receipts SET ReceiptNumber = ReceiptID;");

            // get current settings:
            int taxMode = 0;
            // taxHandling is read as an int. Without that setting taxMode stays 0, and the no-tax
            // branch below is used.
            Cursor cursor = db.query("Settings", new String[]{"Value"},
                    "Name='taxHandling'",
                    null, null, null, null);
            if(cursor.moveToFirst()) {
                taxMode = cursor.getInt(0);
            }
            // PosCount counts all positions, canceled ones included. The deposit and sum updates
            // skip positions whose Status is ReceiptStatus.CANCELED, and a receipt with no
            // remaining positions gets NULL from SUM rather than 0.
            cursor.close();
            
            // autoupdate poscount
            db.execSQL("UPDATE Receipts SET PosCount = (SELECT COUNT(*) FROM ReceiptPositions rp WHERE rp.ReceiptID=Receipts.ReceiptID);");

            // set deposit:
            db.execSQL("UPDATE Receipts SET AmountSumDeposit = " +
                    "(SELECT SUM(rp.Quantity * rp.DepositPricePerUnit) FROM ReceiptPositions rp WHERE rp.ReceiptID=Receipts.ReceiptID AND rp.Status<>" + ReceiptStatus.CANCELED + ");");


            // set sum net & sum gross:
            if(taxMode == 2) {
                // taxMode 2 treats the stored unit prices as net: net is rounded sales plus
                // deposit, and gross adds the rounded tax of each position. Example: quantity 2 at
                // 5.00 with 20% tax gives net 10.00 and gross 10.00 + 2.00 = 12.00.
                db.execSQL("UPDATE Receipts SET AmountSumNet = " +
                        "(SELECT SUM(ROUND(rp.Quantity * rp.SalesPricePerUnit,2) + ROUND(rp.Quantity * rp.DepositPricePerUnit,2)) FROM ReceiptPositions rp WHERE rp.ReceiptID=Receipts.ReceiptID AND rp.Status<>" + ReceiptStatus.CANCELED + ");");
                db.execSQL("UPDATE Receipts SET AmountSumGross = " +
                        "(SELECT SUM(ROUND(rp.Quantity * rp.SalesPricePerUnit,2) + ROUND(rp.Quantity * rp.DepositPricePerUnit,2) + ROUND(rp.Quantity * rp.SalesPricePerUnit * (rp.TaxPercentage / 100.0) ,2)) FROM ReceiptPositions rp WHERE rp.ReceiptID=Receipts.ReceiptID AND rp.Status<>" + ReceiptStatus.CANCELED + ");");
            } else if(taxMode != 1){
                // Any mode other than 1 and 2, including the 0 used when the setting is missing,
                // applies no tax, so net and gross come out equal.
                db.execSQL("UPDATE Receipts SET AmountSumNet = " +
                        "(SELECT SUM(ROUND(rp.Quantity * rp.SalesPricePerUnit,2) + ROUND(rp.Quantity * rp.DepositPricePerUnit,2)) FROM ReceiptPositions rp WHERE rp.ReceiptID=Receipts.ReceiptID AND rp.Status<>" + ReceiptStatus.CANCELED + ");");
                db.execSQL("UPDATE Receipts SET AmountSumGross = " +
                        "(SELECT SUM(ROUND(rp.Quantity * rp.SalesPricePerUnit,2) + ROUND(rp.Quantity * rp.DepositPricePerUnit,2)) FROM ReceiptPositions rp WHERE rp.ReceiptID=Receipts.ReceiptID AND rp.Status<>" + ReceiptStatus.CANCELED + ");");
            } else {
                // taxMode 1 treats prices as gross. The tax inside a price is price / (1 + 100 /
                // rate), so 12.00 at 20% holds 12.00 / 6 = 2.00 tax, giving net 10.00 and gross
                // 12.00. The CASE leaves that term out for a zero or negative rate, so it never
                // divides by zero.
                db.execSQL("UPDATE Receipts SET AmountSumNet = " +
                        "(SELECT SUM(ROUND(rp.Quantity * rp.SalesPricePerUnit,2) + ROUND(rp.Quantity * rp.DepositPricePerUnit,2) - CASE WHEN rp.TaxPercentage>0 THEN ROUND(rp.Quantity * rp.SalesPricePerUnit / (1 + 100 / rp.TaxPercentage) ,2) ELSE 0 END) FROM ReceiptPositions rp WHERE rp.ReceiptID=Receipts.ReceiptID AND rp.Status<>" + ReceiptStatus.CANCELED + ");");
                db.execSQL("UPDATE Receipts SET AmountSumGross = " +
                        "(SELECT SUM(ROUND(rp.Quantity * rp.SalesPricePerUnit,2) + ROUND(rp.Quantity * rp.DepositPricePerUnit,2)) FROM ReceiptPositions rp WHERE rp.ReceiptID=Receipts.ReceiptID AND rp.Status<>" + ReceiptStatus.CANCELED + ");");
            }

            // Non-canceled receipts get AmountGiven equal to their gross, which leaves zero
            // change. Receipts with ReceiptStatus.CANCELED keep the default AmountGiven of 0.
            db.execSQL("UPDATE Receipts SET AmountGiven = AmountSumGross WHERE ReceiptStatusID<>" + ReceiptStatus.CANCELED + ";");

            //take receiptID from existing receipt:
            cursor = db.query("Receipts", new String[]{"ReceiptID"},
                    null, null, null, null,
                    "ReceiptID DESC",
                    "1");
            // receiptNumberNext is one past the highest ReceiptID, in line with the ReceiptNumber
            // = ReceiptID copy above. For example, a last ID of 250 stores 251.
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("Name", "receiptNumberNext");
                values.put("Value", cursor.getLong(0) + 1);
                db.insert("Settings", null, values);
            }
            cursor.close();
        }

        if ((oldVersion < 320) && newVersion>=320) {
            // Existing receipts get CertificateID -1, an empty Signature and ChangedUserID -1, and
            // no step here fills them in.
            db.execSQL("ALTER TABLE Receipts ADD COLUMN CertificateID INTEGER DEFAULT -1;");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN Signature TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ChangedUserID INTEGER DEFAULT -1;");
        }

        if ((oldVersion < 324) && newVersion>=324) {
            // These two columns must be in place before the 330 step, which writes both.
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ChangedDateTimeUTC TEXT;");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");
        }

        if ((oldVersion < 326) && newVersion>=326) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN CashboxName TEXT DEFAULT '';"); //Assigns Name of local cash box to all Receipts, for later differentiation
        }

        if ((oldVersion < 330) && newVersion>=330) {
            // This is the same CashboxName back-fill as ClosingRuns step 342. Only empty or NULL
            // names are set, and any exception is logged without stopping the upgrade.
            try {
                String cashBoxName = getSettingsValue(db, "cashBoxName");
                db.execSQL("UPDATE Receipts SET " +
                        " CashboxName=" + Utility.sqlEscape(cashBoxName) + ", " +
                        "ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(new DateTime(Clock.UTC)) + "', " +
                        "IsChangedLocally=-1 " +
                        "WHERE CashboxName IS NULL OR CashboxName = ''");
            } catch (Exception e) {
                Log.e("Speedy", "Exception " + e.getMessage() + " during UPDATE Receipts SET CashboxName! ");
            }
        }

        if ((oldVersion < 333) && newVersion>=333) { //new field SignatureStatus - marks on which steps signature is for each Order
            db.execSQL("ALTER TABLE Receipts ADD COLUMN SignatureStatus INTEGER DEFAULT 0;");
        }

        if ((oldVersion < 334) && newVersion>=334) { //new field InvoicePrintedQuantity - counts how often invoice has been printed
            db.execSQL("ALTER TABLE Receipts ADD COLUMN InvoicePrintedQuantity INTEGER DEFAULT 0;");
        }

        if ((oldVersion < 336) && newVersion>=336) { //new field CustomerNumber
            db.execSQL("ALTER TABLE Receipts ADD COLUMN CustomerNumber TEXT DEFAULT '';");
        }

        if ((oldVersion < 339) && newVersion>=339) { //fills CustomerNumber column with existing customer numbers
            // The UPDATE has no outer WHERE clause, so every receipt is stamped as changed.
            // Receipts whose CustomerID is 0, NULL or has no matching customer get NULL from the
            // subquery, replacing the '' default.
            db.execSQL("UPDATE Receipts SET " +
                    "CustomerNumber = ( SELECT CustomerNumber FROM Customers WHERE Customers.CustomerID = Receipts.CustomerID AND Receipts.CustomerID IS NOT NULL AND Receipts.CustomerID > 0), "+
                    "ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(new DateTime(Clock.UTC)) + "', " +
                    "IsChangedLocally=-1");
        }

        if ((oldVersion < 340) && newVersion>=340) { //field MemoText - free comment text field
            db.execSQL("ALTER TABLE Receipts ADD COLUMN MemoText TEXT DEFAULT '';");
        }

        // replace strips every dot, so '1.234.5' becomes '12345'.
        if ((oldVersion < 303023) && newVersion >= 303023) {
            // remove dots from receipt numbers
            db.execSQL("UPDATE Receipts SET ReceiptNumber = replace(ReceiptNumber, '.', '') ;");
        }


        if ((oldVersion < 304001) && newVersion>=304001) { //field PaymentTransactionData
            db.execSQL("ALTER TABLE Receipts ADD COLUMN PaymentTransactionData TEXT;");
        }

        // This is the same conversion as daldaFenIDNext in upgradeClosingRuns. Example: min
        // 102000 and last ID 102004 store 5, and an empty range stores 1.
        if (oldVersion < 306002 && newVersion >= 306002) { //Fix ReceiptID
            long numberRangeMin = querySingleLong(db, "Settings", "Value", "Name='numberRangeMin'", null, 1);
            long numberRangeMax = querySingleLong(db, "Settings", "Value", "Name='numberRangeMax'", null, 999999999);
            long idNext = 1;

            // find last receiptID
            Cursor cursor = db.query("Receipts", new String[] { "ReceiptID" },
                    "ReceiptID>=" + numberRangeMin + " AND ReceiptID<=" + numberRangeMax, null, null, null, "ReceiptID DESC", "1");
            if (cursor.moveToFirst()) {
                try {
                    idNext = cursor.getLong(0) + 1; // +1 for next ID
                    if (numberRangeMin > 1 && idNext >= numberRangeMin ) idNext -= numberRangeMin;
                    AppLogger.debugSpeedy( "NumberRangeManager DB-Upgrade: set receiptIDNext = " + idNext );
                } catch(Exception e) {
                    // If getLong throws, idNext is still 1, and that value is stored as
                    // receiptIDNext.
                    AppLogger.wtfTagged("Speedy", "NumberRangeManager DB-Upgrade: cannot parse last receiptID " + cursor.getString(0) + ". Set receiptIDNext = 1! " + e.getClass().toString() + " " + e.getMessage());
                }
            } else {
                AppLogger.errorTagged( "Speedy", "NumberRangeManager DB-Upgrade: no receipt found on DB. Set receiptIDNext = 1 !" );
            }
            cursor.close();

            // overwrite old setting
            writeSettingsString(db, "receiptIDNext", Long.toString(idNext) );
        }

        if (oldVersion < 306003 && newVersion >= 306003) {
            // last signature
            long numberRangeMin = querySingleLong(db, "Settings", "Value", "Name='numberRangeMin'", null, 1);
            long numberRangeMax = querySingleLong(db, "Settings", "Value", "Name='numberRangeMax'", null, 999999999);

            try {
                // The last signature comes from the newest receipt in the range by
                // ReceiptDateTime, not from the highest ReceiptID. ReceiptStatus.OPEN and
                // ReceiptStatus.DELETED receipts are left out. Any exception leaves
                // receiptLastSignature unwritten.
                String where = "ReceiptID>=" + numberRangeMin + " AND ReceiptID<=" + numberRangeMax + " AND ReceiptStatusID<>" + ReceiptStatus.OPEN + " AND ReceiptStatusID<>" + ReceiptStatus.DELETED;
                String lastSignature = querySingleString(db, "Receipts", "Signature", where, "ReceiptDateTime DESC");
                writeSettingsString(db, "receiptLastSignature", lastSignature);
            } catch (Exception e) {
            }
        }

        //receipttype update
        if (oldVersion < 306012 && newVersion >= 306012) { //field ReceiptType
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ReceiptType INTEGER DEFAULT 0;");
        }

        if (oldVersion < 306014 && newVersion >= 306014) { //set ReceiptType 2 for all receipts with positions of PosType 2
            // The changed-time stamp and the IsChangedLocally flag are set only on the receipts
            // this step retypes. Receipts without a PosType 2 position keep the default
            // ReceiptType 0.
            db.execSQL("UPDATE Receipts  SET " +
                    "ReceiptType = 2, "+
                    "ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(new DateTime(Clock.UTC)) + "', " +
                    "IsChangedLocally=-1 "+
                    "WHERE ReceiptID IN (SELECT ReceiptID FROM ReceiptPositions WHERE PosType = 2)");
        }

        if (oldVersion < 307001 && newVersion >= 307001) { // new field "CashboxID" in receipts
            db.execSQL("ALTER TABLE Receipts ADD COLUMN CashboxID TEXT DEFAULT '';");
        }

        if (oldVersion < 307004 && newVersion >= 307004) {
            // No data changes here. Receipts whose Signature is longer than 255 characters are
            // only stamped and flagged, so they count as locally changed.
            db.execSQL("UPDATE Receipts SET " +
                    "  ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(new DateTime(Clock.UTC)) + "', " +
                    "IsChangedLocally=-1 WHERE length(Signature)>255");
        }

        if (oldVersion < 307092 && newVersion >= 307092) {
            // Add field "ReceiptIDExternal" to receipts
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ReceiptIDExternal TEXT DEFAULT '';");
        }

        if (oldVersion < 307093 && newVersion >= 307093) {
            // add index idx1
            db.execSQL("CREATE INDEX Receipts_idx1 ON Receipts(IsChangedLocally);");
        }

        if(oldVersion < 307095 && newVersion >= 307095) {
            // add index idx2
            db.execSQL("DROP INDEX IF EXISTS Receipts_idx2");
            db.execSQL("CREATE INDEX Receipts_idx2 ON Receipts(ReceiptStatusID, ReceiptDateTime, ReceiptID, ChangedUserID);");
        }

        if (oldVersion < 307099 && newVersion >= 307099) {
            // add index idx3
            db.execSQL("CREATE INDEX Receipts_idx3 ON Receipts(PaymentMethod);");
        }

        if (oldVersion < 400007 && newVersion >= 400007) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN Remark TEXT DEFAULT '';");
        }

        if (oldVersion < 400011 && newVersion >= 400011) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ReceiptUUID TEXT DEFAULT '';");
        }

        if (oldVersion < 403000 && newVersion >= 403000) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ReferenceReceiptID INTEGER DEFAULT '';");
        }

        if (oldVersion < 403001 && newVersion >= 403001) {
            //tip
            db.execSQL("ALTER TABLE Receipts ADD COLUMN AmountTip REAL DEFAULT 0;");
            // The tip is the amount given beyond gross and change, rounded to cents and never
            // negative. Example: given 20.00, gross 17.50 and change 2.00 give 0.50; with change
            // 2.50 the result is -0.50, which max clamps to 0.
            db.execSQL("UPDATE Receipts SET AmountTip = " +
                "max(ROUND(ROUND(AmountGiven,2) - ROUND(AmountSumGross,2) - ROUND(AmountChange,2),2),0)");
        }

        if (oldVersion < 403003 && newVersion >= 403003) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ContextData TEXT DEFAULT '';");
        }

        if (oldVersion < 403004 && newVersion >= 403004) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN CreatedDateTimeUTC TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ReceiptOrigin TEXT DEFAULT '';");
        }

        if (oldVersion < 403006 && newVersion >= 403006) {
            // Each ADD COLUMN gets its own try, so a column already added by the 403003 or 403004
            // step, which SQLite rejects, only logs a warning. The remaining columns are still
            // tried.
            try {
                db.execSQL("ALTER TABLE Receipts ADD COLUMN ContextData TEXT DEFAULT '';");
            } catch (SQLException e) {
                AppLogger.warn("DBTable_Receipts.onUpgrade: column ContextData already exists, skip for 403006.");
            }
            try {
                db.execSQL("ALTER TABLE Receipts ADD COLUMN CreatedDateTimeUTC TEXT DEFAULT '';");
            } catch (SQLException e) {
                AppLogger.warn("DBTable_Receipts.onUpgrade: column CreatedDateTimeUTC already exists, skip for 403006.");
            }
            try {
                db.execSQL("ALTER TABLE Receipts ADD COLUMN ReceiptOrigin TEXT DEFAULT '';");
            } catch (SQLException e) {
                AppLogger.warn("DBTable_Receipts.onUpgrade: column ReceiptOrigin already exists, skip for 403006.");
            }
        }

        //Correct existing tips where 0.01 change and 0.01 tip but given did not match sum gross
        if (oldVersion < 403007 && newVersion >= 403007) {
            try {
                // Adding 0.00001 before rounding pushes half-cent sums upward. Example: given
                // 10.00, gross 9.985 and change 0.01 give 10.00 - 9.99 - 0.01 = 0, which is below
                // 0.01, so a 0.01 tip is reset to 0 and the row is flagged as changed.
                db.execSQL("UPDATE Receipts SET AmountTip = 0, " +
                        "ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(new DateTime(Clock.UTC)) + "', " +
                        "IsChangedLocally=-1 " +
                        "WHERE AmountTip = 0.01 and " +
                        "(AmountGiven - ROUND(AmountSumGross + 0.00001,2) - AmountChange) < 0.01"
                    );
            } catch (Exception e) {
                AppLogger.wtfException("DBTable_Receipts.onUpgrade: Upgrade 403007 failed with ",e);
            }
        }
    }

    /**
     * Stores a new random app UUID in the Settings table.
     *
     * @param db
     */
    public static void writeNewAppUuid(SQLiteDatabase db) {
        // UUID.randomUUID gives a random value in the usual 36-character hex-and-dash form, which
        // is then written as a quoted literal.
        String appUUID = UUID.randomUUID().toString();
        db.execSQL("INSERT OR REPLACE INTO Settings (Name, Value) VALUES ('appUUID', '" + appUUID + "')");

        AppLogger.debug( "DBTable_Settings.writeNewAppUuid: New AppUUID '" + appUUID + "' assigned." );
    }

    /**
     * Runs the ReceiptPositions steps in ascending version order. The context is needed only for
     * the default quantity unit string. The 305 text move has to precede the 306001 table rebuild,
     * which keeps PosTextShort but not PosTextLong.
     */
    public static void upgradeReceiptPositions(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2 && newVersion >= 2) {
            // add taxrate column
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN TaxPercentage REAL;");
        }

        if (oldVersion < 5 && newVersion >= 5) {
            // Existing positions take Status 2, PosType 0, SortIndex 0 and ProductGroupID -1 from
            // the column defaults before the copy below overwrites ProductGroupID.
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN Status INTEGER DEFAULT 2;");
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN PosType INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN SortIndex INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN ProductGroupID INTEGER DEFAULT -1;");

            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN PosTextShort TEXT;");
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN PosTextLong TEXT;");

            // copy article and article group stuff on receipt positions, to be able
            // to change articles in the future without losing accuracy on old receipts:
            db.execSQL("UPDATE ReceiptPositions SET " +
                    "ProductGroupID= (SELECT ProductGroupID   FROM Products WHERE ReceiptPositions.ProductID=Products.ProductID)," +
                    "PosTextShort  = (SELECT ProductTextShort FROM Products WHERE ReceiptPositions.ProductID=Products.ProductID)," +
                    "PosTextLong   = (SELECT ProductTextLong  FROM Products WHERE ReceiptPositions.ProductID=Products.ProductID)");
        }

        if (oldVersion < 9 && newVersion >= 9) {
            // fill missing tax rates with 0:
            db.execSQL("UPDATE ReceiptPositions SET TaxPercentage = 0 WHERE TaxPercentage IS NULL");
            // TaxPercentage was added at version 2 without a default, so older positions can hold
            // NULL. Both NULL and empty-string rates become 0 so that the divisions below work on
            // a number.
            db.execSQL("UPDATE ReceiptPositions SET TaxPercentage = 0 WHERE TaxPercentage = ''");

            // get tax handling settings:
            String taxHandlingStr = querySingleString(db, "Settings", "Value", "Name='taxHandling'", null);
            // taxHandling stays 0 when the setting is blank or does not parse, and 0 skips both
            // conversions below.
            int taxHandling = 0;
            // parse only if the value is not blank
            boolean blank = true;
            // The loop walks code points rather than chars, so a surrogate pair is tested as one
            // character. It stops at the first character that is not whitespace.
            for (int index = 0; index < taxHandlingStr.length(); ) {
                int codePoint = taxHandlingStr.codePointAt(index);
                if (!Character.isWhitespace(codePoint)) {
                    blank = false;
                    break;
                }
                index += Character.charCount(codePoint);
            }
            if (!blank) {
                try {
                    taxHandling = Integer.parseInt(taxHandlingStr);
                } catch (Exception e) {
                    AppLogger.errorException("DBUtility.querySingleIntValue: failed parsing field 'Value' of table 'Settings' with value " + taxHandlingStr + "'.", e);
                }
            }

            // convert stored prices of sales positions to net prices
            switch (taxHandling) {
                case 1:
                    // Case 1 divides both unit prices by 1 + rate / 100, so 12.00 at 20% becomes
                    // 10.00. Only positions with PosType 0 are changed.
                    db.execSQL("UPDATE ReceiptPositions SET SalesPricePerUnit = SalesPricePerUnit / (1 + TaxPercentage / 100), DepositPricePerUnit = DepositPricePerUnit / (1 + TaxPercentage / 100) WHERE PosType=0");
                    break;
                case 2:
                    // Case 2 converts only the deposit price, so 1.20 at 20% becomes 1.00, and
                    // sales prices stay as stored.
                    db.execSQL("UPDATE ReceiptPositions SET DepositPricePerUnit = DepositPricePerUnit / (1 + TaxPercentage / 100) WHERE PosType=0");
                    break;
            }
        }

        // Positions with a non-empty long text have their short text replaced by the long one, and
        // PosTextLong is then cleared. This matters because the 306001 rebuild does not carry
        // PosTextLong over.
        if (oldVersion < 305 && newVersion >= 305) {
            // move the long text into the short text field
            db.execSQL("UPDATE ReceiptPositions SET PosTextShort = PosTextLong, PosTextLong = NULL WHERE PosTextLong IS NOT NULL AND PosTextLong != ''");
        }

        if (oldVersion < 320 && newVersion >= 320) {
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN ChangedUserID INTEGER DEFAULT -1;");
        }

        // The default unit is read from a string resource at upgrade time and written into the
        // DDL, so it is fixed from then on.
        if (oldVersion < 322 && newVersion >= 322) {
            // add QuantityUnit
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN QuantityUnit TEXT DEFAULT '" + context.getString(R.string.lbl_quantityUnitDefault) + "';");
        }

        if (oldVersion < 324 && newVersion >= 324) {
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN ChangedDateTimeUTC TEXT;");
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");
        }

        if (oldVersion < 325 && newVersion >= 325) {
            // add memoText
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN MemoText TEXT DEFAULT '';");
        }

        // SQLite cannot add a primary key with ALTER TABLE, so the table is rebuilt: create
        // ReceiptPositions_NEW with the composite key, copy the rows, drop the old table and
        // rename. Two rows that share a ReceiptID and ReceiptPosID would violate the key and make
        // the INSERT fail. Columns left out of the list, such as PosTextLong, are dropped, and
        // indexes on the old table go with it.
        if (oldVersion < 306001 && newVersion >= 306001) {
            // add composite PK
            db.execSQL("CREATE TABLE ReceiptPositions_NEW (" +
                    "ReceiptID INTEGER, " +
                    "ReceiptPosID INTEGER, " +
                    "PosType INTEGER DEFAULT 0, " +
                    "Status INTEGER DEFAULT " + ReceiptStatus.OPEN + ", " +
                    "SortIndex INTEGER DEFAULT 0, " +
                    "PosTextShort TEXT DEFAULT '', " +
                    "MemoText TEXT DEFAULT '', " +
                    "ProductID INTEGER DEFAULT -1, " +
                    "ProductGroupID INTEGER DEFAULT -1, " +
                    "Quantity REAL DEFAULT 0, " +
                    "QuantityUnit TEXT DEFAULT '" + context.getString(R.string.lbl_quantityUnitDefault) + "', " +
                    "TaxPercentage REAL DEFAULT 0, " +
                    "SalesPricePerUnit REAL DEFAULT 0, " +
                    "DepositPricePerUnit REAL DEFAULT 0, " +
                    "VoucherPrintedQuantity REAL DEFAULT 0, " +
                    "DepositVoucherPrintedQuantity REAL DEFAULT 0, " +
                    "ChangedUserID INTEGER DEFAULT -1, " +
                    "ChangedDateTimeUTC TEXT, " +
                    "IsChangedLocally INTEGER DEFAULT 0, " +
                    "PRIMARY KEY (ReceiptID, ReceiptPosID)" +
                    ");");
            db.execSQL("INSERT INTO ReceiptPositions_NEW (" +
                    "ReceiptID, " +
                    "ReceiptPosID, " +
                    "PosType, " +
                    "Status, " +
                    "SortIndex, " +
                    "PosTextShort, " +
                    "MemoText, " +
                    "ProductID, " +
                    "ProductGroupID, " +
                    "Quantity, " +
                    "QuantityUnit, " +
                    "TaxPercentage, " +
                    "SalesPricePerUnit, " +
                    "DepositPricePerUnit, " +
                    "VoucherPrintedQuantity, " +
                    "DepositVoucherPrintedQuantity, " +
                    "ChangedUserID, " +
                    "ChangedDateTimeUTC, " +
                    "IsChangedLocally" +
                    ")" +
                    " SELECT " +
                    "ReceiptID, " +
                    "ReceiptPosID, " +
                    "PosType, " +
                    "Status, " +
                    "SortIndex, " +
                    "PosTextShort, " +
                    "MemoText, " +
                    "ProductID, " +
                    "ProductGroupID, " +
                    "Quantity, " +
                    "QuantityUnit, " +
                    "TaxPercentage, " +
                    "SalesPricePerUnit, " +
                    "DepositPricePerUnit, " +
                    "VoucherPrintedQuantity, " +
                    "DepositVoucherPrintedQuantity, " +
                    "ChangedUserID, " +
                    "ChangedDateTimeUTC, " +
                    "IsChangedLocally" +
                    " FROM ReceiptPositions;");
            // The drop must follow the copy. The rename then gives later steps the usual table
            // name.
            db.execSQL("DROP TABLE ReceiptPositions;");
            db.execSQL("ALTER TABLE ReceiptPositions_NEW RENAME TO ReceiptPositions;");
        }

        if (oldVersion < 306002 && newVersion >= 306002) {
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN ProductType INTEGER DEFAULT 0; ");
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN BalanceID INTEGER DEFAULT -1; ");
        }

        if (oldVersion < 307093 && newVersion >= 307093) {
            // add index idx1
            db.execSQL("CREATE INDEX ReceiptPositions_idx1 ON ReceiptPositions(IsChangedLocally);");
        }

        if (oldVersion < 400002 && newVersion >= 400002) {
            // manualPrice
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN ManualPrice INTEGER DEFAULT 0; ");
            // priceLevel
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN PriceLevel INTEGER DEFAULT 1; ");
        }

        if (oldVersion < 403000 && newVersion >= 403000) {
            try {
                // Wrapped in a try so that a ContextData column which already exists, and which
                // SQLite rejects, is only logged while the upgrade continues.
                db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN ContextData TEXT DEFAULT '';");
            } catch (Exception e) {
                AppLogger.errorException("DBTable_ReceiptPositions: caught error when adding column, likely it already exists. This is an expected error.", e);
            }
        }

        if (oldVersion < 403010 && newVersion >= 403010)
        {
            // The new price columns start at 0. The UPDATE then replaces NULL in six existing
            // columns with -1 for the ID columns and 0 for the amounts; for example, a NULL
            // ProductID becomes -1.
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN BasePriceNetPerUnit REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN PurchasePriceNetPerUnit REAL DEFAULT 0;");

            //Ensure no null values exist
            db.execSQL("UPDATE ReceiptPositions SET " +
                    "ProductID=ifnull(ReceiptPositions.ProductID,-1)," +
                    "ProductGroupID=ifnull(ReceiptPositions.ProductGroupID,-1)," +
                    "Quantity=ifnull(ReceiptPositions.Quantity,0)," +
                    "TaxPercentage=ifnull(ReceiptPositions.TaxPercentage,0)," +
                    "SalesPricePerUnit=ifnull(ReceiptPositions.SalesPricePerUnit,0)," +
                    "DepositPricePerUnit=ifnull(ReceiptPositions.DepositPricePerUnit,0);");
        }

        //ensure deletion of null values in basePriceNetPerUnit
        if (oldVersion < 404007 && newVersion >= 404007)
        {
            // Dropping and re-adding BasePriceNetPerUnit resets it to NULL for every existing
            // position, replacing the 0 written by the 403010 step.
            db.execSQL("ALTER TABLE ReceiptPositions DROP COLUMN BasePriceNetPerUnit;");
            // The UPDATE ... FROM below copies Products.PurchasePrice into each position whose
            // ProductID matches a product. Positions without a match keep their current
            // PurchasePriceNetPerUnit.
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN BasePriceNetPerUnit REAL DEFAULT NULL;");

            //restore purchase prices for all previous receipts of existing articles
            db.execSQL("UPDATE ReceiptPositions AS rp SET PurchasePriceNetPerUnit=p.PurchasePrice FROM Products AS p WHERE rp.ProductID=p.ProductID;");
        }

    }

}
