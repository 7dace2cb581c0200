/*
 * Collects static helpers for the cash register's data layer and an abstract base that draws
 * one-dimensional barcodes and declares date-time field accessors for subclasses to supply. The
 * data helpers share CashboxDbHelper.lock and its transaction calls: resetState writes pending
 * changes and then empties every entity cache, wipeTransactionalData and wipeAllData delete
 * records and reset counters on top of it, and importDemoData wipes everything before loading CSV
 * assets and ends with cleanupCaches. cleanupCaches writes pending changes in one transaction and
 * then trims the receipt-related caches. The other helpers cover overflow-checked arithmetic,
 * stack-trace trimming, socket and stream plumbing, and choosing a product's price level from
 * pricing rules. Three static fields hold shared state: a startup progress tracker, a lazily
 * created logger and a cached price level.
 */
package app.database;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.emoji2.text.CsvSpreadsheetWriter;

import accounting.AccountType;
import accounting.AccountingRule;
import app.async.ItemStatus;
import app.async.ReceiptStatus;
import app.async.SystemClock2;
import app.barcode.TransactionStatus;
import app.cashbox.data.Cashbox;
import app.cashbox.data.Certificate2;
import app.cashbox.data.Discount;
import app.cashbox.data.Document2;
import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;
import app.cashbox.dialog.Command2;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.db.CashboxDbHelper;
import app.db.StringConcat;
import app.dispatch2.MultiListener;
import app.exchange.BasicSettingsExchange;
import app.exchange.CustomerExImport;
import app.exchange.ExImportHandler2;
import app.exchange.ExImportHandler;
import app.exchange.ProductPrinterExchange;
import app.exchange.ExImportItem;
import app.files2.Utility;
import app.group.TimeRecord;
import app.group.TimeRecordTask;
import app.group.User;
import app.group.UserGroup;
import app.group.UserPermission;
import app.helper.DbUtility;
import app.lock.LockManager;
import app.log.AppLogger;
import app.product.PriceLevel;
import app.product.Product;
import app.product.ProductGroup;
import app.product.ProductPricingRule;
import app.progress.ProgressTracker;
import app.receipt.Balance;
import app.receipt.BalancePosition;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.ReceiptPositionDiscount;
import app.receipt.position.ReceiptPositionProcedures;
import app.report2.CashRegisterReportUtils;
import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.PaymentBookingTemplate;
import app.settings3.PaymentMethod;
import app.settings3.PendingTask;
import app.settings3.SettingKey;
import app.startup.ConfigAction;
import app.startup.ProgressUpdate;
import app.startup.StartupTask;
import app.sync.ServiceSyncManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;

import com.pepperm.cashbox.demo.R;

import time.Clock;
import time.DateTime;
import datetime.DateTimeContext;
import datetime.DateTimeField;
import datetime.DateTimeFieldType;
import datetime.DateTimeZone;
import datetime.DurationField;
import datetime.IllegalFieldValueException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import logging.ConsoleLogger;
import logging.Log4jLogger;
import logging.Logger2;

import com.google.zxing.common.BitMatrix;

import org.sqlite.database.sqlite.SQLiteDatabase;

import rules.Negatable;
import rules.Term;

import socketio.SocketHolder;
import socketio.SocketLog;
import socketio.SocketReader;
import socketio.SocketWriter;

import text.Regions;
import text.TextUtils2;

import text.StringSearch;

import app.VersionBound;

public abstract class DBManager implements Writer {

    /**
     * Progress target for logMessage; while it is null, logMessage does nothing.
     */
    public static ProgressTracker sequenceCounter;
    /**
     * Filled on first use by getOrCreateLogger and reused after that.
     */
    public static Logger2 logger;
    /**
     * Price level that findPriceLevel returns at once when it is above 0; the starting value -1,
     * like 0, counts as not set, so the rules are evaluated.
     */
    public static int cachedPriceLevel = -1;

    public DBManager() {
    }

    // Waits up to about 4.5 s for data, then reads until the buffer is full or the stream stays idle.
    public static byte[] readResponse(BufferedInputStream responseFromAdb) throws IOException, InterruptedException {
        int i = 0;
        while (true) {
            int available = responseFromAdb.available();
            if (available > 0) {
                // A reply is cut at 1280 bytes; anything beyond that stays unread in the stream.
                byte[] array = new byte[1280];
                int totalRead = 0;
                int idleCount = 0;
                while (totalRead < array.length) {
                    if (responseFromAdb.available() > 0) {
                        totalRead += responseFromAdb.read(array, totalRead, array.length - totalRead);
                        idleCount = 0;
                    } else {
                        idleCount++;
                        Thread.sleep(50);
                    }
                    // Six idle checks in a row, about 300 ms at 50 ms each, end the read; any read
                    // that gets data sets the counter back to 0.
                    if (idleCount > 5) {
                        break;
                    }
                }
                byte[] array2 = new byte[totalRead];
                System.arraycopy(array, 0, array2, 0, totalRead);
                return array2;
            }
            Thread.sleep(500);
            i++;
            Log.d("MsrService", "in.available():" + available + "  i:" + i);
            // The counter reaches 9 after nine 500 ms waits, and only then does the method give up
            // and return an empty array.
            if (i > 8) {
                return new byte[0];
            }
        }
    }

    /**
     * Picks a driver type from settings and gets a buffered driver instance for the configured
     * address. With a licensed count other than 2 or 3 the type stays NONE. If creating the
     * instance throws, the error is logged and a NONE instance with an empty address is returned;
     * an error from that fallback call is not caught.
     */
    public static app.torratec.TorratecInput getTorraTecDriver() {
        app.torratec.TorratecDriverType torratecDriverType = app.torratec.TorratecDriverType.NONE;
        if (app.settings3.LicenseManager.getLicensedCount() == 2 || app.settings3.LicenseManager.getLicensedCount() == 3) {
            // The loop does not stop at a match, so if several constants share the configured id,
            // the last one in declaration order wins.
            for (app.torratec.TorratecDriverType torratecDriverType2 : app.torratec.TorratecDriverType.values()) {
                if (app.settings3.SettingKey.TORRATEC_DRIVER_TYPE.getString().equals(torratecDriverType2.driverId)) {
                    torratecDriverType = torratecDriverType2;
                }
            }
        }
        try {
            return (app.torratec.TorratecInput) com.brideto.devicedriverlib.drivers.DeviceDriver.getBufferedInstance(torratecDriverType, app.settings3.SettingKey.TORRATEC_DRIVER_ADDRESS.getString());
        } catch (Exception e) {
            app.log.AppLogger.wtfTagged("Speedy", "Error getting torratec driver instance of " + app.settings3.SettingKey.TORRATEC_DRIVER_TYPE.getString());
            return (app.torratec.TorratecInput) com.brideto.devicedriverlib.drivers.DeviceDriver.getBufferedInstance(app.torratec.TorratecDriverType.NONE, "");
        }
    }

    /**
     * Renders the pattern from toBitPattern as full-height bars, scaled by a whole number and
     * centred in the output. Empty contents or a negative width or height throw
     * IllegalArgumentException; a height of 0 becomes 1, and the hints map is not read.
     */
    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Negative size is not allowed. Input: " + width + "x" + height);
        }
        // Subclasses can override the quiet zone; a larger one lowers the module width that fits
        // into a given width.
        int quietZone = getQuietZone();
        boolean[] bitPattern = toBitPattern(contents);
        int patternLength = bitPattern.length;
        int length = quietZone + patternLength;
        int max = Math.max(width, length);
        int max2 = Math.max(1, height);
        // Module width is the integer part of output width divided by pattern plus quiet zone.
        // With 95 modules and a requested width of 200: 105 needed, 200 / 105 gives 1 pixel per
        // module.
        int i3 = max / length;
        // Left padding centres the bars: (200 - 95 * 1) / 2 = 52. If the requested width is below
        // the minimum, the width becomes 105 and the padding (105 - 95) / 2 = 5.
        int i4 = (max - (patternLength * i3)) / 2;
        BitMatrix bitMatrix = new BitMatrix(max, max2);
        // Each true entry fills a column block one module wide over the whole height; false
        // entries only move the x position on.
        for (int i6 = 0; i6 < patternLength; i6++) {
            if (bitPattern[i6]) {
                bitMatrix.setRegion(i4, 0, i3, max2);
            }
            i4 += i3;
        }
        return bitMatrix;
    }

    /**
     * Creates the logger on first call. If the Log4j classes are missing at runtime, the
     * NoClassDefFoundError is caught and a console logger with millisecond timestamps is used
     * instead, and it logs that fallback once.
     */
    public static Logger2 getOrCreateLogger() {
        if (logger == null) {
            try {
                logger = new Log4jLogger();
            } catch (NoClassDefFoundError unused) {
                ConsoleLogger consoleLogger = new ConsoleLogger();
                consoleLogger.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
                logger = consoleLogger;
                consoleLogger.info("No Logger was given (setLogger(ILogger logger)) and log4j-1.2.17.jar not referenced - using STDOUT for Logging!");
            }
        }
        return logger;
    }

    public static String findUsbSerialPort() {

        String str = "error";
        try {
            Socket s = new Socket("127.0.0.1", 6010);
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            BufferedOutputStream out = new BufferedOutputStream(s.getOutputStream());

            String shellCommand = "bls -l /sys/bus/usb-serial/devices/ |grep 1-1.3.4:1.0";
            out.write(shellCommand.getBytes());
            out.flush();

            // An empty reply from readResponse makes response[0] throw, and the catch below turns
            // that into "error".
            byte[] response = readResponse(in);
            s.close();
            out.close();
            in.close();
            // The first byte of the reply decides the case: 'o' or 'f' give "error", 'r' gets
            // parsed, and any other first byte also leaves "error".
            if (response[0] == 'o' || response[0] == 'f') {
                str = "error";
            } else if (response[0] == 'r') {
                String responseStr = new String(response);
                Log.d("result", responseStr);
                if ((responseStr.indexOf("ttyUSB")) >= 0) {
                    // Keeps the text after the last slash and drops the final character; a reply
                    // ending in "/ttyUSB0" plus one trailing character gives "ttyUSB0".
                    return (responseStr.substring(responseStr.lastIndexOf("/") + 1, responseStr.length() - 1));
                } else {
                    str = "error";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            str = "error";
        }
        return str;
    }

    // Wipes all data and imports the bundled demo CSV files from the given asset folder using a German locale.
    public static void importDemoData(Context context, String assetDir) {
        // Asset paths are relative to the assets root, so a leading slash is removed before file
        // names are appended.
        if (assetDir.startsWith("/")) {
            assetDir = assetDir.substring(1);
        }
        // Existing data is wiped first, so the import always starts from an empty store with
        // counters reset.
        wipeAllData();
        // The importers get a context switched to the German locale, so every string they load
        // from resources, including the error messages below, comes from the German resources
        // whatever the device language is.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale("de"));
        Context localizedContext = context.createConfigurationContext(configuration);

        BasicSettingsExchange settingsExchange = new BasicSettingsExchange(localizedContext);
        String settingsPath = aavax.xml.stream.a_2.h(assetDir, "/Grundeinstellungen.csv");
        // Each block follows the same steps: mark the handler active, get its context, reset its
        // state, and then, only if a context is available, open the asset, parse it into a reader
        // built with 3, and import from row 1 with false. Groups are loaded before the products,
        // customers and users listed after them.
        settingsExchange.active = true;
        Context settingsContext = (Context) settingsExchange.contextRef.get();
        settingsExchange.state.reset();
        settingsExchange.state.setMessage("");
        // If the context reference is empty, the block is skipped without setting an error.
        if (settingsExchange.active && settingsContext != null) {
            try {
                InputStream stream = settingsContext.getAssets().open(settingsPath);
                CsvSpreadsheetWriter reader = new CsvSpreadsheetWriter(3);
                reader.M(stream, null);
                settingsExchange.importRows(settingsContext, reader, 1, false);
            } catch (Exception e) {
                settingsExchange.state.setError();
                settingsExchange.state.setMessage(settingsContext.getString(R.string.txt_importDemoDataError) + " " + e.getMessage());
            }
        }

        ProductPrinterExchange printerExchange = new ProductPrinterExchange(localizedContext, 0);
        String printerPath = aavax.xml.stream.a_2.h(assetDir, "/Drucker.csv");
        printerExchange.active = true;
        Context printerContext = (Context) printerExchange.contextRef.get();
        printerExchange.state.reset();
        printerExchange.state.setMessage("");
        if (printerExchange.active && printerContext != null) {
            try {
                InputStream stream = printerContext.getAssets().open(printerPath);
                CsvSpreadsheetWriter reader = new CsvSpreadsheetWriter(3);
                reader.M(stream, null);
                printerExchange.importPrinters(printerContext, reader, 1, false);
            } catch (Exception e) {
                printerExchange.state.setError();
                printerExchange.state.setMessage(printerContext.getString(R.string.txt_importDemoDataError) + " " + e.getMessage());
            }
        }

        ExImportHandler2 discountExchange = new ExImportHandler2(localizedContext, 0);
        String discountPath = aavax.xml.stream.a_2.h(assetDir, "/Rabatte.csv");
        discountExchange.active = true;
        Context discountContext = (Context) discountExchange.contextRef.get();
        discountExchange.state.reset();
        discountExchange.state.setMessage("");
        if (discountExchange.active && discountContext != null) {
            try {
                InputStream stream = discountContext.getAssets().open(discountPath);
                CsvSpreadsheetWriter reader = new CsvSpreadsheetWriter(3);
                reader.M(stream, null);
                discountExchange.importDiscountRows(discountContext, reader, 1, false);
            } catch (Exception e) {
                discountExchange.state.setError();
                discountExchange.state.setMessage(discountContext.getString(R.string.txt_importDemoDataError) + " " + e.getMessage());
            }
        }

        ExImportHandler productExImportHandler = new ExImportHandler(localizedContext, 1);
        String productGroupPath = aavax.xml.stream.a_2.h(assetDir, "/Artikelgruppen.csv");
        productExImportHandler.active = true;
        Context productGroupContext = (Context) productExImportHandler.contextRef.get();
        productExImportHandler.state.reset();
        productExImportHandler.state.setMessage("");
        if (productExImportHandler.active && productGroupContext != null) {
            try {
                InputStream stream = productGroupContext.getAssets().open(productGroupPath);
                CsvSpreadsheetWriter reader = new CsvSpreadsheetWriter(3);
                reader.M(stream, null);
                productExImportHandler.importProductGroups(productGroupContext, reader, 1, false);
            } catch (Exception e) {
                productExImportHandler.state.setError();
                productExImportHandler.state.setMessage(productGroupContext.getString(R.string.txt_importDemoDataError) + " " + e.getMessage());
            }
        }

        ProductPrinterExchange productExchange = new ProductPrinterExchange(localizedContext, 1);
        String productPath = aavax.xml.stream.a_2.h(assetDir, "/Artikel.csv");
        productExchange.active = true;
        Context productContext = (Context) productExchange.contextRef.get();
        productExchange.state.reset();
        productExchange.state.setMessage("");
        if (productExchange.active && productContext != null) {
            // Only this product block also writes the failure to the application log, and its
            // message includes the exception class.
            try (InputStream stream = productContext.getAssets().open(productPath)) {
                CsvSpreadsheetWriter reader = new CsvSpreadsheetWriter(3);
                reader.M(stream, null);
                productExchange.importProducts(productContext, reader, 1, false);
            } catch (Exception e) {
                AppLogger.logError("ProductExImport.importAssetCSVData: failed.", e);
                productExchange.state.setError();
                productExchange.state.setMessage(productContext.getString(R.string.txt_importDemoDataError) + " " + String.valueOf(e.getClass()) + " "
                        + e.getMessage());
            }
        }

        ExImportHandler customerExImportHandler = new ExImportHandler(localizedContext, 0);
        String customerGroupPath = aavax.xml.stream.a_2.h(assetDir, "/Kundengruppen.csv");
        customerExImportHandler.active = true;
        Context customerGroupContext = (Context) customerExImportHandler.contextRef.get();
        customerExImportHandler.state.reset();
        customerExImportHandler.state.setMessage("");
        if (customerExImportHandler.active && customerGroupContext != null) {
            try {
                InputStream stream = customerGroupContext.getAssets().open(customerGroupPath);
                CsvSpreadsheetWriter reader = new CsvSpreadsheetWriter(3);
                reader.M(stream, null);
                customerExImportHandler.importCustomerGroups(customerGroupContext, reader, 1, false);
            } catch (Exception e) {
                customerExImportHandler.state.setError();
                customerExImportHandler.state.setMessage(customerGroupContext.getString(R.string.txt_importDemoDataError) + " " + e.getMessage());
            }
        }

        CustomerExImport customerExchange = new CustomerExImport(localizedContext);
        String customerPath = aavax.xml.stream.a_2.h(assetDir, "/Kunden.csv");
        customerExchange.active = true;
        Context customerContext = (Context) customerExchange.contextReference.get();
        customerExchange.state.reset();
        customerExchange.state.setMessage("");
        if (customerExchange.active && customerContext != null) {
            try {
                InputStream stream = customerContext.getAssets().open(customerPath);
                CsvSpreadsheetWriter reader = new CsvSpreadsheetWriter(3);
                reader.M(stream, null);
                customerExchange.importInternal(customerContext, reader, 1, false);
            } catch (Exception e) {
                customerExchange.state.setError();
                customerExchange.state.setMessage(customerContext.getString(R.string.txt_importDemoDataError) + " " + e.getMessage());
            }
        }

        ExImportHandler2 userExImportHandler = new ExImportHandler2(localizedContext, 1);
        String userGroupPath = aavax.xml.stream.a_2.h(assetDir, "/Benutzergruppen.csv");
        userExImportHandler.active = true;
        Context userGroupContext = (Context) userExImportHandler.contextRef.get();
        userExImportHandler.state.reset();
        userExImportHandler.state.setMessage("");
        if (userExImportHandler.active && userGroupContext != null) {
            try (InputStream stream = userGroupContext.getAssets().open(userGroupPath)) {
                CsvSpreadsheetWriter reader = new CsvSpreadsheetWriter(3);
                reader.M(stream, null);
                userExImportHandler.importUserGroupRows(userGroupContext, reader, 1, false);
            } catch (Exception e) {
                userExImportHandler.state.setError();
                userExImportHandler.state.setMessage(userGroupContext.getString(R.string.txt_importDemoDataError) + " " + e.getMessage());
            }
        }

        ExImportItem userExchange = new ExImportItem(localizedContext);
        String userPath = aavax.xml.stream.a_2.h(assetDir, "/Benutzer.csv");
        userExchange.active = true;
        Context userContext = (Context) userExchange.contextRef.get();
        userExchange.state.reset();
        userExchange.state.setMessage("");
        if (userExchange.active && userContext != null) {
            try (InputStream stream = userContext.getAssets().open(userPath)) {
                CsvSpreadsheetWriter reader = new CsvSpreadsheetWriter(3);
                reader.M(stream, null);
                userExchange.importUsers(userContext, reader, 1, false);
            } catch (Exception e) {
                userExchange.state.setError();
                userExchange.state.setMessage(userContext.getString(R.string.txt_importDemoDataError) + " " + e.getMessage());
            }
        }
        // Saves what the imports left pending and trims the caches they filled.
        cleanupCaches();
    }

    /**
     * Returns true only if the error has a non-null cause and its own message contains
     * "getsockname failed"; the cause's message is not checked.
     */
    public static final boolean isGetsockNameFailure(AssertionError assertionError) {
        Logger socketLogger = SocketLog.logger;
        Throwable cause = assertionError.getCause();
        if (cause != null) {
            String message = assertionError.getMessage();
            if (message != null ? StringSearch.contains(message, "getsockname failed") : false) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only non-negative values count as ids: 0 is valid, and -1 or any other negative value is
     * not.
     */
    public static boolean isValidId(long j) {
        if (j == -1 || j < 0) {
            return false;
        }
        return true;
    }

    /**
     * Applies schema steps for the ReceiptPositionDiscounts table. A step runs when oldVersion is
     * below its threshold and newVersion is at or above it, so an upgrade from 1 to 403008 runs
     * all five in order. The steps must keep ascending order, because later ones change columns
     * and the index that earlier ones add.
     */
    public static void upgradeDatabase(SQLiteDatabase sQLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 5 && newVersion >= 5) {
            sQLiteDatabase.execSQL("CREATE TABLE ReceiptPositionDiscounts (ReceiptID INTEGER, ReceiptPosID INTEGER, DiscountID INTEGER, DiscountText TEXT DEFAULT '', DiscountPercentage REAL DEFAULT 0, DiscountType INTEGER DEFAULT 0, PRIMARY KEY (ReceiptID, ReceiptPosID, DiscountID));");
        }
        if (oldVersion < 324 && newVersion >= 324) {
            sQLiteDatabase.execSQL("ALTER TABLE ReceiptPositionDiscounts ADD COLUMN ChangedDateTimeUTC TEXT;");
            sQLiteDatabase.execSQL("ALTER TABLE ReceiptPositionDiscounts ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");
        }
        if (oldVersion < 340 && newVersion >= 340) {
            sQLiteDatabase.execSQL("ALTER TABLE ReceiptPositionDiscounts ADD COLUMN Status INTEGER DEFAULT " + ReceiptStatus.UNKNOWN + ";");
        }
        if (oldVersion < 307093 && newVersion >= 307093) {
            sQLiteDatabase.execSQL("CREATE INDEX ReceiptPositionDiscounts_idx1 ON ReceiptPositionDiscounts(IsChangedLocally);");
        }
        // This data step marks rows with IsChangedLocally -2 and Status 5 as IsChangedLocally -1
        // and Status 2, stamped with the current time formatted as UTC. A null default zone throws
        // before any row changes.
        if (oldVersion < 403008 && newVersion >= 403008) {
            Clock zone = Clock.defaultZone();
            if (zone == null) {
                throw new NullPointerException("Zone must not be null");
            }
            DateTime dt = new DateTime(zone);
            sQLiteDatabase.execSQL("UPDATE ReceiptPositionDiscounts SET IsChangedLocally=-1, Status=2, ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(dt) + "' WHERE IsChangedLocally=-2 AND Status=5;");
        }
    }

    /**
     * Converts the map by storing it under the key "_" of a temporary bundle and taking back the
     * nested bundle. If nothing was stored under that key, an empty bundle is returned instead of
     * null.
     */
    public static final PersistableBundle toPersistableBundle(Map map) {

        PersistableBundle bundle = new PersistableBundle();
        CashRegisterReportUtils.putObjectInBundle("_", map, bundle);
        PersistableBundle nested = bundle.getPersistableBundle("_");
        // A null here means putObjectInBundle did not store the map as a nested bundle.
        if (nested == null) {
            nested = new PersistableBundle();
        }
        return nested;
    }

    /**
     * Moves the startup progress on by one step and publishes it with the given text. The
     * tracker's listener must be a StartupTask or the cast throws ClassCastException.
     */
    public static void logMessage(String str) {
        ProgressTracker tracker = sequenceCounter;
        if (tracker != null) {
            // The addition updates the tracker's own progress field, so calls add up: at progress
            // 10 and step 5, calls publish 15, then 20.
            int progress = tracker.progress += tracker.step;
            ((StartupTask) tracker.listener).publishProgress(new ProgressUpdate(progress, str));
        }
    }

    /**
     * Turns state text into a rule term. Known TransactionStatus names return the enum constant
     * itself, or a negated Term of that name when negated is true; any other text becomes a Term
     * holding the upper-cased text.
     */
    public static final rules.Negatable parseState(String rawState, boolean negated) {
        // Locale.US keeps upper-casing independent of the device language. A value that is empty
        // after trimming throws IllegalArgumentException with the message "!state".
        String upperCaseState = TextUtils2.trim(rawState).toString().toUpperCase(Locale.US);
        if (upperCaseState.length() == 0) {
            throw new IllegalArgumentException("!state");
        }
        try {
            // valueOf throws for names with no matching constant; the catch below treats those as
            // free text, so "abc" gives a Term of "ABC" with the given negation.
            TransactionStatus status = TransactionStatus.valueOf(upperCaseState);
            if (negated) {
                return new Term(status.name(), true);
            }
            return status;
        } catch (Exception e) {
            return new Term(upperCaseState, negated);
        }
    }

    /**
     * Adds two longs and throws ArithmeticException when the sum overflows.
     */
    public static long addExact(long j, long j2) {
        long j3 = j + j2;
        // Overflow is only possible when both operands share a sign and the result's sign differs.
        // Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE: the sign changed and the operands agreed, so
        // it throws.
        if (((j ^ j3) >= 0) || ((j ^ j2) < 0)) {
            return j3;
        }
        throw new ArithmeticException(aavax.xml.stream.a_2.m(j, "The calculation caused an overflow: ", " + ")
                .append(j2).toString());
    }

    /**
     * Shortens the stack traces of a throwable and each cause below it. It prepends the given
     * element, if any, to the outer trace only, and collapses frames whose class starts with one
     * of the prefixes.
     */
    public static final void filterStackTrace(Throwable th, int i, StackTraceElement stackTraceElement, String[] strArr) {
        if (th != null) {
            try {
                StackTraceElement[] stackTrace = th.getStackTrace();
                int length = stackTrace.length;
                // A trace whose top frame already has line number i is left unchanged.
                if (length == 0 || stackTrace[0].getLineNumber() != i) {
                    ArrayList arrayList = new ArrayList();
                    if (stackTraceElement != null) {
                        arrayList.add(stackTraceElement);
                    }
                    collapseStackTrace(stackTrace, i, length, strArr, arrayList);
                    // Any exception from rebuilding the trace is swallowed, so the throwable keeps
                    // the trace it had.
                    th.setStackTrace((StackTraceElement[]) arrayList.toArray(new StackTraceElement[0]));
                }
            } catch (Throwable unused) {
            }
        }
        // Causes are handled by recursion with a null extra element, so a prepended element
        // appears only on the outermost throwable.
        Throwable cause = th.getCause();
        if (cause != null) {
            filterStackTrace(cause, i, null, strArr);
        }
    }

    /**
     * Multiplies an int by a long and throws ArithmeticException on overflow.
     */
    public static long multiplyExact(int i, long j) {
        long j2 = (long) i;
        // -1 needs its own case: Long.MIN_VALUE * -1 wraps back to Long.MIN_VALUE, and dividing
        // that by -1 also gives Long.MIN_VALUE, so the division check below would miss the
        // overflow.
        if (j2 != -1) {
            if (j2 == 0) {
                return 0;
            }
            if (j2 != 1) {
                long j3 = j2 * j;
                // Dividing the product back recovers j only when nothing overflowed. For 2 *
                // Long.MAX_VALUE the product wraps to -2, and -2 / 2 = -1 is not j, so it throws.
                if (j3 / j2 == j) {
                    return j3;
                }
                throw new ArithmeticException("Multiplication overflows a long: " + j + " * " + i);
            }
        } else if (j != Long.MIN_VALUE) {
            return -j;
        } else {
            throw new ArithmeticException("Multiplication overflows a long: " + j + " * " + i);
        }
        return j;
    }

    /**
     * Writes alternating runs of the two colours into target from position on, starting with
     * color, and returns the total length written. With runs {1, 2, 1} and color true the output
     * is true, false, false, true, returning 4. The caller must advance its own position by the
     * result, and target must have room or the write throws ArrayIndexOutOfBoundsException.
     */
    public static int fillRuns(boolean[] target, int position, int[] runLengths, boolean color) {
        int totalWidth = 0;
        for (int runLength : runLengths) {
            for (int j = 0; j < runLength; j++) {
                target[position++] = color;
            }
            totalWidth += runLength;
            color = !color;
        }
        return totalWidth;
    }

        /**
         * Subtracts y from x and throws ArithmeticException on overflow.
         */
        public static long subtractExact(long x, long y) {
            long r = x - y;
            // Overflow needs operands of different signs and a result whose sign differs from x.
            // Long.MIN_VALUE - 1 wraps to Long.MAX_VALUE, which meets both conditions and throws.
            if (((x ^ r) < 0) && ((x ^ y) < 0)) {
                throw new ArithmeticException(aavax.xml.stream.a_2.m(x, "The calculation caused an overflow: ", " - ")
                        .append(y).toString());
            }
            return r;
        }

        /**
         * Returns the first throwable in the cause chain, starting with th itself, that is an
         * instance of cls, or null if none is or th is null.
         */
        public static final Throwable findCauseOfType(Throwable th, Class cls) {
            if (th != null) {
                if (cls.isInstance(th)) {
                    return th;
                }
                do {
                    th = th.getCause();
                    if (th == null) {
                        return null;
                    }
                } while (!cls.isInstance(th));
                return th;
            }
            return null;
        }

        /**
         * Narrows a long to int and throws ArithmeticException outside the int range; 2147483648L
         * throws, 2147483647L passes.
         */
        public static int toIntExact(long value) {
            if ((value < -2147483648L) || (value > 2147483647L)) {
                throw new ArithmeticException(StringConcat.concat(value, "Value cannot fit in an int: "));
            }
            return (int) value;
        }

        // Collapses consecutive frames whose class starts with one of the prefixes into a single marker frame.
        public static final void collapseStackTrace(StackTraceElement[] originalArray, int lineNumber, int count, String[] classPrefixes, ArrayList resultList) {
            for (int i = 0; i < count; i++) {
                StackTraceElement element = originalArray[i];
                // Frames that already carry the marker line number are copied unchanged.
                if (element.getLineNumber() != lineNumber) {
                    // Frames with line number 1 or less are dropped, unknown (-1) included, unless
                    // they are native methods, which report -2.
                    if (element.getLineNumber() <= 1 && !element.isNativeMethod()) {
                        continue;
                    }
                    for (String classPrefix : classPrefixes) {
                        if (Regions.startsWith(element.getClassName(), classPrefix, false)) {
                            // The run goes on while the next frames match the same prefix; frames
                            // inside it are not checked for line number.
                            int endIndex = i + 1;
                            while (endIndex < count && Regions.startsWith(originalArray[endIndex].getClassName(), classPrefix, false)) {
                                endIndex++;
                            }
                            int collapseEnd = endIndex - 1;
                            int collapsedCount = collapseEnd - i;
                            // collapsedCount is the run length minus one. A run of two keeps both
                            // frames, and a run of one keeps the single frame.
                            if (collapsedCount == 1) {
                                resultList.add(element);
                                element = originalArray[collapseEnd];
                            } else if (collapsedCount > 1) {
                                resultList.add(element);
                                element = new StackTraceElement(classPrefix, "..", (collapsedCount + " lines"), lineNumber);
                            }
                            i = collapseEnd;
                            break;
                        }
                    }
                }
                resultList.add(element);
            }
        }

        /**
         * Same as flush and cleanupCaches: saves pending changes and trims caches.
         */
        public static void commit() {
            cleanupCaches();
        }

        /**
         * Same as commit; kept as a separate entry point.
         */
        public static void flush() {
            cleanupCaches();
        }

        /**
         * Writes pending changes of the settings-like singletons in one transaction, then bounds
         * the receipt caches at 500 receipts each. A cached object still dirty when dropped is
         * logged as an error but removed all the same, so its unsaved state is gone from the
         * cache.
         */
        public static void cleanupCaches() {
            // Holding the database lock keeps the saves from interleaving with other work under
            // the same lock, and the single transaction commits them together.
            synchronized (CashboxDbHelper.lock) {
                CashboxDbHelper.openTransaction();

                PaymentMethod.runAllPending();
                PaymentBookingTemplate.runAllPending();
                AccountType.saveAccountNumbers();
                AccountingRule.saveRules();
                Command2.saveAll();
                SettingKey.saveAll();
                BalancePosition.finalizeReceiptSave();
                PendingTask.runAllPending();

                CashboxDbHelper.commitTransaction(false);
            }
            // loadedReceiptIds lists receipts oldest first, so removing index 0 drops the oldest,
            // and every cached discount of that receipt goes with it.
            synchronized (ReceiptPositionDiscount.discountLock) {
                while (ReceiptPositionDiscount.loadedReceiptIds.size() > 500) {
                    long oldestId = (Long) ReceiptPositionDiscount.loadedReceiptIds.remove(0);
                    Iterator iterator = ReceiptPositionDiscount.discounts.iterator();
                    while (iterator.hasNext()) {
                        ReceiptPositionDiscount rpd = (ReceiptPositionDiscount) iterator.next();
                        if (rpd.receiptId == oldestId) {
                            // Only a log entry; the dirty entry is still removed just below.
                            if (rpd.isDirty()) {
                                AppLogger.errorTagged("Speedy", "ReceiptPositionDiscount.cleanup: instance " + rpd.receiptId + ":" + rpd.receiptPosId + ":" + rpd.discountId + " will be removed from cache but is still dirty.");
                            }
                            iterator.remove();
                        }
                    }
                }
            }
            synchronized (ReceiptPosition.cacheLock) {
                while (ReceiptPosition.recentReceiptIds.size() > 500) {
                    long oldestId = (Long) ReceiptPosition.recentReceiptIds.get(0);
                    ReceiptPosition.recentReceiptIds.remove(0);

                    Iterator iterator = ReceiptPosition.instances.iterator();
                    while (iterator.hasNext()) {
                        ReceiptPosition rpd = (ReceiptPosition) iterator.next();
                        if (rpd.receiptId == oldestId) {
                            if (rpd.isDirty()) {
                                AppLogger.errorTagged("Speedy", "ReceiptPosition.cleanup: instance " + rpd.receiptId + ":" + rpd.receiptPosId + " will be removed from cache but is still dirty.");
                            }
                            iterator.remove();
                        }
                    }
                }
            }

            // Unlike the two loops above, the inner iterator runs to the end, so once the cache
            // holds more than 500 receipts every entry is removed, not only enough to get back to
            // 500.
            synchronized (Receipt.CACHE_LOCK) {
                while (Receipt.CACHE.size() > 500) {
                    Iterator iter = Receipt.CACHE.iterator();
                    while (iter.hasNext()) {
                        Receipt r = (Receipt) iter.next();
                        if (r.isDirty()) {
                            AppLogger.errorTagged("Speedy", "Receipt.cleanup: instance " + r.receiptId + " will be removed from cache but is still dirty.");
                        }
                        iter.remove();
                    }
                }
            }
            Document2.evictStaleEntries();
        }

        /**
         * Splits arg2 into magnitude and sign: -7 gives a bound of 7 with the flag true, and 7
         * gives 7 with false.
         */
        public static final VersionBound fromMessage(Message message) {
            return new VersionBound(Math.abs(message.arg2), message.arg2 < 0);
        }

        /**
         * Tells whether a pricing rule applies at the current time. The date range, the time range
         * and the list checked below must all pass; each one that is absent or empty passes.
         */
        public static boolean isPriceLevelApplicable(ProductPricingRule ppr) {
            List<Integer> days;
            DateTime now = SystemClock2.getCurrentTime();
            boolean active = true;
            // Both ends are strict. The end date counts in full, since the end is the start of the
            // following day. A rule from the 1st to the 3rd applies until midnight at the end of
            // the 3rd.
            boolean dateValid = !ppr.hasDateRange ||
                    (ppr.startDate.atStartOfDay().isBefore(now) &&
                            ppr.endDate.atStartOfDay().plusDays(1).isAfter(now));
            // Both times are placed on today's date, so the start must be earlier in the day than
            // the end; a range like 22:00 to 02:00 can never pass. Exactly at the start time it
            // does not pass either.
            boolean timeValid = !ppr.hasTimeRange ||
                    (timeOfDayOn(ppr.startTime, now).isBefore(now) &&
                            timeOfDayOn(ppr.endTime, now).isAfter(now));

            days = new ArrayList<Integer>(ppr.days);
            // An empty list sets no restriction.
            if (days.size() > 0) {
                active = days.contains(Integer.valueOf(now.chronology.getClockHourField().get(now.millis)));
            }
            return dateValid && timeValid && active;
        }

        /** The time of day of a rule's start or end time, placed on the day of day in its zone. */
        public static DateTime timeOfDayOn(DateTime time, DateTime day) {
            // A time of 14:30:15 adds (14 * 60 + 30) * 60 + 15 = 52215 s, that is 52,215,000 ms,
            // to the start of the day.
            return day.atStartOfDay().plusMillis(((time.getHourOfDay() * 60L + time.getMinuteOfHour()) * 60L + time.getSecondOfMinute()) * 1000L);
        }

        /**
         * Writes pending changes of each cached entity type and then empties its cache and marks
         * it not loaded, so the next access reads from the database again. It runs under the
         * database lock in one transaction, and the flag is passed to commitTransaction.
         */
        public static void resetState(boolean validating) {
            synchronized (CashboxDbHelper.lock) {
                CashboxDbHelper.openTransaction();

                // Pending changes are written before each cache is cleared, so clearing loses no
                // unsaved work the pending runs would have saved.
                PaymentMethod.runAllPending();
                synchronized (PaymentMethod.LOCK) {
                    PaymentMethod.allMethods.clear();
                    PaymentMethod.loaded = false;
                }
                synchronized (PaymentBookingTemplate.lock) {
                    PaymentBookingTemplate.runAllPending();
                    PaymentBookingTemplate.templates.clear();
                    PaymentBookingTemplate.loaded = false;
                }
                AccountType.saveAccountNumbers();
                // -1 marks an account number as not loaded.
                for (AccountType accountType : AccountType.values()) {
                    accountType.accountNumber = -1;
                }
                AccountType.loaded = false;
                AccountingRule.saveRules();
                AccountingRule.rules.clear();
                AccountingRule.loaded = false;

                SettingKey.saveAll();

                Printer2.invalidateCache();

                String[] strArr = Customer.customerColumns;
                PendingTask.runAllPending();
                synchronized (Customer.cacheLock) {
                    Customer.cache.clear();
                    Customer.cacheLoaded = false;
                }

                CustomerGroup.clearCache();

                Discount.reset();

                Product.resetCache();

                ProductGroup.reset();

                User.clearCache();

                UserGroup.clearCache();

                UserPermission.clearCache();

                Receipt.clearCaches();

                Certificate2.clearCache();

                String[] daldaFenColumns = DaldaFen.columnNames;
                PendingTask.runAllPending();
                DaldaFen.cachedRuns.clear();

                Balance.reset();
                BalancePosition.reset();

                TimeRecordTask.reset();

                String[] timeRecordColumns = TimeRecord.COLUMNS;
                PendingTask.runAllPending();

                Cashbox.clearCache();
                // Commits everything written during the reset in one step.
                CashboxDbHelper.commitTransaction(validating);
            }
        }

        /**
         * Closes the resource and returns the exception the caller should keep. When thrown is
         * non-null and closing also fails, thrown is returned and the close error is only logged;
         * when thrown is null, the close error is returned.
         */
        public static IOException closeWithLog(Closeable closeable, String name, IOException thrown) {
            try {
                closeable.close();
                return thrown;
            } catch (IOException e) {
                Log.w("PdfBox-Android", "Error closing ".concat(name), e);
                return thrown == null ? e : thrown;
            }
        }

        /**
         * Wraps the socket in a holder and builds a writer on its output stream, then returns a
         * second writer built around the first that shares the same holder.
         */
        public static final SocketWriter createWriter(Socket socket) throws IOException {
            Logger socketLogger = SocketLog.logger;
            SocketHolder socketHolder = new SocketHolder(socket);
            OutputStream outputStream = socket.getOutputStream();
            SocketWriter socketWriter = new SocketWriter(outputStream, socketHolder);
            return new SocketWriter(socketHolder, socketWriter);
        }

        /**
         * Ignores null and swallows an IOException from close; other runtime exceptions still
         * propagate.
         */
        public static void closeQuietly(Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignore) {
                }
            }
        }

        /**
         * Same layering as createWriter: an inner reader on the socket's input stream built with
         * 1, wrapped in an outer reader built with 0, both sharing one holder.
         */
        public static final SocketReader createReader(Socket socket) throws IOException {
            Logger socketLogger = SocketLog.logger;
            SocketHolder socketHolder = new SocketHolder(socket);
            InputStream inputStream = socket.getInputStream();
            SocketReader socketReader = new SocketReader(inputStream, socketHolder, 1);
            return new SocketReader(socketHolder, socketReader, 0);
        }

        /**
         * Copies in 4096-byte chunks until read returns -1. It neither flushes nor closes either
         * stream, so the caller owns both.
         */
        public static void copyStream(InputStream input, OutputStream output)
                throws IOException {
            byte[] buffer = new byte[4096];
            int n = 0;
            while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
            }
        }

        /**
         * Both bounds are inclusive: with min 1 and max 12, 12 passes and 13 throws
         * IllegalFieldValueException naming the field's type.
         */
        public static void checkRange(DateTimeField field, int value, int min, int max) {
            if (value < min || max < value) {
                throw new IllegalFieldValueException(field.getType(), Integer.valueOf(value),
                        Integer.valueOf(min), Integer.valueOf(max));
            }
        }

        /**
         * Same inclusive check as checkRange, for callers that have only a field type.
         */
        public static void checkRangeOfElement(DateTimeFieldType field, int i, int i2, int i3) {
            if (i < i2 || i3 < i) {
                throw new IllegalFieldValueException(field, Integer.valueOf(i),
                        Integer.valueOf(i2), Integer.valueOf(i3));
            }
        }

        /**
         * Two nulls are equal, one null never equals a non-null value, and otherwise value1's
         * equals decides.
         */
        public static boolean equalsNullSafe(Object value1, Object value2) {
            if (value1 == value2) {
                return true;
            } else if ((value1 == null) || (value2 == null)) {
                return false;
            } else {
                return value1.equals(value2);
            }
        }

        /**
         * Deletes all stored data and returns settings to their defaults. The transactional wipe
         * commits on its own first, so if this second transaction fails, receipts and counters are
         * already reset.
         */
        public static void wipeAllData() {
            AppLogger.debugSpeedy("DBManager.wipeAllData: start wiping...");
            // Flushes and empties the caches before anything is deleted; wipeTransactionalData
            // runs the same reset once more on entry.
            DBManager.resetState(true);
            wipeTransactionalData();

            // The remaining deletions and resets run in one transaction under the database lock.
            synchronized (CashboxDbHelper.lock) {
                CashboxDbHelper.openTransaction();

                ServiceSyncManager.disable();

                ReceiptPositionProcedures.unregisterDevice(null);

                String[] columnNames = ProtocolEntry.COLUMN_NAMES;
                CashboxDbHelper.getCheckedDatabase(false).execSQL("DELETE FROM Protocol");

                PaymentMethod.clearAll();

                ArrayList templates = PaymentBookingTemplate.templates;
                SettingKey.PAYMENT_BOOKING_TEMPLATES.setString("", false);
                SettingKey.saveAll();
                synchronized (PaymentBookingTemplate.lock) {
                    PaymentBookingTemplate.templates.clear();
                    PaymentBookingTemplate.loaded = false;
                }

                AccountType accountType = AccountType.CASH;
                SettingKey pbtSettingKey = SettingKey.ACCOUNTING_DEFAULT_ACCOUNTS;
                ConfigAction pbtConfigAction = AccountType.changeListener;
                // The listener is removed while the setting is cleared and then added back, so
                // clearing the default accounts does not trigger it; account numbers are then
                // reset to -1 by hand.
                pbtSettingKey.removeListener(pbtConfigAction);
                pbtSettingKey.setString("", true);
                pbtSettingKey.addListener(pbtConfigAction);
                for (AccountType accountType2 : AccountType.values()) {
                    accountType2.accountNumber = -1;
                }
                AccountType.loaded = false;

                Command2 backCommand = Command2.BACK;
                AppLogger.trace("CommandEnum.resetConfigAll");
                for (Command2 command : Command2.values()) {
                    command.resetConfig();
                    command.config = null;
                }

                // Read-only settings keep their values; each other key is reset, has its state
                // reset, and notifies its listeners.
                for (SettingKey key : SettingKey.values()) {
                    if (!key.readOnly) {
                        key.resetValue();
                        key.resetState();
                        key.notifyChanged();
                    }
                }

                // After the general reset the add-on text gets the resource default rather than an
                // empty value, and all settings are saved.
                SettingKey.ADDON_TEXT.setString(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_addonText1Default), true);
                SettingKey.saveAll();

                Printer2.deleteAll();
                Product.deleteAll();
                ProductGroup.deleteAll();

                ProductPricingRule.deleteAll();
                Customer.deleteAll();
                CustomerGroup.deleteAll();
                Discount.deleteAll();

                Balance.deleteAll();
                User.deleteAll();
                UserGroup.deleteAll();
                UserPermission.deleteAll();
                TimeRecordTask.deleteAll();

                Document2.deleteAll();

                EntityType entityType = EntityType.NONE;
                // The protocol table was emptied above, so this success entry is the first record
                // in it afterwards.
                ProtocolEntry.log(-1L, "", DbUtility.requireContext().getString(R.string.txt_deleteAllDataSuccess), entityType);

                LockManager.revokeOwnLock();

                // The cashbox id is set from a hash of the device's Android id, and the number
                // ranges are checked again with the counters reset.
                SettingKey.CASHBOX_ID.setValue(LicenseManager.getAndroidIdHash());
                MultiListener.checkNumberRange(true,true);
                CashboxDbHelper.commitTransaction(false);
            }
            AppLogger.debugSpeedy("DBManager.wipeAllData: wiping done!");
        }

        /**
         * Deletes receipts, certificates, closing runs, accounting exports, time records and
         * balance data, resets the numbering counters, and logs each deletion. It first runs
         * resetState, then does the rest in one transaction under the database lock.
         */
        public static void wipeTransactionalData() {
            AppLogger.debugSpeedy("DBManager.wipeTransactionalData: start wiping...");
            DBManager.resetState(true);
            synchronized (CashboxDbHelper.lock) {
                CashboxDbHelper.openTransaction();

                // Old protocol entries of these types go before the deletion entries are written,
                // so the entries logged below remain.
                ProtocolEntry.deleteByEntityType(EntityType.RECEIPT);
                ProtocolEntry.deleteByEntityType(EntityType.RECEIPT_CONFIRMATION);
                ProtocolEntry.deleteByEntityType(EntityType.CERTIFICATE);

                EntityType daldaFenType = EntityType.DALDAFEN;
                ProtocolEntry.deleteByEntityType(daldaFenType);

                Receipt.deleteAll();

                String[] columnNames4 = Certificate2.COLUMNS;

                CashboxDbHelper.getCheckedDatabase(false).delete("Certificates", null, null);
                synchronized (Certificate2.lock) {
                    Certificate2.cache.clear();
                    Certificate2.loaded = false;
                }

                String[] columnNames = DaldaFen.columnNames;
                CashboxDbHelper.getCheckedDatabase(false).execSQL("DELETE FROM ClosingRuns");
                DaldaFen.cachedRuns.clear();
                // This entry is written after the entries of the same type were deleted above, so
                // it is kept.
                ProtocolEntry.log(-1L, "", DbUtility.requireContext().getString(R.string.txt_dataDeleted), daldaFenType);

                CashboxDbHelper.getCheckedDatabase(false).execSQL("DELETE FROM DaldaFenAccounting");
                String entryText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_DATEV);
                ProtocolEntry.log(-1L, entryText, DbUtility.requireContext().getString(R.string.txt_dataDeleted), daldaFenType);

                String[] columnNames2 = TimeRecord.COLUMNS;
                // Pending work runs before the TimeRecords table is deleted.
                PendingTask.runAllPending();
                CashboxDbHelper.getCheckedDatabase(false).delete("TimeRecords", null, null);
                EntityType timeRecordType = EntityType.TIMERECORD;
                String entryText2 = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_dataDeleted);
                ProtocolEntry.log(-1L, "", entryText2, timeRecordType);

                synchronized (BalancePosition.cacheLock) {
                    CashboxDbHelper.getCheckedDatabase(false).execSQL("DELETE FROM BalancePositions");
                    BalancePosition.balances.clear();
                    BalancePosition.loaded = false;
                }

                Balance.deleteByType(3);
                Balance.deleteByType(2);

                // Numbering restarts at 1, the cash turnover sum at 0.0, the last signature is
                // emptied, and the last record id becomes -1.
                SettingKey settingKey1 = SettingKey.RECEIPT_NUMBER_NEXT;
                settingKey1.setValue(1L);
                SettingKey.DALDAFEN_NUMBER_NEXT.setValue(1L);

                SettingKey.RECEIPT_NUMBER_NEXT_SIGN.setValue(1L);
                SettingKey.TURNOVER_CASH_SUM_SIGN.setDouble(0.0);
                SettingKey.RECEIPT_LAST_SIGNATURE.setString("", true);
                SettingKey.RECEIPT_ID_NEXT.setValue(1L);
                SettingKey.DALDAFEN_ID_NEXT.setValue(1L);
                SettingKey.LAST_RECORD_ID.setValue(-1L);
                MultiListener.checkNumberRange(true,true);

                EntityType noneType = EntityType.NONE;
                String entryText3 = DbUtility.requireContext().getString(R.string.txt_deleteReceiptsSuccess);
                ProtocolEntry.log(-1L, "", entryText3, noneType);

                CashboxDbHelper.commitTransaction(false);
            }
            AppLogger.debugSpeedy("DBManager.wipeTransactionalData: wiping done!");
        }

        /**
         * Chooses the price level for a product sale. The rules are used only for licensed count 2
         * or 3 with a license version of at least 4.0; otherwise the result is 1. The first active
         * rule whose restrictions, keyword and time window all match, and whose level is visible
         * and priced for the product, decides. Failing that, the default level is used when the
         * product has a price there, else 1.
         */
        public static int findPriceLevel(long customerGroupId, long customerId, long userGroupId, long userId, Product product, String keyword, double taxRate) {
            if (LicenseManager.getLicensedCount() == 2 || LicenseManager.getLicensedCount() == 3) {
                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0)) {
                    // cachedPriceLevel overrides every rule once it is above 0.
                    int cached = cachedPriceLevel;
                    if (cached > 0) {
                        return cached;
                    }
                    try {
                        // A rule matches only if every non-empty restriction list contains the given id.
                        ruleLoop:
                        for (ProductPricingRule rule : (List<ProductPricingRule>) ProductPricingRule.getActiveRules()) {
                            if (!rule.customerGroups.isEmpty()) {
                                Iterator iterator = rule.customerGroups.iterator();
                                do {
                                    if (!iterator.hasNext()) {
                                        continue ruleLoop;
                                    }
                                } while (((CustomerGroup) iterator.next()).groupId != customerGroupId);
                            }
                            if (!rule.customers.isEmpty()) {
                                Iterator iterator = rule.customers.iterator();
                                do {
                                    if (!iterator.hasNext()) {
                                        continue ruleLoop;
                                    }
                                } while (((Customer) iterator.next()).customerId != customerId);
                            }
                            long groupId = product.groupId;
                            if (!rule.productGroups.isEmpty()) {
                                Iterator iterator = rule.productGroups.iterator();
                                do {
                                    if (!iterator.hasNext()) {
                                        continue ruleLoop;
                                    }
                                } while (((ProductGroup) iterator.next()).groupId != groupId);
                            }
                            long productId = product.productId;
                            if (!rule.products.isEmpty()) {
                                Iterator iterator = rule.products.iterator();
                                do {
                                    if (!iterator.hasNext()) {
                                        continue ruleLoop;
                                    }
                                } while (((Product) iterator.next()).productId != productId);
                            }
                            if (!rule.userGroups.isEmpty()) {
                                Iterator iterator = rule.userGroups.iterator();
                                do {
                                    if (!iterator.hasNext()) {
                                        continue ruleLoop;
                                    }
                                } while (((UserGroup) iterator.next()).groupId != userGroupId);
                            }
                            if (!rule.users.isEmpty()) {
                                Iterator iterator = rule.users.iterator();
                                do {
                                    if (!iterator.hasNext()) {
                                        continue ruleLoop;
                                    }
                                } while (((User) iterator.next()).userId != userId);
                            }
                            // The given keyword must contain the rule's keywords, ignoring case; a
                            // rule with empty keywords matches any keyword.
                            if (keyword.toLowerCase().contains(rule.keywords.toLowerCase()) && isPriceLevelApplicable(rule)) {
                                PriceLevel[] levels = PriceLevel.levels;
                                int priceLevel = rule.priceLevel;
                                // Levels are numbered from 1 while the array starts at 0, so level
                                // n reads levels[n - 1]. The product must have a price at that
                                // level for the absolute tax rate, so -19 and 19 test the same
                                // price.
                                if (levels[priceLevel - 1].status != ItemStatus.INVISIBLE && product.hasPriceFor(Math.abs(taxRate), priceLevel)) {
                                    return rule.priceLevel;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An exception in any rule stops the search; the error is logged and the
                        // default level is tried.
                        AppLogger.errorTagged("Speedy", "ProductPriceLevelFinder.findPriceLevel failed with " + e.getClass() + " " + e.getMessage());
                    }

                    // Reached when no rule matched; the default level is used only if the product
                    // has a price there.
                    int defaultLevel = PriceLevel.getDefault().level;
                    if (product.hasPriceFor(Math.abs(taxRate), defaultLevel)) {
                        return PriceLevel.getDefault().level;
                    }
                }
            }
            return 1;
        }

        /**
         * Modules added to the pattern length in encode when working out the module width;
         * subclasses may return another width.
         */
        public int getQuietZone() {
            return 10;
        }

        /**
         * Entry i is true where module i is dark; encode draws one bar per true entry.
         */
        public abstract boolean[] toBitPattern(String contents);

        /**
         * Does nothing by default; subclasses may override it.
         */
        public void onEnabledChanged(boolean enabled) {
        }

        public abstract DateTimeField getSecondField();

        public abstract long computeEpochSecond(int i, int i2, int i3, int i4);

        public abstract DateTimeField getDayOfMonthField();

        public abstract long computeEpochNanos(int i, int i2, int i3, int i4, int i5, int i6,
                int i7);

        public abstract DateTimeField getNanoField();

        public abstract DurationField getDateRange();

        public abstract DateTimeZone getZoneId();

        public abstract DateTimeField getMonthField();

        public abstract DurationField getYearRange();

        public abstract void clearCache();

        public abstract DateTimeField getYearField();

        public abstract DateTimeField getOffsetField();

        public abstract DurationField getMonthRange();

        public abstract DurationField getMinuteRange();

        public abstract DateTimeField getHourField();

        public abstract DateTimeField getMinuteField();

        public abstract DateTimeField getSecondOfDayField();

        public abstract DateTimeField getNanoOfDayField();

        public abstract DurationField getHourRange();

        public abstract DateTimeField getEpochDayField();

        public abstract DurationField getOffsetRange();

        public abstract DateTimeField getDayOfWeekField();

        public abstract DurationField getTimeRange();

        public abstract DateTimeField getEpochSecondField();

        public abstract DateTimeField getMilliField();

        public abstract DurationField getInstantRange();

        public abstract DateTimeField getAmPmField();

        public abstract void setValidating(boolean z);

        public abstract DateTimeField getHourOfAmPmField();

        public abstract void clearState();

        public abstract void refreshState();

        public abstract DateTimeField getMicroField();

        public abstract DateTimeField getClockHourField();

        public abstract DateTimeField getMilliOfDayField();

        public abstract DurationField getDayOfYearRange();

        public abstract DateTimeField getOffsetSecondsField();

        public abstract DateTimeField getAlignedWeekField();

        public abstract DurationField getMonthOfYearRange();

        public abstract DateTimeField getMicroOfDayField();

        public abstract DurationField getEraRange();

        public abstract DateTimeField getProlepticMonthField();

        public abstract DurationField getSecondRange();

        /**
         * Subclasses return a copy of their field setup.
         */
        public abstract DBManager copy();

        /**
         * Subclasses return an instance for the given zone.
         */
        public abstract DBManager withZone(DateTimeZone dateTimeZone);

        /**
         * The argument is not used.
         */
        public DBManager(int ignored) {
        }
}
