/*
 * Owns the app's shared SQLite connection, a nesting counter for transactions, and the full schema
 * history of the cashbox database. getCheckedDatabase lazily builds one helper at schema version
 * 404010, opens it writable and checks it, and most other statics here go through it.
 * openTransaction, commitTransaction and runInTransaction share the static transactionCount, so
 * nested callers reuse one real SQLite transaction and the outermost caller decides the commit. A
 * new file gets its base tables from onCreate, which then calls onUpgrade from version 0, so new
 * and existing databases pass through the same version-gated steps in the same order.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;

import dateformat.DateFormatFactory;
import dateformat.DateFormatter;

import app.files2.Utility;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.database.DBManager;
import app.report2.CashRegisterReportUtils;
import app.settings3.Conversions;
import app.settings3.LicenseManager;
import app.tls.AbstractConverter;
import app.ui.helpers.AppUtils;

import app.progress.ProgressTracker;

import com.brideto.cashbox.model.devices.printer.PrinterDriverType;
import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.util.function.Function;

import logging.ExceptionLogger;

import org.json.JSONObject;
import org.sqlite.database.DatabaseUtils;
import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

import time.Clock;
import time.DateTime;

/**
 * Opening is driven by SQLiteOpenHelper: the first getWritableDatabase on a helper calls onCreate
 * when the file has no schema yet, or onUpgrade when the stored version is lower than the one
 * passed to the constructor.
 */
public final class CashboxDbHelper extends SQLiteOpenHelper {

    /**
     * Monitor held by runInTransaction for its whole body; dbLock below is the same object, so
     * synchronizing on either name excludes the other.
     */
    public static final Object lock = new Object();
    /**
     * Depth of open logical transactions. openTransaction and runInTransaction begin a real SQLite
     * transaction only when this is zero or below; otherwise they just raise it and join the
     * transaction already open on the shared connection.
     */
    public static int transactionCount;

    /**
     * Lazily created shared helper. It is null until getCheckedDatabase first runs and again after
     * closeDB, and the next getCheckedDatabase then builds and opens a fresh one.
     */
    public static CashboxDbHelper instance;

    /**
     * Timestamp pattern with a millisecond part; DB_DATETIME_FORMAT refers to this same formatter
     * object.
     */
    public static final DateFormatter timestampMillisFormat = DateFormatFactory.create("yyyy-MM-dd HH:mm:ss.SSS");
    public static final DateFormatter timestampFormat = DateFormatFactory.create("yyyy-MM-dd HH:mm:ss");
    // the same lock and format under the names other callers use
    public static final Object dbLock = lock;
    public static final DateFormatter DB_DATETIME_FORMAT = timestampMillisFormat;

    /**
     * Context read by onCreate and onUpgrade for progress texts and resources. It has to be set
     * before the first getWritableDatabase, because those callbacks run during that open.
     */
    public Context context;
    /**
     * Target schema version that onCreate hands to onUpgrade as newVersion; both factory methods
     * set it to the value given to the constructor before opening.
     */
    public int version;

    static {
        DateFormatFactory.create("yyyy-MM-dd");
    }

    /**
     * Closes the shared helper and resets the depth to 0. A nonzero depth is only logged and the
     * helper is still closed; with no helper yet nothing is closed and the depth keeps its value.
     */
    public static void closeDB() {
        if (transactionCount != 0) {
            AppLogger.error("DB.closeDB: transaction not zero! count=" + transactionCount);
        }
        if (instance != null) {
            instance.close();
            instance = null;
            transactionCount = 0;
        }
    }

    // *******************************************************************************************************
    // ***** transactions                                                                                *****
    // *******************************************************************************************************
    public static void commitTransaction(boolean isTechnicalTransactionAndDBClosing) {
        // Taken from the shared helper, which is the connection openTransaction began its
        // transaction on.
        final SQLiteDatabase db = getCheckedDatabase(false);

        // Nested case: the depth is lowered and the call returns without touching SQLite. Example:
        // at depth 2, commitTransaction(false) leaves depth 1 and returns; the next
        // commitTransaction(false) drops it to 0 and reaches the commit below. A forced call
        // commits at any depth.
        transactionCount--;
        if (transactionCount > 0 && !isTechnicalTransactionAndDBClosing) {
            AppLogger.debugSpeedy("DB.commitAndCloseTransaction: there are still " + transactionCount + " transactions open. Don't close technical transaction. This is not an error, but make sure to close all other transactions!");
            return;
        }
        if (isTechnicalTransactionAndDBClosing) {
            AppLogger.warnTagged("Speedy", "DB.commitAndCloseTransaction: close technical transaction (forced)");
        }

        // setTransactionSuccessful throws IllegalStateException when the connection is not in a
        // transaction on this thread; that case is logged and execution still reaches
        // endTransaction.
        try {
            db.setTransactionSuccessful();
        }
        catch (java.lang.IllegalStateException e) {
            AppLogger.errorTagged("Speedy", "DB.commitAndCloseTransaction: IllegalStateException during setTransactionSuccessful(). No real error, just info. count="+transactionCount);
        }

        try {
            // endTransaction commits because the transaction was marked successful above. The
            // depth is reset to 0 here, so a forced close clears any nested levels too; if
            // endTransaction throws, the depth keeps its lowered value.
            db.endTransaction();
            transactionCount = 0;
        }
        catch (Exception e) {
            AppLogger.wtfTagged("Speedy", "DB.commitAndCloseTransaction: Exception during endTransaction(). count="+transactionCount+" "+e.getClass().toString()+" "+e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Shorthand that exits the process on a failed check instead of throwing.
     */
    public static SQLiteDatabase getDatabase() {
        return getCheckedDatabase(false);
    }

    /**
     * throwException true turns each failed check into a SQLiteException; false ends the process.
     */
    public static SQLiteDatabase getDatabase(boolean throwException) {
        return getCheckedDatabase(throwException);
    }

    /**
     * Returns the shared writable connection, creating the helper on first use. The helper's
     * context and version are filled in before getWritableDatabase because opening a new or older
     * file runs onCreate or onUpgrade, which read them. Checks follow in order: the open
     * succeeded, the result is not null, it is open, it is not read-only; the first failure logs
     * and then throws or exits. The database size is logged once, in the call that created the
     * helper.
     */
    public static SQLiteDatabase getCheckedDatabase(boolean throwException)  {
        boolean logDBSize = false;
        if (instance == null) {
            final Context appContext = DbUtility.appContext;
            // The name fixes the file and the number fixes the schema level; raising the number
            // makes the next open run onUpgrade from the stored version to the new one.
            final CashboxDbHelper dbHelper = new CashboxDbHelper(appContext, "cashbox", null, 404010);
            dbHelper.context = null;
            dbHelper.version = 404010;
            AppLogger.debugSpeedy("New SQLiteOpenHelper instance (default constructor) for cashbox, version 404010");
            dbHelper.context = appContext;
            instance = dbHelper;
            logDBSize = true;
        }

        //noinspection ConstantConditions
        if (instance == null) {
                AppLogger.wtfTagged("Speedy", "Panic!! Cannot create DBOpenHelper instance!!!!");
                if (throwException) {
                    throw new SQLiteException("Cannot create DBOpenHelper instance!");
                } else {
                    System.exit(-1);
                }
        }

        SQLiteDatabase db = null;
        try {
            // A SQLiteException raised while opening or migrating lands in the catch below; other
            // exception types pass straight through to the caller.
            db = instance.getWritableDatabase();
            if (logDBSize) {
                final long dbSize = getDatabaseSize(db);
                if (dbSize > -1) {
                    AppLogger.debugSpeedy("DB.getDB: Database size is currently " + dbSize + " bytes.");
                }
            }
        } catch (SQLiteException e) {
            AppLogger.wtfTagged("Speedy", "Panic, did not get a writable DB instance!! " + e.getClass().toString() + " " + e.getMessage());
            if (throwException) {
                throw new SQLiteException("Cannot get a writable DB instance! " + e.getClass().toString() + " " + e.getMessage());
            } else {
                System.exit(-1);
            }
        }

        if (db == null) {
            AppLogger.wtfTagged("Speedy", "Panic, no DB instance!!");
            if (throwException) {throw new SQLiteException("Cannot get a writable DB instance, is null!");} else {System.exit(-1);}
        }
        if (!db.isOpen()) {
            AppLogger.wtfTagged("Speedy", "Panic, DB not open!!");
            if (throwException) {throw new SQLiteException("DB is not open!");} else {System.exit(-1);}
        }
        if (db.isReadOnly()) {
            AppLogger.wtfTagged("Speedy", "Panic, DB readonly!!");
            if (throwException) {throw new SQLiteException("DB is readonly!");} else {System.exit(-1);}
        }
        // A depth above one at this point is logged as an error but does not stop the call.
        if (transactionCount > 1) {
            AppLogger.errorTagged("Speedy", "DB.getDB: transaction count=" + transactionCount + " !!");
        }
        return db;
    }

    public static long getDatabaseSize(SQLiteDatabase db) {
        try (Cursor pageSizeCursor = db.rawQuery("pragma page_size;", new String[] {});
             Cursor pageCountCursor = db.rawQuery("pragma page_count;", new String[] {});) {
            if (pageSizeCursor.getColumnCount() != 1 || !pageSizeCursor.moveToFirst()) {
                return -1L;
            }
            if (pageCountCursor.getColumnCount() != 1 || !pageCountCursor.moveToFirst()) {
                return -1L;
            }
            return pageSizeCursor.getLong(0) * pageCountCursor.getLong(0);
        } catch (Exception exc) {
            AppLogger.wtfTagged("Speedy", "DB.getDB: Error getting DB size: " + exc.getMessage());
        }
        return -1;
    }

    /**
     * Opens a separate file named backup.db at the caller's version through a new helper that is
     * not stored in instance and not counted in transactionCount. Because the helper is this
     * class, opening a new or older backup file runs the same onCreate or onUpgrade as the main
     * database. Returns null when opening fails; nothing here closes the returned connection.
     */
    public static SQLiteDatabase getBackupDatabase(int version)  {

        final Context appContext = DbUtility.requireContext();
        final CashboxDbHelper dbHelper = new CashboxDbHelper(appContext, "backup.db", null, version);
        dbHelper.context = null;
        dbHelper.version = version;
        AppLogger.debugSpeedy("New SQLiteOpenHelper instance (constructor with version parameter) for backup.db, version " + version);
        dbHelper.context = appContext;

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
        }
        catch (SQLiteException e) {
                AppLogger.wtfTagged("Speedy", "DB.getSpecialDBInstance: did not get a writable DB instance!! " + e.getClass().toString() + " " + e.getMessage());
                return null;
        }

        // An opened but unusable connection leads to its file being deleted, so a later call
        // starts from an empty backup.db and runs onCreate again.
        if (db == null || !db.isOpen() || db.isReadOnly()) {
            // something went wrong: return null
            if (db != null) {
                final File dbFile = new File(db.getPath());
                if (dbFile.exists()) {
                    // delete db on error
                    dbFile.delete();
                }
            }
            return null;
        }

        return db;
    }

    public static void beginTransaction() {
        openTransaction();
    }

    /**
     * Same as commitTransaction; passing true forces the commit regardless of nesting depth.
     */
    public static void endTransaction(boolean isTechnicalTransactionAndDBClosing) {
        commitTransaction(isTechnicalTransactionAndDBClosing);
    }

    /**
     * Another name for commitTransaction: it lowers the depth and may commit.
     */
    public static void setTransactionState(boolean isTechnicalTransactionAndDBClosing) {
        commitTransaction(isTechnicalTransactionAndDBClosing);
    }

    public static SQLiteDatabase _getCheckedDatabase(boolean throwException) {
        return getCheckedDatabase(throwException);
    }

    /**
     * Starts a logical transaction. With depth above zero it only raises the counter and joins the
     * open SQLite transaction; otherwise it begins a real one on the shared connection and counts
     * it. If beginTransaction throws, the exception is logged and the counter stays unchanged.
     */
    public static void openTransaction() {
        if (transactionCount > 0) {
            // transaction is open, do not open another one
            transactionCount++;
            AppLogger.debugSpeedy("DB.openTransaction: there's already another transaction open. Don't open a new technical transaction! Just increase counter to " + transactionCount + ". This is not an error, but make sure to close all other transactions!");
        } else {
            // start new transaction
            try {
                getCheckedDatabase(false).beginTransaction();
                transactionCount++;
            } catch (Exception exc) {
                ExceptionLogger.logException(exc, new StringBuilder("DB.openTransaction: failed with "), " ", "Speedy");
            }
        }
    }

    /**
     * Runs methodToRun with the shared connection while holding lock, joining an open transaction
     * or starting its own. The function's Long result is both the return value and the commit
     * signal: when this call owns the transaction, 0 or more marks it successful, while a negative
     * result leaves it unmarked so endTransaction rolls it back. Example: returning 5 commits and
     * yields 5; returning -1 rolls back and yields -1. A call that joins an outer transaction
     * neither commits nor ends it and only passes its result up.
     */
    public static long runInTransaction(Function methodToRun) {
        synchronized(lock) {
            final SQLiteDatabase database = getCheckedDatabase(false);
            // Decided before the increment: at depth 0 this call begins and ends the SQLite
            // transaction; at depth 2 it just runs inside the outer one.
            boolean ownTransaction = transactionCount <= 0;
            transactionCount++;
            try {
                if (ownTransaction) {
                    database.beginTransaction();
                }
                long n = (Long) methodToRun.apply(database);
                // Nesting example: an outer call at depth 0 owns the transaction; a
                // runInTransaction made inside methodToRun sees depth 1, does not own it, and its
                // negative result rolls nothing back by itself, since the outer call decides from
                // its own result.
                if (ownTransaction && n >= 0) {
                    database.setTransactionSuccessful();
                }
                return n;
            } catch (IllegalStateException e) {
                AppLogger.errorException("DB.runInTransaction: setTransactionSuccessful failed with openTransactionCount=" + transactionCount + ".", e);
                return -1;
            } finally {
                // Runs on success, on -1 and on other exceptions, so an owned transaction is ended
                // and the depth returns to its value from before the call even when the function
                // throws.
                if (ownTransaction) {
                    database.endTransaction();
                }
                transactionCount--;
            }
        }
    }

    // *******************************************************************************************************
    // ***** create / migration                                                                          *****
    // *******************************************************************************************************

    public CashboxDbHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int version) {
        // Passes straight to SQLiteOpenHelper; the context and version fields are left for the
        // factory code to fill before the first open.
        super(context, databaseName, factory, version);
    }

    /**
     * Creates an empty DB
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates only the tables whose first form predates the version gates: Settings,
        // ProductGroups, Products, Receipts and ReceiptPositions, in their oldest column layout.
        // The other labels are just logged here; their tables come from the onUpgrade call at the
        // end, which also adds the later columns to these five.
        AppLogger.debugSpeedy("Creating new DB " + db.getPath() + " ...");

        final ProgressTracker sequenceCounter = DBManager.sequenceCounter;
        // Spreads the remaining progress over the create steps: with progress 40 the step is (100
        // - 40) / 24 = 2; with progress 90 integer division gives 0, which is raised to 1 so
        // progress still moves. Without a tracker nothing is changed.
        if (sequenceCounter != null) {
            sequenceCounter.step = (100 - sequenceCounter.progress) / 24;
            if (sequenceCounter.step <= 0) {
                sequenceCounter.step = 1;
            }
        }

        final Context context = this.context;
        CommonUtils.appendAndLog(context, R.string.txt_dbCreate, new StringBuilder(), "... ", R.string.lbl_basicSettings);
        // Settings must exist before writeNewAppUuid and before onUpgrade, whose first action
        // reads appUUID from it.
        db.execSQL("CREATE TABLE Settings (Name TEXT PRIMARY KEY, Value TEXT );");
        DatabaseUpgrades.writeNewAppUuid(db);

        DBManager.logMessage(context.getString(R.string.txt_dbCreate) + "... " + context.getString(R.string.lbl_printers));
        DBManager.logMessage(context.getString(R.string.txt_dbCreate) + "... " + context.getString(R.string.lbl_discounts));
        DBManager.logMessage(context.getString(R.string.txt_dbCreate) + "... " + context.getString(R.string.lbl_warehouses));

        CommonUtils.appendAndLog(context, R.string.txt_dbCreate, new StringBuilder(), "... ", R.string.lbl_productGroups);
        db.execSQL("CREATE TABLE ProductGroups ("
                + "ProductGroupID INTEGER PRIMARY KEY, "
                + "ProductGroupName TEXT, "
                + "ProductGroupText TEXT, "
                + "BgColor TEXT, "
                + "TextColor TEXT, "
                + "SortIndex INTEGER, "
                + "Status INTEGER DEFAULT 0"
                + ");"
        );

        CommonUtils.appendAndLog(context, R.string.txt_dbCreate, new StringBuilder(), "... ", R.string.lbl_products);
        db.execSQL("CREATE TABLE Products ("
                + "ProductID INTEGER PRIMARY KEY, "
                + "ProductNumber TEXT, "
                + "ProductTextShort TEXT, "
                + "ProductTextLong TEXT, "
                + "ProductGroupID INTEGER, "
                + "SortIndex INTEGER, "
                + "PurchasePrice REAL, "
                + "SalesPrice REAL, "
                + "DepositPrice REAL, "
                + "PrintVoucher INTEGER DEFAULT 0, "
                + "PrintDepositVoucher INTEGER DEFAULT 0, "
                + "Status INTEGER DEFAULT 0"
                + ");"
        );

        DBManager.logMessage(context.getString(R.string.txt_dbCreate) + "... " + context.getString(R.string.lbl_customerGroups));
        DBManager.logMessage(context.getString(R.string.txt_dbCreate) + "... " + context.getString(R.string.lbl_customers));
        DBManager.logMessage(context.getString(R.string.txt_dbCreate) + "... " + context.getString(R.string.lbl_userGroups));
        DBManager.logMessage(context.getString(R.string.txt_dbCreate) + "... " + context.getString(R.string.lbl_users));

        DBManager.logMessage(context.getString(R.string.txt_dbCreate) + "... " + context.getString(R.string.lbl_permissions));
        DBManager.logMessage(context.getString(R.string.txt_dbCreate) + "... " + context.getString(R.string.lbl_protocol));
        DBManager.logMessage(context.getString(R.string.txt_dbCreate) + "... " + context.getString(R.string.lbl_timeRecording));
        DBManager.logMessage(context.getString(R.string.txt_dbCreate) + "... " + context.getString(R.string.lbl_documents));

        CommonUtils.appendAndLog(context, R.string.txt_dbCreate, new StringBuilder(), "... ", R.string.lbl_receipts);
        db.execSQL("CREATE TABLE Receipts ("
                + "ReceiptID INTEGER PRIMARY KEY, "
                + "ReceiptDateTime TEXT, "
                + "ReceiptStatusID INTEGER"
                + ");"
        );

        CommonUtils.appendAndLog(context, R.string.txt_dbCreate, new StringBuilder(), "... ", R.string.lbl_receiptPosPlural);
        // AUTOINCREMENT keeps SQLite from reusing the ID of a deleted position, while the other
        // base tables use a plain INTEGER PRIMARY KEY that aliases rowid.
        db.execSQL("CREATE TABLE ReceiptPositions ("
                + "ReceiptPosID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ReceiptID INTEGER, "
                + "ProductID INTEGER, "
                + "Quantity REAL, "
                + "SalesPricePerUnit REAL, "
                + "DepositPricePerUnit REAL, "
                + "VoucherPrintedQuantity REAL DEFAULT 0, "
                + "DepositVoucherPrintedQuantity REAL DEFAULT 0"
                + ");"
        );

        // The label has two parts: appendTexts fills the builder with the receipt positions text,
        // and the discounts label is appended before the joined text is logged.
        final StringBuilder positionDiscountsText = new StringBuilder();
        CommonUtils.appendTexts(context, R.string.txt_dbCreate, positionDiscountsText, "... ", R.string.lbl_receiptPosPlural);
        DBManager.logMessage(positionDiscountsText.append(" ").append(context.getString(R.string.lbl_discounts)).toString());
        DBManager.logMessage(context.getString(R.string.txt_dbCreate) + "... " + context.getString(R.string.lbl_receiptConfirmations));

        DBManager.logMessage(context.getString(R.string.txt_dbCreate) + "... " + context.getString(R.string.lbl_smartcardCertificate));
        DBManager.logMessage(context.getString(R.string.txt_dbCreate) + "... " + context.getString(R.string.lbl_closings));

        DBManager.logMessage(context.getString(R.string.txt_dbCreate) + "... " + context.getString(R.string.lbl_pricingRules));
        DBManager.logMessage(context.getString(R.string.txt_dbCreate) + "... " + context.getString(R.string.lbl_accounting));
        // Passing oldVersion 0 to onUpgrade makes every version gate there true up to version, so
        // a new file receives the same steps, in the same order, as an old file upgraded across
        // the whole history.
        AppLogger.debugSpeedy("Created new DB " + db.getPath() + ". Done!");

        //upgrade to current version to create all table contents
        onUpgrade(db, 0, version);
    }

    /**
     * Applies the schema and data steps between oldVersion and newVersion. Each step is gated as
     * oldVersion < X and newVersion >= X, so it runs once, in the upgrade that crosses X. Example:
     * from 307098 to 404010 the 307100 step runs but the 307098 column additions do not. Steps are
     * grouped per table and run in file order, which matters where a later step reads columns or
     * rows an earlier one created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLogger.debugSpeedy("Upgrading DB from old version " + oldVersion + " to new version " + newVersion + "...");

        final ProgressTracker sequenceCounter = DBManager.sequenceCounter;
        if (sequenceCounter != null) {
            // Twelve shares of the remaining progress: progress 40 gives (100 - 40) / 12 = 5, and
            // a result of 0 becomes 1.
            sequenceCounter.step = (100 - sequenceCounter.progress) / 12;
            if (sequenceCounter.step <= 0) {
                sequenceCounter.step = 1;
            }
        }

        final Context context = this.context;
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_basicSettings);
        // An empty appUUID is replaced with a new one on any upgrade, not only when the file is
        // created.
        final String appUUID = DbUtility.getSettingsValue(db, "appUUID");
        if (appUUID.isEmpty()) {
            DatabaseUpgrades.writeNewAppUuid(db);
        }

        // code for updating from version 332 to version 333 and above
        if ((oldVersion < 332) && (newVersion >= 332)) {
            // change "payment methods" from formerly ";" separated to a new-line separated list
            db.execSQL("UPDATE Settings SET Value = REPLACE(Value, ';', '\n') WHERE Name='paymentMethods';");
        }

        // data migration from version 349 to version 350
        if ((oldVersion < 350) && (newVersion >= 350)) {
            // Rebuilds the separate license settings as one JSON value plus a checksum entry. Any
            // exception, including a third key part shorter than six characters, which makes a
            // substring call throw, is logged and leaves both entries unwritten; the old separate
            // settings are not removed in either case.
            try {
                // get real old values
                final String licenseKey = DbUtility.getSettingsValue(db, "licenseKey");
                final String licenseStatus = DbUtility.getSettingsValue(db, "licenseStatus");
                final String licenseStatusMsg2User = DbUtility.getSettingsValue(db, "licenseStatusMsg2User");
                final String supportContactText = DbUtility.getSettingsValue(db, "supportContactText");
                final String supportContactEmail = DbUtility.getSettingsValue(db, "supportContactEmail");

                // Feature flags are single characters of the third dash-separated key part.
                // Example: for a key A-B-xyzDEF the edition is D, user management E and network F;
                // with fewer than three parts all three stay empty.
                final String[] keyparts = licenseKey.split("-");
                String workEdition = "";
                String workUserMgmt = "";
                String workNetwork = "";
                if (keyparts.length >= 3) {
                    workEdition = keyparts[2].substring(3, 4);
                    workUserMgmt = keyparts[2].substring(4, 5);
                    workNetwork = keyparts[2].substring(5, 6);
                }

                // build new JSONObject and migrate values
                final JSONObject licenseData = new JSONObject();
                // Migrated values sit beside fixed defaults: an empty validity text, update mode
                // 1, one device and a max version code of 0.
                licenseData.put("licenseKey", licenseKey);
                licenseData.put("licenseStatus", licenseStatus);
                licenseData.put("messageToUser", licenseStatusMsg2User);
                licenseData.put("validToDateTime", "");
                licenseData.put("updateMode", 1);
                licenseData.put("maxDeviceCount", 1);
                licenseData.put("maxVersionCode", 0);
                licenseData.put("feature_Edition", workEdition);
                licenseData.put("feature_UserMgmt", workUserMgmt);
                licenseData.put("feature_Network", workNetwork);
                licenseData.put("vendorAddress", supportContactText);
                licenseData.put("vendorEmail", supportContactEmail);

                // write values in DB
                db.execSQL("INSERT OR REPLACE INTO Settings (Name, Value) VALUES ('licenseData', " + Utility.sqlEscape(licenseData.toString()) + ")");
                // The checksum is computed from the same JSONObject written in the row before, so
                // the two entries match as written.
                db.execSQL("INSERT OR REPLACE INTO Settings (Name, Value) VALUES ('licenseDataChk', " + DatabaseUtils.sqlEscapeString(AppUtils.computeJsonHash(licenseData, "<LICENSE_CHECKSUM_KEY>")) + ")");
            } catch (Exception exc) {
                AppLogger.wtfException("DBTable_Settings.onUpgrade: migration of license data failed!", exc);
            }
        }

        // code migration to version major 304, minor 001 and above
        if ((oldVersion < 304001) && (newVersion >= 304001)) {
            // reset "commandList2"
            db.execSQL("UPDATE Settings SET Value = '' WHERE Name='commandList2';");
        }

        // code migration to version major 304, minor 010 and above
        if ((oldVersion < 304010) && (newVersion >= 304010)) {
            // set customer display to a1088 natively, if using all-in-one a1088
            final String model = Build.MODEL;
            // Only the device model prefix decides here, and upper-casing makes the test ignore
            // letter case; for either prefix the display driver type is set and its address
            // cleared, while other models keep their display settings.
            if (model.toUpperCase().startsWith("RK3")) {
                db.execSQL("UPDATE Settings SET Value = 'CustomerDisplayNativeA1088' WHERE Name='customerDisplayDriverType';");
                db.execSQL("UPDATE Settings SET Value = '' WHERE Name='customerDisplayDriverAddress';");
                AppLogger.debugSpeedy("All-in-one A1088 detected. Enable customer display");
            }
            else if (model.toUpperCase().startsWith("PT7003")) {
                db.execSQL("UPDATE Settings SET Value = 'CustomerDisplayNativeTS7003' WHERE Name='customerDisplayDriverType';");
                db.execSQL("UPDATE Settings SET Value = '' WHERE Name='customerDisplayDriverAddress';");
                AppLogger.debugSpeedy("All-in-one PT7003 detected. Enable customer display");
            }
        }

        //code migration to version major 304, minor 013 and above
        if ((oldVersion < 304013) && (newVersion >= 304013)) {
            // The default add-on text comes from app resources, so it is in the device language at
            // upgrade time, and it is escaped before being placed into the SQL.
            db.execSQL("UPDATE Settings SET Value = "+Utility.sqlEscape(DbUtility.requireContext().getString(R.string.txt_addonText1Default))+" WHERE Name='addonText';");
        }

        //code migration to version major 305, minor 001 and above
        if ((oldVersion < 305001) && (newVersion >= 305001)) {
            // Only the scheme of the stored server addresses changes; REPLACE leaves the rest
            // untouched, and values without the old prefix stay as they are.
            db.execSQL("UPDATE Settings SET Value = REPLACE(Value, 'http://pos-legacy.example', 'https://pos-legacy.example') WHERE Name='installServerBaseURL';");
            db.execSQL("UPDATE Settings SET Value = REPLACE(Value, 'http://pos-legacy.example', 'https://pos-legacy.example') WHERE Name='srvServerBaseURL';");
        }

        //code migration to version major 305, minor 003 and above
        if ((oldVersion < 305003) && (newVersion >= 305003)) {

            // new prefs for closing run
            db.execSQL("INSERT OR REPLACE INTO Settings (Name, Value) " +
                    "VALUES ('daldaFenAutoSend', " + DatabaseUtils.sqlEscapeString(DbUtility.getSettingsValue(db, "srvMailModeDaldaFen")) + ");");
            // The old mail mode value is copied under its new name first and only then deleted;
            // the reverse order would lose it.
            db.execSQL("DELETE FROM Settings WHERE Name='srvMailModeDaldaFen';");
            db.execSQL("INSERT OR REPLACE INTO Settings (Name, Value) " +
                    "VALUES ('daldaFenEmailAddress', " + DatabaseUtils.sqlEscapeString(DbUtility.getSettingsValue(db, "emailAddress")) + ");");

            String workPrintMode = "";
            // Old value "1" gives ",PRODUCTGROUPS,CANCELATIONS,PAYMENTS". Any other value gives
            // "PRODUCTS,PRODUCTGROUPS,CANCELATIONS,PAYMENTS". The UPDATE writes nothing if no
            // daldaFenPrintMode row exists.
            if (("1").equals(DbUtility.getSettingsValue(db, "daldaFenPrintMode"))) { workPrintMode = ""; } else { workPrintMode = "PRODUCTS"; }
            workPrintMode += ",PRODUCTGROUPS,CANCELATIONS,PAYMENTS";
            db.execSQL("UPDATE Settings SET Value='"+workPrintMode+"' WHERE Name='daldaFenPrintMode';");
        }

        //code migration to version major 306, minor 001 and above
        if ((oldVersion < 306001) && (newVersion >= 306001)) {
            // set sync mode depending on whether the account name is blank
            final String accountName = DbUtility.getSettingsValue(db, "srvAccountName");
            // Treats the account name as blank when every code point is whitespace, which also
            // holds for an empty name. Example: two spaces keep workflag true and give sync mode
            // 20; a name starting with a letter stops the loop at once and gives 0.
            boolean workflag = true;
            for (int i = 0, j = accountName.length(); i < j; ) {
                int codepoint = accountName.codePointAt(i);
                if (!Character.isWhitespace(codepoint)) {
                    workflag = false;
                    break;
                }
                i += Character.charCount(codepoint);
            }
            if (workflag) { DbUtility.writeSettingsString(db, "srvSyncMode", Integer.toString(20)); }
            else { DbUtility.writeSettingsString(db, "srvSyncMode", Integer.toString(0)); }
        }

        //code migration to version major 306, minor 007 and above
        if ((oldVersion < 306007) && (newVersion >= 306007)) {
            // Appends to whatever print mode is stored. After the 305003 step in the same run, the
            // value ,PRODUCTGROUPS,CANCELATIONS,PAYMENTS becomes
            // ,PRODUCTGROUPS,CANCELATIONS,PAYMENTS,MONEYCOUNT. Without a daldaFenPrintMode row
            // nothing changes.
            db.execSQL("UPDATE Settings SET Value = Value || ',MONEYCOUNT' WHERE Name='daldaFenPrintMode';");
        }

        //code migration to version major 306, minor 008 and above
        if ((oldVersion < 306008) && (newVersion >= 306008)) {
            // Points the backup folder at the public Downloads directory as resolved on this
            // device at upgrade time.
            db.execSQL("UPDATE Settings SET Value = " + DatabaseUtils.sqlEscapeString(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()) + " WHERE Name='backupDirectory';");
        }

        //code migration to version major 306, minor 009 and above
        if ((oldVersion < 306009) && (newVersion >= 306009)) {
            // Replaces each stored plain password with the result of CashboxUtils.hashPassword;
            // empty values are skipped, so an unset password stays empty. The four blocks differ
            // only in the setting name.
            String value = "";
            value = DbUtility.getSettingsValue(db, "lockPassword");
            if (value.length() > 0) {
                value = CashboxUtils.hashPassword("", value);
                db.execSQL("UPDATE Settings SET Value = '" + value + "' WHERE Name='lockPassword';");
            }
            value = DbUtility.getSettingsValue(db, "settingsPassword");
            if (value.length() > 0) {
                value = CashboxUtils.hashPassword("", value);
                db.execSQL("UPDATE Settings SET Value = '" + value + "' WHERE Name='settingsPassword';");
            }
            value = DbUtility.getSettingsValue(db, "statisticsPassword");
            if (value.length() > 0) {
                value = CashboxUtils.hashPassword("", value);
                db.execSQL("UPDATE Settings SET Value = '" + value + "' WHERE Name='statisticsPassword';");
            }
            value = DbUtility.getSettingsValue(db, "receiptEditPassword");
            if (value.length() > 0) {
                value = CashboxUtils.hashPassword("", value);
                db.execSQL("UPDATE Settings SET Value = '" + value + "' WHERE Name='receiptEditPassword';");
            }
        }

        //code migration to version major 307, minor 002 and above
        if ((oldVersion < 307002) && (newVersion >= 307002)) {
            // Sets import, export and send file types to EXCEL for rows that exist; UPDATE creates
            // no missing rows.
            db.execSQL("UPDATE Settings SET Value = 'EXCEL' WHERE Name='selectedImportFileType';");
            db.execSQL("UPDATE Settings SET Value = 'EXCEL' WHERE Name='selectedExportFileType';");
            db.execSQL("UPDATE Settings SET Value = 'EXCEL' WHERE Name='daldaFenSendFileType';");
        }

        //code migration to version major 307, minor 097 and above
        if ((oldVersion < 307097) && (newVersion >= 307097)) {
            // replace a sync interval of 7 seconds with 10 seconds
            if (("7").equals(DbUtility.getSettingsValue(db, "srvSyncIntervalSecs"))) { DbUtility.writeSettingsString(db, "srvSyncIntervalSecs", "10"); }
        }

        //code migration to version major 307, minor 098 and above
        if ((oldVersion < 307098) && (newVersion >= 307098)) {
            // Adds sync bookkeeping to Settings; SQLite fills existing rows with NULL for the time
            // and with the -1 default for the change flag.
            db.execSQL("ALTER TABLE Settings ADD COLUMN ChangedDateTimeUTC TEXT;");
            db.execSQL("ALTER TABLE Settings ADD COLUMN IsChangedLocally INTEGER DEFAULT -1;");
        }

        //code migration to version major 307, minor 100 and above
        if ((oldVersion < 307100) && (newVersion >= 307100)) {
            db.execSQL("UPDATE Settings SET Value = '0' WHERE Name='showProductBalance';");
        }

        //code migration to version major 307, minor 103 and above
        if ((oldVersion < 307103) && (newVersion >= 307103)) {
            // Only sync mode 10 triggers this; it then sets all six sync directions to 2, while
            // other modes keep their directions.
            final String syncMode = DbUtility.getSettingsValue(db, "srvSyncMode");
            if (syncMode.equals(Integer.toString(10))) {
                DbUtility.writeSettingsString(db, "srvSyncDirProducts", Integer.toString(2));
                DbUtility.writeSettingsString(db, "srvSyncDirCustomers", Integer.toString(2));
                DbUtility.writeSettingsString(db, "srvSyncDirUsers", Integer.toString(2));
                DbUtility.writeSettingsString(db, "srvSyncDirReceipts", Integer.toString(2));
                DbUtility.writeSettingsString(db, "srvSyncDirProtocol", Integer.toString(2));
                DbUtility.writeSettingsString(db, "srvSyncDirFavorites", Integer.toString(2));
            }
        }

        // code migration to version major 400, minor 003 and above
        if ((oldVersion < 400003) && (newVersion >= 400003)) {
            // Appends ;MENU to the first command list, so a stored A;B becomes A;B;MENU.
            db.execSQL("UPDATE Settings SET Value = (Value || ';MENU') WHERE Name='commandList1';");
        }
        // code migration to version major 400, minor 004 and above
        if ((oldVersion < 400004) && (newVersion >= 400004)) {
            db.execSQL("DELETE FROM Settings WHERE Name='licenseServerBaseURL';");
        }
        // code migration to version major 400, minor 009 and above
        if ((oldVersion < 400009) && (newVersion >= 400009)) {
            // The value is read, the path segment is replaced in Java and the result written back;
            // values without that segment are written back unchanged.
            DbUtility.writeSettingsString(db, "importedConfigPaths", DbUtility.getSettingsValue(db, "importedConfigPaths").replace("/whitelabel/samposgo/","/whitelabel/ecr_base/"));
        }
        // code migration to version major 400, minor 010 and above
        if ((oldVersion < 400010) && (newVersion >= 400010)) {
            try {
                final StringBuilder workAccountingRules = new StringBuilder(DbUtility.getSettingsValue(db, "accountingRules"));
                if (workAccountingRules.length() > 0) {
                    // copy every rule of type 10 as a rule of type 40
                    final String[] rules = workAccountingRules.toString().split("\n");
                    for (final String rule : rules) {
                        final String[] ruleParts = rule.split(";", 2);
                        if (ruleParts.length >= 2) {
                            if (ruleParts[0].equals(Integer.toString(10))) {
                                workAccountingRules.append(40);
                                workAccountingRules.append(";");
                                workAccountingRules.append(ruleParts[1]);
                                workAccountingRules.append("\n");
                            }
                        }
                    }
                    DbUtility.writeSettingsString(db, "accountingRules", workAccountingRules.toString());
                }
            } catch (Exception exc) {
                AppLogger.wtfException("DBTable_Settings.onUpgrade: updating accountingRules failed.", exc);
            }
        }
        // code migration to version major 402, minor 001 and above
        if ((oldVersion < 402001) && (newVersion >= 402001)) {
            // Moves four stored server addresses to the new host name with REPLACE; a failure is
            // logged, skips the remaining statements of this block, and the upgrade goes on.
            try {
                // change the url
                db.execSQL("UPDATE Settings SET Value = REPLACE(Value, 'pos-legacy.example', 'pos-cloud.example') WHERE Name='licenseServerBaseURL';");
                db.execSQL("UPDATE Settings SET Value = REPLACE(Value, 'pos-legacy.example', 'pos-cloud.example') WHERE Name='srvServerBaseURL';");
                db.execSQL("UPDATE Settings SET Value = REPLACE(Value, 'pos-legacy.example', 'pos-cloud.example') WHERE Name='installServerBaseURL';");
                db.execSQL("UPDATE Settings SET Value = REPLACE(Value, 'pos-legacy.example', 'pos-cloud.example') WHERE Name='supportEmailServerBaseURL';");
            } catch (Exception exc) {
                AppLogger.wtfException("DBTable_Settings.onUpgrade: updating server URLs failed.", exc);
            }
        }
        // code migration to version major 403, minor 010 and above
        if ((oldVersion < 403010) && (newVersion >= 403010)) {
            // Corrects a misspelled placeholder in four receipt text templates; the same
            // correction for printer custom forms runs in the Printers section under the same
            // version.
            CommonUtils.executeAll(db, "UPDATE Settings SET Value = REPLACE(Value, '$ReceiptPosPriceSingleWithoutDiscout$', '$ReceiptPosPriceSingleWithoutDiscount$') WHERE Name='headerText';", "UPDATE Settings SET Value = REPLACE(Value, '$ReceiptPosPriceSingleWithoutDiscout$', '$ReceiptPosPriceSingleWithoutDiscount$') WHERE Name='footerText';",
                    "UPDATE Settings SET Value = REPLACE(Value, '$ReceiptPosPriceSingleWithoutDiscout$', '$ReceiptPosPriceSingleWithoutDiscount$') WHERE Name='addonText';", "UPDATE Settings SET Value = REPLACE(Value, '$ReceiptPosPriceSingleWithoutDiscout$', '$ReceiptPosPriceSingleWithoutDiscount$') WHERE Name='productInfoPrintTemplate';");
        }
        // code migration to version major 403, minor 011 and above
        if ((oldVersion < 403011) && (newVersion >= 403011)) {
            // Reads the stored cash box ID. A value that Long.parseLong rejects, such as one with
            // letters, an empty one or one beyond the long range, is replaced by the hash from
            // LicenseManager.getAndroidIdHash, and rows of ClosingRuns, Protocol and Receipts
            // carrying the old value are set to the new one.
            try (final Cursor owningCursor = db.query("Settings", new String[]{ "Value" }, "Name='cashBoxID'", null, null, null, null, "1")) {
                if (owningCursor.moveToNext()) {
                    final String outdatedCashboxId = owningCursor.getString(0);
                    // if there are any non-numeric characters ...
                    try {
                        //noinspection ResultOfMethodCallIgnored
                        Long.parseLong(outdatedCashboxId);
                    } catch (NumberFormatException exc) {
                        // ... exchange current ECR-ID
                        final String correctCashboxId = Long.toString(LicenseManager.getAndroidIdHash());
                        final ContentValues updatedValue = new ContentValues(1);
                        updatedValue.put("CashboxID", correctCashboxId);

                        db.update("Settings", updatedValue, "Name='cashBoxID'", null);
                        db.update("ClosingRuns", updatedValue, "CashboxID=?", new String[] { outdatedCashboxId });
                        db.update("Protocol", updatedValue, "CashboxID=?", new String[] { outdatedCashboxId });
                        db.update("Receipts", updatedValue, "CashboxID=?", new String[] { outdatedCashboxId });
                    }
                }
            }
        }
        // code migration to version major 404, minor 003 and above
        if ((oldVersion < 404003) && (newVersion >= 404003)) {
            try {
                // Each new button setting is seeded from an existing one through a subquery; if
                // the source row is missing the subquery yields NULL and the new row is stored
                // with a NULL value. A failure is logged and skips the remaining copies.
                db.execSQL("INSERT OR REPLACE INTO Settings (Name, Value) VALUES ('productVariantButtonHeight', (Select Value FROM Settings WHERE Name = 'commandBtnHeight'))");
                db.execSQL("INSERT OR REPLACE INTO Settings (Name, Value) VALUES ('customerButtonWidth', (Select Value FROM Settings WHERE Name = 'productButtonSize'))");
                db.execSQL("INSERT OR REPLACE INTO Settings (Name, Value) VALUES ('customerButtonHeight', (Select Value FROM Settings WHERE Name = 'productButtonHeight'))");
                db.execSQL("INSERT OR REPLACE INTO Settings (Name, Value) VALUES ('customerButtonFontSize', (Select Value FROM Settings WHERE Name = 'productButtonFontSize'))");
            } catch (Exception exc) { AppLogger.wtfException("DBTable_Settings.onUpgrade: Updating value for productVariantButtonHeight failed with", exc); }
        }
        // code migration to version major 404, minor 005 and above
        if ((oldVersion < 404005) && (newVersion >= 404005)) {
            // digitalReceiptDriverType might be empty; then set it to "digitalReceiptInternalArchive"
            try {
                // Same blank test as for the account name: an empty or whitespace-only driver type
                // becomes the internal archive driver, and anything else is kept.
                final String kDigReciptDriverType = DbUtility.getSettingsValue(db, "digitalReceiptDriverType");
                boolean workFlag = true;
                for (int i = 0, j = kDigReciptDriverType.length(); i < j; ) {
                    final int codepoint = kDigReciptDriverType.codePointAt(i);

                    if (!Character.isWhitespace(codepoint)) {
                        workFlag = false;
                        break;
                    }
                    i += Character.charCount(codepoint);
                }
                if (workFlag) { DbUtility.writeSettingsString(db, "digitalReceiptDriverType", "digitalReceiptInternalArchive"); }
            } catch (Exception exc) { AppLogger.wtfException("DBTable_Settings.onUpgrade: Updating value for digitalReceiptDriverType failed with", exc); }
        }


        // code for updating table Printers
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_printers);
        // migrate printer settings into a new Printers table
        if ((oldVersion < 8) && (newVersion >= 8)) {
            // create the new printer table
            db.execSQL("CREATE TABLE Printers (" +
                    "PrinterID INTEGER PRIMARY KEY, " +
                    "PrinterName TEXT, " +
                    "SortIndex INTEGER, " +
                    "Status INTEGER DEFAULT 0, " +
                    "MemoText TEXT, " +
                    "PrinterDriver TEXT, " +
                    "PrinterAddress TEXT, " +
                    "PaperWidth INTEGER, " +
                    "InvoicePrintEnabled INTEGER DEFAULT 0, " +
                    "InvoiceCopyPrintEnabled INTEGER DEFAULT 0, " +
                    "InvoicePrintForm TEXT," +
                    "InvoicePrintFormCustom TEXT," +
                    "VoucherPrintEnabled INTEGER DEFAULT 0, " +
                    "VoucherCopyPrintEnabled INTEGER DEFAULT 0, " +
                    "VoucherProductGroups TEXT, " +
                    "VoucherPrintForm TEXT," +
                    "VoucherPrintFormCustom TEXT," +
                    "DepositVoucherPrintEnabled INTEGER DEFAULT 0, " +
                    "DaldaFenPrintEnabled INTEGER DEFAULT 0, " +
                    "DrawerEnabled INTEGER DEFAULT 0, " +
                    "LogoPrintEnabled INTEGER DEFAULT 0, " +
                    "HeaderTextPrintEnabled INTEGER DEFAULT 0, " +
                    "FooterTextPrintEnabled INTEGER DEFAULT 0, " +
                    "CustomerPrintEnabled INTEGER DEFAULT 0 " +
                    ");");
            // migrate values from old settings table
            final String workPrinterDriver = DbUtility.querySingleString(db, "Settings", "Value", "Name='printerDriver'", null);
            // Moves the single-printer settings into row PrinterID 1 of the new table. An empty
            // driver gives Status 1; one legacy driver name is mapped to the current USB driver
            // key with its drawer flag set to 0, and other names are copied as they are with the
            // drawer flag -1.
            final String workPrinterAddress = DbUtility.querySingleString(db, "Settings", "Value", "Name='printerAddress'", null);
            final String workPrintWidth = DbUtility.querySingleString(db, "Settings", "Value", "Name='printWidth'", null);
            int newPrinterStatus = 0;
            if(workPrinterDriver.length() == 0) {
                newPrinterStatus = 1;
            }
            String newPrinterDriver;
            String workDrawerEnabled = "-1";
            if ("PrinterEpsonTMUSBNoDrawer".equals(workPrinterDriver)) {
                newPrinterDriver = PrinterDriverType.EPSON_USB.key;
                workDrawerEnabled = "0";
            }
            else {
                newPrinterDriver = workPrinterDriver;
            }
            String newPrinterWidth;
            // An empty or 0 width falls back to 32, otherwise the stored text is copied: "" or "0"
            // gives 32, "48" stays 48.
            if (workPrintWidth.length() == 0 || "0".equals(workPrintWidth)) {
                newPrinterWidth = "32";
            }
            else {
                newPrinterWidth = workPrintWidth;
            }
            final ContentValues insertedValues = new ContentValues();
            insertedValues.put("PrinterID", "1");
            insertedValues.put("PrinterName", DbUtility.requireContext().getString(R.string.lbl_printer) + " 1");
            insertedValues.put("SortIndex", "10");
            insertedValues.put("Status", Integer.valueOf(newPrinterStatus));
            insertedValues.put("PrinterDriver", newPrinterDriver);
            insertedValues.put("PrinterAddress", workPrinterAddress);
            insertedValues.put("PaperWidth", newPrinterWidth);
            // The three enable flags are copied as text from the old settings; the INTEGER column
            // affinity lets SQLite store numeric text as integers.
            insertedValues.put("InvoicePrintEnabled", DbUtility.querySingleString(db, "Settings", "Value", "Name='enableInvoicePrint'", null));
            insertedValues.put("InvoicePrintForm", "InvoiceShortTexts");
            insertedValues.put("VoucherPrintEnabled", DbUtility.querySingleString(db, "Settings", "Value", "Name='enableVoucherPrint'", null));
            insertedValues.put("VoucherPrintForm", "VoucherAsBooked");
            insertedValues.put("DepositVoucherPrintEnabled", DbUtility.querySingleString(db, "Settings", "Value", "Name='enableDepositHandling'", null));
            insertedValues.put("DaldaFenPrintEnabled", "-1");
            insertedValues.put("DrawerEnabled", workDrawerEnabled);
            insertedValues.put("LogoPrintEnabled", "0");
            insertedValues.put("HeaderTextPrintEnabled", "-1");
            insertedValues.put("FooterTextPrintEnabled", "-1");
            insertedValues.put("CustomerPrintEnabled", "-1");
            db.insert("Printers", null, insertedValues);
            // reset voucher printing in the app settings
            final ContentValues changedValues = new ContentValues();
            // Voucher printing is turned off in Settings once the new printer row holds the copied
            // flag.
            changedValues.put("Value", "0");
            db.update("Settings", changedValues, "Name='enableVoucherPrint'", null);
        }

        // code for updating to version 302
        if ((oldVersion < 302) && (newVersion >= 302)) {
            try {
                // An error while adding the column is logged, and the UPDATE then copies -1 from
                // invoice printing to payment printing.
                db.execSQL("ALTER TABLE Printers ADD COLUMN PaymentsPrintEnabled INTEGER DEFAULT 0;");
            } catch (Exception exc) { AppLogger.errorException("DBTable_Printers.onUpgrade: Could not create column Printers.PaymentsPrintEnabled.", exc); }
            db.execSQL("UPDATE Printers SET PaymentsPrintEnabled = -1 WHERE InvoicePrintEnabled = -1");
        }

        // code for updating to version 306
        if ((oldVersion < 306) && (newVersion >= 306)) {
            // The cutter column is then set to -1 on every existing printer, which differs from
            // its 0 default.
            db.execSQL("ALTER TABLE Printers ADD COLUMN BidirectionalEnabled INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE Printers ADD COLUMN CutterEnabled INTEGER DEFAULT 0;");
            db.execSQL("UPDATE Printers SET CutterEnabled = -1");
        }

        // code for updating to version 308
        if ((oldVersion < 308) && (newVersion >= 308)) {
            db.execSQL("ALTER TABLE Printers ADD COLUMN VoucherCancelationPrintEnabled INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE Printers ADD COLUMN PrintPause INTEGER DEFAULT 0;");
        }

        // code for updating to version 338
        if ((oldVersion < 338) && (newVersion >= 338)) {
            db.execSQL("ALTER TABLE Printers ADD COLUMN VoucherPrintSorting TEXT DEFAULT '';");
        }

        // code for updating to version 344
        if ((oldVersion < 344) && (newVersion >= 344)) {
            db.execSQL("ALTER TABLE Printers ADD COLUMN BarcodePrintMode INTEGER DEFAULT 0;");
        }

        // code for updating to version 352
        if ((oldVersion < 352) && (newVersion >= 352)) {
            db.execSQL("ALTER TABLE Printers ADD COLUMN InvoicePaymentMethods TEXT DEFAULT '';");
        }

        // code for updating to version 306005
        if ((oldVersion < 306005) && (newVersion >= 306005)) {
            db.execSQL("ALTER TABLE Printers ADD COLUMN VoucherKeywords TEXT DEFAULT '';");
        }

        // code for updating to version 307003
        if ((oldVersion < 307003) && (newVersion >= 307003)) {
            // QRCodeEnabled defaults to 0 in Germany and to -1 elsewhere
            if ("DE".equals(DbUtility.getSettingsValue(db, "country"))) {
                // Existing printer rows take the chosen default at migration time; the country
                // setting is not consulted again later.
                db.execSQL("ALTER TABLE Printers ADD COLUMN QRCodeEnabled INTEGER DEFAULT 0;");
            }
            else {
                db.execSQL("ALTER TABLE Printers ADD COLUMN QRCodeEnabled INTEGER DEFAULT -1;");
            }
        }

        // code for updating to version 403010
        if ((oldVersion < 403010) && (newVersion >= 403010)) {
            // misspelled typo in custom print forms that has to be fixed
            db.execSQL("UPDATE Printers SET InvoicePrintFormCustom = REPLACE(InvoicePrintFormCustom, '$ReceiptPosPriceSingleWithoutDiscout$', '$ReceiptPosPriceSingleWithoutDiscount$');");
            // Like the line above, fixes the placeholder in stored custom forms before the table
            // is rebuilt, so the copy below carries the corrected text.
            db.execSQL("UPDATE Printers SET VoucherPrintFormCustom = REPLACE(VoucherPrintFormCustom, '$ReceiptPosPriceSingleWithoutDiscout$', '$ReceiptPosPriceSingleWithoutDiscount$');");
            // rebuild the printer table with default values
            db.execSQL("CREATE TABLE new_Printers ("+
                    "PrinterID INTEGER PRIMARY KEY,"+
                    "PrinterName TEXT DEFAULT '',"+
                    "SortIndex INTEGER DEFAULT 0,"+
                    "Status INTEGER DEFAULT 0,"+
                    "MemoText TEXT DEFAULT '',"+
                    "PrinterDriver TEXT DEFAULT '',"+
                    "PrinterAddress TEXT DEFAULT '',"+
                    "PaperWidth INTEGER DEFAULT 0,"+
                    "InvoicePrintEnabled INTEGER DEFAULT -1,"+
                    "InvoiceCopyPrintEnabled INTEGER DEFAULT 0,"+
                    "InvoicePrintForm TEXT DEFAULT '',"+
                    "InvoicePrintFormCustom TEXT DEFAULT '',"+
                    "VoucherPrintEnabled INTEGER DEFAULT -1,"+
                    "VoucherCopyPrintEnabled INTEGER DEFAULT 0,"+
                    "VoucherProductGroups TEXT DEFAULT '',"+
                    "VoucherPrintForm TEXT DEFAULT '',"+
                    "VoucherPrintFormCustom TEXT DEFAULT '',"+
                    "DepositVoucherPrintEnabled INTEGER DEFAULT 0,"+
                    "DaldaFenPrintEnabled INTEGER DEFAULT -1,"+
                    "DrawerEnabled INTEGER DEFAULT -1,"+
                    "LogoPrintEnabled INTEGER DEFAULT -1,"+
                    "HeaderTextPrintEnabled INTEGER DEFAULT -1,"+
                    "FooterTextPrintEnabled INTEGER DEFAULT -1,"+
                    "CustomerPrintEnabled INTEGER DEFAULT -1,"+
                    "PaymentsPrintEnabled INTEGER DEFAULT 0,"+
                    "BidirectionalEnabled INTEGER DEFAULT 0,"+
                    "CutterEnabled INTEGER DEFAULT 0,"+
                    "VoucherCancelationPrintEnabled INTEGER DEFAULT 0,"+
                    "PrintPause INTEGER DEFAULT 0,"+
                    "VoucherPrintSorting TEXT DEFAULT '',"+
                    "BarcodePrintMode INTEGER DEFAULT 0,"+
                    "InvoicePaymentMethods TEXT DEFAULT '',"+
                    "VoucherKeywords TEXT DEFAULT '',"+
                    "QRCodeEnabled INTEGER DEFAULT -1,"+
                    "ChangedDateTimeUTC TEXT DEFAULT '',"+
                    "IsChangedLocally INTEGER DEFAULT 0"+
                    ");");
            // Copies every printer and turns NULLs into the new defaults with IFNULL. The SELECT
            // names columns added by the 302 to 307003 steps, so it depends on those having run
            // before it. Each copied row is stamped with the current UTC time and IsChangedLocally
            // -1, unlike the table default of 0.
            db.execSQL(
                    "INSERT INTO new_Printers (" +
                            "PrinterID,PrinterName,SortIndex,Status,MemoText,PrinterDriver,PrinterAddress,PaperWidth,"+
                            "InvoicePrintEnabled,InvoiceCopyPrintEnabled,InvoicePrintForm,InvoicePrintFormCustom,"+
                            "VoucherPrintEnabled,VoucherCopyPrintEnabled,VoucherProductGroups,VoucherPrintForm,VoucherPrintFormCustom,DepositVoucherPrintEnabled,"+
                            "DaldaFenPrintEnabled,DrawerEnabled,LogoPrintEnabled,HeaderTextPrintEnabled,FooterTextPrintEnabled,CustomerPrintEnabled,PaymentsPrintEnabled,"+
                            "BidirectionalEnabled,CutterEnabled,VoucherCancelationPrintEnabled,PrintPause,VoucherPrintSorting,BarcodePrintMode,"+
                            "InvoicePaymentMethods,VoucherKeywords,QRCodeEnabled,"+
                            "ChangedDateTimeUTC,IsChangedLocally"+
                            ") SELECT "+
                            "PrinterID,IFNULL(PrinterName,''),IFNULL(SortIndex,0),IFNULL(Status,0),IFNULL(MemoText,''),IFNULL(PrinterDriver,''),IFNULL(PrinterAddress,''),IFNULL(PaperWidth,0),"+
                            "IFNULL(InvoicePrintEnabled,-1),IFNULL(InvoiceCopyPrintEnabled,0),IFNULL(InvoicePrintForm,''),IFNULL(InvoicePrintFormCustom,''),"+
                            "IFNULL(VoucherPrintEnabled,-1),IFNULL(VoucherCopyPrintEnabled,0),IFNULL(VoucherProductGroups,''),IFNULL(VoucherPrintForm,''),IFNULL(VoucherPrintFormCustom,''),IFNULL(DepositVoucherPrintEnabled,0),"+
                            "IFNULL(DaldaFenPrintEnabled,-1),IFNULL(DrawerEnabled,-1),IFNULL(LogoPrintEnabled,-1),IFNULL(HeaderTextPrintEnabled,-1),IFNULL(FooterTextPrintEnabled,-1),IFNULL(CustomerPrintEnabled,-1),IFNULL(PaymentsPrintEnabled,0),"+
                            "IFNULL(BidirectionalEnabled,0),IFNULL(CutterEnabled,0),VoucherCancelationPrintEnabled,PrintPause,VoucherPrintSorting,BarcodePrintMode,"+
                            "InvoicePaymentMethods,VoucherKeywords,QRCodeEnabled,"+
                            "'" + Utility.formatDateTimeMillisUtc(new DateTime(Clock.SYSTEM)) + "',-1"+
                            " FROM Printers;");
            // swap printers to new table
            db.execSQL("DROP TABLE Printers;");
            // Drop then rename swaps the rebuilt table in under the old name; columns from later
            // steps, such as InvoicePrintSorting at 404004, are added to this rebuilt table.
            db.execSQL("ALTER TABLE new_Printers RENAME TO Printers;");
        }

        // code for updating to version 404004
        if ((oldVersion < 404004) && (newVersion >= 404004)) {
            db.execSQL("ALTER TABLE Printers ADD COLUMN InvoicePrintSorting TEXT DEFAULT '';");
        }


        // code for updating table Discounts
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_discounts);
        // Discounts appears at version 5 and gains sync columns at 318; for any upgrade starting
        // below 5 the create step runs before those ALTERs.
        if ((oldVersion < 5) && (newVersion >= 5)) {
            db.execSQL("CREATE TABLE Discounts (" +
                    "DiscountID INTEGER PRIMARY KEY, " +
                    "DiscountText TEXT, " +
                    "DiscountPercentage REAL DEFAULT 0, " +
                    "DiscountType INTEGER DEFAULT 0, " +
                    "DiscountUsage INTEGER DEFAULT 0, " +
                    "SortIndex INTEGER DEFAULT 0, " +
                    "Status INTEGER DEFAULT 0, " +
                    "MemoText TEXT" +
                    ");");
        }
        // code for updating to version 318
        if ((oldVersion < 318) && (newVersion >= 318)) {
            db.execSQL("ALTER TABLE Discounts ADD COLUMN ChangedDateTimeUTC TEXT;");
            db.execSQL("ALTER TABLE Discounts ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");
        }


        // code for updating table Warehouses and Balances
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_warehouses);
        // Balances is created here and BalancePositions in a second block under the same gate; the
        // 306002 ALTER between them relies on Balances existing, and from any start below 306001
        // all three blocks run in that order.
        if ((oldVersion < 306001) && (newVersion >= 306001)) {
            db.execSQL("CREATE TABLE Balances (" +
                    "BalanceID INTEGER PRIMARY KEY, " +
                    "BalanceType INTEGER DEFAULT 0, " +
                    "BalanceNumber TEXT, " +
                    "BalanceText TEXT, " +
                    "Status INTEGER DEFAULT 0, " +
                    "SortIndex INTEGER, " +
                    "MemoText TEXT, " +
                    "ParentBalanceID INTEGER DEFAULT -1, " +
                    "ChangedDateTimeUTC TEXT, " +
                    "IsChangedLocally INTEGER DEFAULT 0, " +
                    "CustomerID INTEGER DEFAULT -1, " +
                    "ImagePath TEXT DEFAULT '', " +
                    "Rating INTEGER DEFAULT 0" +
                    ");");
        }
        if ((oldVersion < 306002) && (newVersion >= 306002)) {
            db.execSQL("ALTER TABLE Balances ADD COLUMN ValidFrom TEXT;");
            db.execSQL("ALTER TABLE Balances ADD COLUMN ValidTo TEXT;");
        }
        if ((oldVersion < 306001) && (newVersion >= 306001)) {
            // Keyed by balance, product and variant name together, so one product can have
            // separate rows per variant; the local, temporary and server quantity and amount pairs
            // start at 0.
            db.execSQL("CREATE TABLE BalancePositions (" +
                    "BalanceID INTEGER, " +
                    "ProductID INTEGER, " +
                    "ProductVariantName TEXT, " +
                    "QuantityLocal REAL DEFAULT 0, " +
                    "AmountLocal REAL DEFAULT 0, " +
                    "QuantityTemp REAL DEFAULT 0, " +
                    "AmountTemp REAL DEFAULT 0, " +
                    "QuantityServer REAL DEFAULT 0, " +
                    "AmountServer REAL DEFAULT 0, " +
                    "PRIMARY KEY (BalanceID, ProductID, ProductVariantName)" +
                    ");");
        }


        // migration of table ProductGroups
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_productGroups);
        // Adds the discount link to the group table made in onCreate; later gates add sync
        // columns, a parent link, a display mode and the cashbox list.
        if ((oldVersion < 5) && (newVersion >= 5)) {
            db.execSQL("ALTER TABLE ProductGroups ADD COLUMN DiscountID INTEGER DEFAULT -1;");
        }
        // code for updating to version 318
        if ((oldVersion < 318) && (newVersion >= 318)) {
            db.execSQL("ALTER TABLE ProductGroups ADD COLUMN ChangedDateTimeUTC TEXT;");
            db.execSQL("ALTER TABLE ProductGroups ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");
        }
        // code for updating to version 353
        if ((oldVersion < 353) && (newVersion >= 353)) {
            db.execSQL("ALTER TABLE ProductGroups ADD COLUMN ParentProductGroupID INTEGER DEFAULT -1;");
        }
        if ((oldVersion < 305004) && (newVersion >= 305004)) {
            db.execSQL("ALTER TABLE ProductGroups ADD COLUMN DisplayMode INTEGER DEFAULT 0; ");
        }
        if ((oldVersion < 306017) && (newVersion >= 306017)) {
            db.execSQL("ALTER TABLE ProductGroups ADD COLUMN Cashboxes TEXT DEFAULT ''; ");
        }

        // migration of table Products
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_products);
        // Products migration is delegated and receives the same context and version pair.
        app.network.CommonUtils.upgradeDatabase(context, db, oldVersion, newVersion);

        // migration of table CustomerGroups
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_customerGroups);
        // CustomerGroups appears at 310; its ALTER steps at 318, 351 and 306017 follow it within
        // this section.
        if ((oldVersion < 310) && (newVersion >= 310)) {
            db.execSQL("CREATE TABLE CustomerGroups (" +
                    "CustomerGroupID INTEGER PRIMARY KEY, " +
                    "CustomerGroupText TEXT DEFAULT '', " +
                    "BgColor TEXT DEFAULT '', " +
                    "TextColor TEXT DEFAULT '', " +
                    "SortIndex INTEGER DEFAULT 0, " +
                    "Status INTEGER DEFAULT 0, " +
                    "DiscountID INTEGER DEFAULT -1" +
                    ");");
        }
        if ((oldVersion < 318) && (newVersion >= 318)) {
            db.execSQL("ALTER TABLE CustomerGroups ADD COLUMN ChangedDateTimeUTC TEXT;");
            db.execSQL("ALTER TABLE CustomerGroups ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");
        }
        // code for updating to version 351
        if ((oldVersion < 351) && (newVersion >= 351)) {
            db.execSQL("ALTER TABLE CustomerGroups ADD COLUMN DisplayMode INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE CustomerGroups ADD COLUMN DisplaySettings TEXT DEFAULT '';");
        }
        if ((oldVersion < 306017) && (newVersion >= 306017)) {
            db.execSQL("ALTER TABLE CustomerGroups ADD COLUMN Cashboxes TEXT DEFAULT ''; ");
        }

        // migration of table Customers
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_customers);
        // With a stored version below 4 the Customers table is created if it is not there yet; IF
        // NOT EXISTS makes this a no-op for a file that already has it.
        if ((oldVersion < 3) || (oldVersion < 4)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS Customers (" +
                    "CustomerID INTEGER PRIMARY KEY, " +
                    "CustomerName TEXT, " +
                    "CustomerAddress TEXT, " +
                    "SortIndex INTEGER, " +
                    "Status INTEGER DEFAULT 0, " +
                    "MemoText TEXT" +
                    ");");
        }
        if ((oldVersion < 4) && (newVersion >= 4)) {
            db.execSQL("ALTER TABLE Customers ADD COLUMN CustomerImagePath TEXT;");
        }
        if ((oldVersion < 5) && (newVersion >= 5)) {
            db.execSQL("ALTER TABLE Customers ADD COLUMN DiscountID INTEGER DEFAULT -1;");
        }
        if ((oldVersion < 316) && (newVersion >= 316)) {
            // Customer number, group link, default flag and both sync columns arrive together at
            // 316.
            CommonUtils.executeAll(db,"ALTER TABLE Customers ADD COLUMN CustomerNumber TEXT;",
                    "ALTER TABLE Customers ADD COLUMN CustomerGroupID INTEGER DEFAULT -1;",
                    "ALTER TABLE Customers ADD COLUMN CustomerDefault INTEGER DEFAULT 0;",
                    "ALTER TABLE Customers ADD COLUMN ChangedDateTimeUTC TEXT;");
            db.execSQL("ALTER TABLE Customers ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");
        }
        if ((oldVersion < 317) && (newVersion >= 317)) {
            // Sixteen contact and profile columns with '' or 0 defaults arrive at 317, passed to
            // executeAll in groups of four.
            CommonUtils.executeAll(db,"ALTER TABLE Customers ADD COLUMN CustomerTitle TEXT DEFAULT '';",
                    "ALTER TABLE Customers ADD COLUMN CustomerAcademicTitle TEXT DEFAULT '';",
                    "ALTER TABLE Customers ADD COLUMN CustomerName2 TEXT DEFAULT '';",
                    "ALTER TABLE Customers ADD COLUMN PostalCode TEXT DEFAULT '';");
            CommonUtils.executeAll(db,"ALTER TABLE Customers ADD COLUMN City TEXT DEFAULT '';",
                    "ALTER TABLE Customers ADD COLUMN Country TEXT DEFAULT '';",
                    "ALTER TABLE Customers ADD COLUMN PhoneNumberPrivate TEXT DEFAULT '';",
                    "ALTER TABLE Customers ADD COLUMN PhoneNumberOffice TEXT DEFAULT '';");
            CommonUtils.executeAll(db,"ALTER TABLE Customers ADD COLUMN PhoneNumberMobile TEXT DEFAULT '';",
                    "ALTER TABLE Customers ADD COLUMN Email TEXT DEFAULT '';",
                    "ALTER TABLE Customers ADD COLUMN Homepage TEXT DEFAULT '';",
                    "ALTER TABLE Customers ADD COLUMN TaxNumber TEXT DEFAULT '';");
            CommonUtils.executeAll(db,"ALTER TABLE Customers ADD COLUMN Birthday TEXT DEFAULT '';",
                    "ALTER TABLE Customers ADD COLUMN Rating INTEGER DEFAULT 0;",
                    "ALTER TABLE Customers ADD COLUMN InvoiceText TEXT DEFAULT '';",
                    "ALTER TABLE Customers ADD COLUMN NewsletterType INTEGER DEFAULT 0;");
        }
        // code for updating to version 337
        if ((oldVersion < 337) && (newVersion >= 337)) {
            db.execSQL("ALTER TABLE Customers ADD COLUMN Cashback INTEGER DEFAULT 0;");
        }
        // code for updating to version 304023
        if ((oldVersion < 304023) && (newVersion >= 304023)) {
            db.execSQL("ALTER TABLE Customers ADD COLUMN PaymentMethods TEXT DEFAULT '';");
        }
        // code for updating to version 306017
        if ((oldVersion < 306017) && (newVersion >= 306017)) {
            db.execSQL("ALTER TABLE Customers ADD COLUMN Cashboxes TEXT DEFAULT ''; ");
        }
        // code for updating to version 400008
        if ((oldVersion < 400008) && (newVersion >= 400008)) {
            // errors while adding the column are ignored
            try {
                db.execSQL("ALTER TABLE Customers ADD COLUMN CustomerTaxMode INTEGER DEFAULT 0;");
            }
            catch(Exception ignored)      { }
        }


        // migration of table UserGroups
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_userGroups);
        if ((oldVersion < 321) && (newVersion >= 321)) {
            // UserGroups and Users both start at 321; the group link in Users defaults to -1, like
            // the other link columns here that default to -1.
            db.execSQL("CREATE TABLE UserGroups (" +
                    "UserGroupID INTEGER PRIMARY KEY, " +
                    "UserGroupText TEXT DEFAULT '', " +
                    "SortIndex INTEGER DEFAULT 0, " +
                    "Status INTEGER DEFAULT 0, " +
                    "MemoText TEXT DEFAULT '', " +
                    "ChangedDateTimeUTC TEXT, " +
                    "IsChangedLocally INTEGER DEFAULT 0, " +
                    "IsAdmin INTEGER DEFAULT 0 " +
                    ");");
        }
        if ((oldVersion < 306017) && (newVersion >= 306017)) {
            db.execSQL("ALTER TABLE UserGroups ADD COLUMN Cashboxes TEXT DEFAULT ''; ");
        }

        // migration of table Users
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_users);
        if ((oldVersion < 321) && (newVersion >= 321)) {
            db.execSQL("CREATE TABLE Users (" +
                    "UserID INTEGER PRIMARY KEY, " +
                    "UserNumber TEXT DEFAULT '', " +
                    "UserName TEXT DEFAULT '', " +
                    "UserGroupID INTEGER DEFAULT -1, " +
                    "SortIndex INTEGER DEFAULT 0, " +
                    "Status INTEGER DEFAULT 0, " +
                    "MemoText TEXT DEFAULT '', " +
                    "Password TEXT DEFAULT '', " +
                    "UserImagePath TEXT DEFAULT '', " +
                    "Birthday TEXT DEFAULT '', " +
                    "ChangedDateTimeUTC TEXT, " +
                    "IsChangedLocally INTEGER DEFAULT 0 " +
                    ");");
        }
        if ((oldVersion < 306017) && (newVersion >= 306017)) {
            db.execSQL("ALTER TABLE Users ADD COLUMN Cashboxes TEXT DEFAULT ''; ");
        }
        // code for updating to version 307007
        if ((oldVersion < 307007) && (newVersion >= 307007)) {
            // Existing and new users get the color string given here as their background default.
            db.execSQL("ALTER TABLE Users ADD COLUMN BgColor TEXT DEFAULT '#FF000000'; ");
        }


        // migration of table with user and group permission
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_permissions);
        // Permissions are migrated by CashRegisterReportUtils with the same version pair, after
        // the Users and UserGroups steps above in this pass.
        CashRegisterReportUtils.migrateUserPermissions(db,oldVersion,newVersion);


        // migration of table Protocol
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_protocol);
        // Protocol and time record tables are migrated by helpers that receive the same version
        // pair.
        AbstractConverter.upgradeProtocolTable(db, oldVersion, newVersion);

        // create TimeRecords
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_timeRecording);
        app.network.CommonUtils.upgradeTimeRecordsTable(db, oldVersion, newVersion);

        // code for updating to version 307008
        if ((oldVersion < 307008) && (newVersion >= 307008)) {
            // IF NOT EXISTS lets this step pass when a TimeRecordTasks table is already present.
            db.execSQL("CREATE TABLE IF NOT EXISTS TimeRecordTasks (" +
                    "TaskID INTEGER PRIMARY KEY," +
                    "TaskText TEXT, " +
                    "IsVisible INTEGER DEFAULT 0," +
                    "IsWorktime INTEGER DEFAULT 0," +
                    "TaskNumber TEXT," +
                    "ImagePath TEXT," +
                    "BgColor TEXT," +
                    "Cashboxes TEXT," +
                    "Status INTEGER," +
                    "SortIndex INTEGER," +
                    "ChangedDateTimeUTC TEXT," +
                    "IsChangedLocally INTEGER DEFAULT 0" +
                    ");");
        }

        // code for updating to version 404002
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_documents);
        if ((oldVersion < 404002) && (newVersion >= 404002)) {
            // Documents point to an owner by entity type, document type and ID; OwnerEntityID and
            // ChangedUserID default to -1.
            db.execSQL("CREATE TABLE Documents (" +
                        "DocumentID INTEGER PRIMARY KEY, " +
                        "DocumentUUID TEXT, " +
                        "Description TEXT, " +
                        "FileExtension TEXT, " +
                        "FileSize INTEGER, " +
                        "FileMimeType TEXT, " +
                        "FilePath TEXT, " +
                        "Status INTEGER DEFAULT 0, " +
                        "IsPublic INTEGER DEFAULT 0, " +
                        "OwnerEntityType INTEGER, " +
                        "OwnerEntityDocType TEXT, " +
                        "OwnerEntityID INTEGER DEFAULT -1, " +
                        "IsChangedLocally INTEGER DEFAULT 0, " +
                        "ChangedDateTimeUTC TEXT, " +
                        "ChangedUserID INTEGER DEFAULT -1" +
                        ");");
        }

        // migration of table receipt positions
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_receiptPosPlural);
        // Receipt positions migrate before receipts, and both before DBManager.upgradeDatabase,
        // which runs under the position discounts label.
        DatabaseUpgrades.upgradeReceiptPositions(context, db, oldVersion, newVersion);

        // migration of table receipts
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_receipts);
        DatabaseUpgrades.upgradeReceipts(db, oldVersion, newVersion);
        final StringBuilder positionDiscountsText = new StringBuilder();
        CommonUtils.appendTexts(context, R.string.txt_dbUpgrade, positionDiscountsText, "... ", R.string.lbl_receiptPosPlural);
        DBManager.logMessage(positionDiscountsText.append(" ").append(context.getString(R.string.lbl_discounts)).toString());
        DBManager.upgradeDatabase(db, oldVersion, newVersion);

        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_receiptConfirmations);
        if ((oldVersion < 403003) && (newVersion >= 403003)) {
            // Both the 403003 and 403006 blocks create ReceiptConfirmations. Upgrading from below
            // 403003 runs both: the first creates the table and the second fails with
            // SQLException, which is caught and logged. From 403003 to 403005 only the second runs
            // and creates it.
            db.execSQL("CREATE TABLE ReceiptConfirmations ("
                    + "ReceiptID INTEGER PRIMARY KEY, "
                    + "FulfillmentRequestedDateTimeUTC TEXT DEFAULT '', "
                    + "FulfillmentConfirmedDateTimeUTC TEXT DEFAULT '', "
                    + "ConfirmationStatusCode TEXT DEFAULT 'UNCF', "
                    + "ConfirmationStatusText TEXT DEFAULT '', "
                    + "ContextData TEXT DEFAULT '',"
                    + "ChangedDateTimeUTC TEXT, "
                    + "IsChangedLocally INTEGER DEFAULT 0"
                    + ");");
        }
        if ((oldVersion < 403006) && (newVersion >= 403006)) {
            try {
                db.execSQL("CREATE TABLE ReceiptConfirmations ("
                        + "ReceiptID INTEGER PRIMARY KEY, "
                        + "FulfillmentRequestedDateTimeUTC TEXT DEFAULT '', "
                        + "FulfillmentConfirmedDateTimeUTC TEXT DEFAULT '', "
                        + "ConfirmationStatusCode TEXT DEFAULT 'UNCF', "
                        + "ConfirmationStatusText TEXT DEFAULT '', "
                        + "ContextData TEXT DEFAULT '',"
                        + "ChangedDateTimeUTC TEXT, "
                        + "IsChangedLocally INTEGER DEFAULT 0"
                        + ");");
            } catch (SQLException e) {
                AppLogger.warn("DBTable_ReceiptConfirmations.onUpgrade: table already exists, skip for 403006.");
            }
        }
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_smartcardCertificate);
        // Certificates and closing runs are migrated by DatabaseUpgrades with the same version
        // pair.
        DatabaseUpgrades.upgradeCertificates(db, oldVersion, newVersion);
        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_closings);
        DatabaseUpgrades.upgradeClosingRuns(db, oldVersion, newVersion);

        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_pricingRules);
        if ((oldVersion < 400002) && (newVersion >= 400002)) {
            // Pricing rules keep their target sets of customer groups, customers, product groups,
            // products, users and keywords as text, with date, time and weekday limits, a sort
            // index and a price level.
            db.execSQL("CREATE TABLE ProductPricingRules ("
                    + "ProductPricingRuleID INTEGER PRIMARY KEY, "
                    + "CustomerGroupIDs TEXT, "
                    + "CustomerIDs TEXT, "
                    + "ProductGroupIDs TEXT, "
                    + "ProductIDs TEXT, "
                    + "UserGroupIDs TEXT, "
                    + "UserIDs TEXT, "
                    + "Keywords TEXT, "
                    + "StartDate TEXT, "
                    + "EndDate TEXT, "
                    + "StartTime TEXT, "
                    + "EndTime TEXT, "
                    + "DaysOfWeek TEXT, "
                    + "SortIndex INTEGER, "
                    + "PriceLevel INTEGER,"
                    + "Status INTEGER,"
                    + "ChangedDateTimeUTC TEXT,"
                    + "IsChangedLocally INTEGER"
                    + ")");
        }

        CommonUtils.appendAndLog(context, R.string.txt_dbUpgrade, new StringBuilder(), "... ", R.string.lbl_accounting);
        if ((oldVersion < 403012) && (newVersion >= 403012)) {
            // One row per pair of DaldaFenID and BookingPositionID; the composite key rejects a
            // duplicate pair.
            db.execSQL("CREATE TABLE DaldaFenAccounting ("
                    + "DaldaFenID INTEGER, "
                    + "BookingPositionID INTEGER, "
                    + "Amount REAL DEFAULT 0, "
                    + "AmountType TEXT, "
                    + "BookingAccount TEXT, "
                    + "BookingAccountContra TEXT, "
                    + "BookingText TEXT, "
                    + "ChangedDateTimeUTC TEXT, "
                    + "IsChangedLocally INTEGER DEFAULT 0, "
                    + "PRIMARY KEY (DaldaFenID, BookingPositionID)"
                    + ");");
        }
        // Reaching this log line means no step above threw out of onUpgrade.
        AppLogger.debugSpeedy("Upgrade DB from old version " + oldVersion + " to new version " + newVersion + ". Done!");
    }

}
