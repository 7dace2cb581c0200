/*
 * Builds, stores, prints and mails cash closing runs. Each run covers an inclusive range of
 * receipt IDs that follows the previous run. It aggregates sales, returns, cancellations, tax,
 * deposits, payments, transit items, tips and change from the Receipts and ReceiptPositions
 * tables, then derives expected, counted and carried-over cash. create allocates a run and links
 * its predecessor; generate, called directly or through prepareFromPrevious, fills the totals from
 * receiptFilter, which updateReceiptFilter rebuilds first. Created and loaded runs share the
 * static cachedRuns list, which findById and loadForPeriod search before the database. A run
 * reaches the database only when notifyChanged has set modified and execute later runs for a
 * non-simulated run.
 */
package app.receipt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

import app.async.DateIntervalEnum;
import app.async.ReceiptStatus;
import app.async.SystemClock2;
import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;
import app.core.TypedHolder;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.db.CommonUtils;
import app.files2.Message2;
import app.files2.Utility;
import app.group.User;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.pricing.PriceLine;
import app.settings3.ConstantsHolder;
import app.settings3.Country;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.PendingTask;
import app.settings3.SettingKey;
import app.settings3.Snapshot;
import app.sync.ServiceSyncManager;
import app.sync.SyncState;
import app.sync.SyncTracker;
import com.brideto.cashbox.model.devices.printer.PdfPrinterConfig;
import com.brideto.cashbox.model.devices.printer.PrinterDriverType;
import com.brideto.cashbox.model.printforms.PrintForm;
import com.brideto.cashbox.model.printforms.PrintFormType;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;
import time.DateTime;
import app.time.ReceiptFilter;

/**
 * As a PendingTask, the run is identified by getId and getKind, labelled by getLabel, and is
 * written or voided through execute and cancel. The state holder that fromCursor fills and execute
 * reads is inherited rather than declared here.
 */
public final class DaldaFen extends PendingTask {
    /**
     * Final row key. The value -1 is reserved for emptyRun, and findById returns that sentinel for
     * -1 without touching the database.
     */
    public final long id;
    /**
     * When true, create gives the run an empty number and logs nothing, and execute never writes
     * it. getPrintForm picks the simulation form, and sendEmail's default subject uses the
     * simulation label instead of the number.
     */
    public boolean simulation = false;
    /**
     * -1 leaves the queries in generate and getTaxSummary unrestricted. Any other value adds an
     * r.ChangedUserID condition to every WHERE clause, so only receipts last changed by that user
     * count.
     */
    public long filterUserId = -1;
    /**
     * Set only by notifyChanged, and execute returns without writing while it is false. A run read
     * by fromCursor or built by create therefore stays unsaved until a caller flags it. Nothing in
     * this class sets it back to false after a write.
     */
    public boolean modified = false;

    /**
     * Creation time from the constructor. fromCursor replaces it with the stored DaldaFenDateTime,
     * and execute stores it with the same timestampMillisFormat that loadForPeriod uses for its
     * bounds.
     */
    public DateTime currentDay;
    /**
     * Read through getBusinessDay, which falls back to currentDay while this is null. fromCursor
     * overwrites the constructor's value from the BusinessDay column.
     */
    public DateTime businessDay;
    public String number = "";
    /**
     * Links to the run before this one. prepareFromPrevious takes its receipt range from that run,
     * and getPreviousBalanceNew takes its closing balance. -1 resolves to emptyRun.
     */
    public long previousId = -1;
    public long userId = -1;
    /**
     * Inclusive receipt ID bounds. updateReceiptFilter turns them into the SQL range used by
     * generate, and getReceipts queries them directly.
     */
    public long receiptIdFrom = -1;
    public long receiptIdTo = -1;
    public String memoText = "";

    /**
     * When true, the balance and payout getters and updateReceiptFilter walk groups instead of
     * this run's own fields. groups must then hold Group values whose closings list the member
     * runs.
     */
    public boolean collection = false;
    public boolean hidden = false;

    /**
     * Raw map of Group values, assigned by generate; prepareFromPrevious passes a single group
     * under key 0. Only the values are read in this class, so the keys carry no meaning for the
     * totals.
     */
    public HashMap groups;
    public String text;
    /** Printed as the closing run's headline; selectionInterval is printed for collections. */
    public String headline = "";
    public boolean isTipOnly = false;
    public String selectionInterval = "";

    /**
     * Final builder that updateReceiptFilter rebuilds in place, so every query string built
     * afterwards reads its current text. It holds a condition on alias r only, and generate and
     * getTaxSummary append their AND clauses directly after it.
     */
    public final StringBuilder receiptFilter = new StringBuilder();

    public String currency = "";

    /**
     * Regular sales from generate: positions with positive quantity, non-zero unit price and a
     * ProductType other than 2 or 3. Net is quantity times unit price, and gross applies
     * TaxPercentage. Example: 2 × 10.00 at 19 gives net 20.00 and gross 23.80.
     */
    public int countSales = 0;
    public double sumSalesNet = 0d;
    public double sumSalesGross = 0d;

    /**
     * The same sums, restricted to receipts whose PaymentMethod is the empty string, which
     * getTaxSummary labels as cash.
     */
    public int countSalesCash = 0;
    public double sumSalesCashNet = 0d;
    public double sumSalesCashGross = 0d;

    /**
     * Returns are selected by negative quantity, so these sums come out negative. The cash variant
     * again needs an empty PaymentMethod.
     */
    public int countReturns = 0;
    public double sumReturnsNet = 0d;
    public double sumReturnsGross = 0d;

    public int countReturnsCash = 0;
    public double sumReturnsCashNet = 0d;
    public double sumReturnsCashGross = 0d;

    /**
     * Cancellations count positions on a canceled receipt or positions that are canceled
     * themselves, with no filter on quantity, price or product type. Every other query in generate
     * excludes canceled positions.
     */
    public int countCancelations = 0;
    public double sumCancelationsNet = 0d;
    public double sumCancelationsGross = 0d;

    /**
     * sumTax covers the unit price only, not the deposit, for ProductType other than 2 or 3.
     * sumDeposit is the gross of invoiced plus returned deposit. sumChangeCash is the negated
     * change total of receipts with a non-empty PaymentMethod. PosType 2 positions with positive
     * or negative unit price feed payments in and out.
     */
    public double sumTax = 0d;
    public double sumTaxCash = 0d;
    public double sumDeposit = 0d;
    public double sumDepositCash = 0d;
    public double sumChangeCash = 0d;
    public int countPaymentsIn = 0;
    public double sumPaymentsIn = 0d;
    public int countPaymentsOut = 0;
    public double sumPaymentsOut = 0d;
    /**
     * sumFinalPaymentOut is the gross sum of the receipt named by finalPaymentOutReceiptId,
     * refreshed at the end of generate. That receipt is excluded from the payments in and out
     * queries, so its ID must be set before generate runs.
     */
    public double sumFinalPaymentOut = 0d;
    public long finalPaymentOutReceiptId = -1;

    /**
     * balanceCalc is the expected cash computed by generate, and balanceSet is the counted cash
     * set through setCountedBalance. balanceNew is balanceSet plus sumFinalPaymentOut, the amount
     * the following run starts from.
     */
    public double balanceCalc = 0d;
    public double balanceSet = 0d;
    public double balanceNew = 0d;
    // balanceOffset is minus balanceCalc, so balanceDiff = balanceSet + balanceOffset
    public double balanceOffset = 0d;
    public double balanceDiff = 0d;

    /**
     * Tips come from receipts whose stored or derived tip passes the thresholds in generate.
     * countTip counts receipts, not positions.
     */
    public int countTip = 0;
    public double sumTip = 0d;
    public double sumTipCash = 0d;

    /**
     * Declared as double because the count is the absolute value of SUM(rp.Quantity), which need
     * not be whole. fromCursor reads both deposit counts with getDouble for the same reason.
     */
    public double countDepositInvoiced;
    public double sumDepositInvoicedNet;
    public double sumDepositInvoicedGross;
    public double countDepositReturned;
    public double sumDepositReturnedNet;
    public double sumDepositReturnedGross;

    /**
     * Coupon and customer credit totals come from ProductType 2 and 3 positions. They are split by
     * quantity sign, like sales and returns.
     */
    public int countCouponSales;
    public double sumCouponSalesNet;
    public double sumCouponSalesGross;
    public double sumCouponTax;

    /**
     * fromCursor falls back to code 2 when the column is NULL. cancel sets DELETED, which findById
     * and loadForPeriod filter out of their database reads.
     */
    public ReceiptStatus status = ReceiptStatus.UNKNOWN;

    /**
     * loadForPeriod returns only rows whose CashboxName equals the current CASHBOX_NAME setting,
     * so a run stored under another name does not appear there.
     */
    public String cashboxName = "";
    public long cashboxId;

    /**
     * Fixed-width count table built by setReceiptCart; it is cleared when the cart is null.
     */
    public String moneyCountProtocol = "";
    public TypedHolder receiptCart;

    public String contextData = "";		// enthält die Inhalte der Kontext-Info Felder als JSON

    /**
     * Transit items are PosType 4 positions, summed as net only. The cash variant again needs an
     * empty PaymentMethod.
     */
    public int countTransitItems = 0;
    public double sumTransitItemsNet = 0d;
    public double sumTransitItemsCashNet = 0d;
    public int countCouponReturns = 0;
    public double sumCouponReturnsNet = 0d;
    public double sumCouponReturnsGross = 0d;
    public int countCustomerCreditSales = 0;
    public double sumCustomerCreditSalesNet = 0d;
    public double sumCustomerCreditSalesGross = 0d;
    public double sumCustomerCreditTax = 0d;
    public int countCustomerCreditReturns = 0;
    public double sumCustomerCreditReturnsNet = 0d;
    public double sumCustomerCreditReturnsGross = 0d;

    /**
     * fromCursor reads columns strictly by position in this order, so inserting, removing or
     * moving a name shifts every later field. For example, a new name placed before CountSales
     * would put its value into countSales. execute writes by name and does not depend on this
     * order.
     */
    public static final String[] columnNames = new String[] {
        "DaldaFenID", "DaldaFenDateTime", "DaldaFenNumber", "PreviousDaldaFenID", "UserID",
        "ReceiptIDFrom", "ReceiptIDTo", "MemoText", "Currency",
        "CountSales", "SumSalesNet", "SumSalesGross",
        "CountReturns", "SumReturnsNet", "SumReturnsGross",
        "CountCancelations", "SumCancelationsNet", "SumCancelationsGross",
        "SumTax", "SumDeposit",
        "CountPaymentsIn", "SumPaymentsIn",
        "CountPaymentsOut", "SumPaymentsOut", "SumFinalPaymentOut", "FinalPaymentOutReceiptID",
        "BalanceCalc", "BalanceSet", "BalanceNew",
        "CountSalesCash", "SumSalesCashNet", "SumSalesCashGross",
        "CountReturnsCash", "SumReturnsCashNet", "SumReturnsCashGross",
        "SumTaxCash", "SumDepositCash", "SumChangeCash",
        "CountDepositInvoiced", "SumDepositInvoicedNet", "SumDepositInvoicedGross",
        "CountDepositReturned", "SumDepositReturnedNet", "SumDepositReturnedGross",
        "Status", "ChangedDateTimeUTC", "IsChangedLocally",
        "CashboxName", "CountTip", "SumTip", "SumTipCash",
        "MoneyCountProtocol",
        "CountTransitItems", "SumTransitItemsNet", "SumTransitItemsCashNet",
        "ContextData", "CashboxID",
        "SumCouponTax", "CountCouponSales", "SumCouponSalesNet", "SumCouponSalesGross",
        "CountCouponReturns", "SumCouponReturnsNet", "SumCouponReturnsGross",
        "SumCustomerCreditTax",
        "CountCustomerCreditSales",
        "SumCustomerCreditSalesNet",
        "SumCustomerCreditSalesGross",
        "CountCustomerCreditReturns",
        "SumCustomerCreditReturnsNet",
        "SumCustomerCreditReturnsGross",
        "BusinessDay"
    };


    /**
     * Stamps currentDay with SystemClock2 and sets userId from the current user, even when
     * fromCursor will overwrite both. BUSINESS_DAY_SHIFT_HOURS is read in both places; only a
     * non-zero value is passed to r before B is applied.
     */
    public DaldaFen(long id, String number, boolean simulation, long userFilterId) {
        this.id = id;
        currentDay = SystemClock2.getCurrentTime();
        SettingKey bizDayShift = SettingKey.BUSINESS_DAY_SHIFT_HOURS;
        if (bizDayShift.getInt() == 0) {
            businessDay = currentDay.B();
        } else {
            businessDay = currentDay.r(bizDayShift.getInt()).B();
        }
        this.number = number;
        this.simulation = simulation;
        this.userId = User.currentUser().userId;
        this.filterUserId = userFilterId;
    }

    /**
     * Returns the counter value before any increment. Only logEntry advances DALDAFEN_NUMBER_NEXT,
     * and create passes false, so create never consumes a number. When getLicensedCount() is 2 and
     * the RECEIPT_NUMBER_FORMATTING pattern is non-empty, DecimalFormat shapes the value; pattern
     * 00000 turns 42 into 00042. An invalid pattern is logged and the plain text 42 is returned
     * instead.
     */
    public static String nextNumber(boolean logEntry)
    {
        int daldaFenNumber = SettingKey.DALDAFEN_NUMBER_NEXT.getInt();
        if (logEntry)
            SettingKey.DALDAFEN_NUMBER_NEXT.setInt(daldaFenNumber + 1);

        int n = LicenseManager.getLicensedCount();
        if (n == 2 && SettingKey.RECEIPT_NUMBER_FORMATTING.getString().length() > 0)
        {
            try
            {
                DecimalFormat fmt = new DecimalFormat(SettingKey.RECEIPT_NUMBER_FORMATTING.getString());
                return fmt.format(daldaFenNumber);
            }
            catch (Exception ex)
            {
                AppLogger.errorTagged("Speedy", "getNextCRNumber: formatting string '" +
                        SettingKey.RECEIPT_NUMBER_FORMATTING.getString() + "' has errors!");
            }
        }

        return Integer.toString(daldaFenNumber);
    }

    /**
     * Static list shared by findById, loadForPeriod and create. Entries are matched by id, and
     * nothing in this class removes them, so a cached instance is returned in place of the stored
     * row.
     */
    public static final ArrayList<DaldaFen> cachedRuns = new ArrayList<DaldaFen>();

    /**
     * Returns emptyRun for -1 or when no non-deleted row exists, so callers get a run with id -1
     * rather than null. The cache is searched before any status filter, so a cached run is still
     * returned after cancel marks it DELETED. A cache hit returns early and skips
     * updateReceiptFilter.
     */
    public static DaldaFen findById(long daldaFenId)
    {
        DaldaFen list = emptyRun;
        if (daldaFenId == -1)
            return list;

        // check runs cache
        for (DaldaFen r : cachedRuns) {
            if (r.id == daldaFenId) {
                return r;
            }
        }

        String where = "DaldaFenID=" + daldaFenId + " AND Status<>" + ReceiptStatus.DELETED;
        SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
        Cursor cursor = db.query("ClosingRuns", columnNames, where, null, null, null, null);
        if (cursor.moveToFirst()) {
            list = fromCursor(cursor);
            // New instances join the cache, so later lookups return this same object.
            cachedRuns.add(list);
        }
        cursor.close();

        // Also runs on emptyRun when no row was found, which rebuilds its filter to the range -1
        // to -1.
        list.updateReceiptFilter();
        return list;
    }

    /**
     * Returns runs of the current cashbox name that are not deleted and whose DaldaFenDateTime
     * lies within the period. The comparison is on text, so stored values must use
     * timestampMillisFormat like the bounds. There is no ORDER BY, so the row order is not fixed.
     * Cached instances win over row contents.
     */
    public static ArrayList<DaldaFen> loadForPeriod(DateIntervalEnum period)
    {
        ArrayList<DaldaFen> list = new ArrayList<DaldaFen>();

        ReceiptFilter range = period.getInterval();

        DBManager.cleanupCaches();

        StringBuilder where =
                new StringBuilder().append("DaldaFenDateTime BETWEEN '")
                        .append(range.getStart().j(CashboxDbHelper.timestampMillisFormat));
        where.append("' AND '");
        where.append(range.getEnd().j(CashboxDbHelper.timestampMillisFormat));
        where.append("' AND Status != ").append(ReceiptStatus.DELETED);
        where.append(" AND CashboxName=").append(Utility.sqlEscape(SettingKey.CASHBOX_NAME.getString()));

        SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
        Cursor cursor = db.query("ClosingRuns", DaldaFen.columnNames,
                where.toString(), null, null, null, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Column 0 is DaldaFenID because the query uses columnNames. The ID is matched
                // against the cache before any new object is built.
                long id = !cursor.isNull(0) ? cursor.getLong(0) : -1;
                boolean found = false;
                for (DaldaFen r :cachedRuns) {
                    if (r.id == id) {
                        list.add(r);
                        // Cached runs get their filter rebuilt here. Runs created from the cursor
                        // below keep an empty receiptFilter until generate or updateReceiptFilter
                        // runs on them.
                        r.updateReceiptFilter();
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    DaldaFen run = DaldaFen.fromCursor(cursor);
                    list.add(run);
                    cachedRuns.add(run);
                }


                cursor.moveToNext();
            }
        }
        cursor.close();

        return list;
    }

    // maps the first receipt ID of each connected range of closing runs to its last receipt ID
    public static HashMap getReceiptRanges(ArrayList runs)
    {
        // Expects runs ordered from newest to oldest: a run extends the open range only when its
        // receiptIdTo is one below the range start. Example with 21-30, 11-20 and 1-10: the start
        // moves 21, 11, 1 while the end stays 30, and the last run closes the map as {1=30}. If
        // the middle run were 11-19, the result is {21=30, 1=19}. An empty list gives an empty
        // map.
        HashMap map = new HashMap();
        long rangeEnd = -1;
        long rangeStart = -1;
        for (int i = 0; i < runs.size(); i++) {
            DaldaFen run = (DaldaFen) runs.get(i);
            if (rangeEnd == -1) {
                rangeEnd = run.receiptIdTo;
            }
            // A rangeStart of -1 marks a freshly opened range; otherwise this run joins only if it
            // ends directly below the current start.
            if (rangeStart == -1 || run.receiptIdTo + 1 == rangeStart) {
                rangeStart = run.receiptIdFrom;
            }
            // close the range at the last run or where the next run does not connect
            if (((DaldaFen) runs.get(runs.size() - 1)).equals(run)
                    || ((DaldaFen) runs.get(i + 1)).receiptIdTo + 1 != rangeStart) {
                // Keys and values are autoboxed Longs, so lookups must use Long keys; an Integer
                // key finds nothing.
                map.put(rangeStart, rangeEnd);
                rangeEnd = -1;
                rangeStart = -1;
            }
        }
        return map;
    }

    /**
     * The cursor must come from a query over columnNames, and each NULL value falls back to -1, 0,
     * an empty string or code 2. The result has simulation false, filterUserId -1, modified false
     * and an empty receiptFilter. It is not cached here; findById and loadForPeriod add it to
     * cachedRuns themselves.
     */
    public static DaldaFen fromCursor(Cursor cursor)
    {
        String val;
        int col = 0;
        long id = !cursor.isNull(col) ? cursor.getLong(col) : -1; col++;

        // Column 2 (DaldaFenNumber) is read before column 1 (DaldaFenDateTime), then col skips
        // both.
        DaldaFen run = new DaldaFen(id, !cursor.isNull(col + 1) ? cursor.getString(col + 1) : "", false, -1);
        // DaldaFenDateTime is parsed with the same timestampMillisFormat that execute passes when
        // writing it.
        run.currentDay = Utility.parseDateTime(!cursor.isNull(col) ? cursor.getString(col) : null, CashboxDbHelper.timestampMillisFormat, false); col += 2;

        run.previousId = !cursor.isNull(col) ? cursor.getLong(col) : -1; col++;
        run.userId = !cursor.isNull(col) ? cursor.getLong(col) : -1; col++;
        run.receiptIdFrom = !cursor.isNull(col) ? cursor.getLong(col) : -1; col++;
        run.receiptIdTo = !cursor.isNull(col) ? cursor.getLong(col) : -1; col++;
        run.memoText = !cursor.isNull(col) ? cursor.getString(col) : ""; col++;
        run.currency = !cursor.isNull(col) ? cursor.getString(col) : ""; col++;

        run.countSales = !cursor.isNull(col) ? cursor.getInt(col) : 0; col++;
        run.sumSalesNet = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.sumSalesGross = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.countReturns = !cursor.isNull(col) ? cursor.getInt(col) : 0; col++;
        run.sumReturnsNet = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.sumReturnsGross = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.countCancelations = !cursor.isNull(col) ? cursor.getInt(col) : 0; col++;
        run.sumCancelationsNet = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.sumCancelationsGross = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.sumTax = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.sumDeposit = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.countPaymentsIn = !cursor.isNull(col) ? (int) cursor.getInt(col) : 0; col++;
        run.sumPaymentsIn = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.countPaymentsOut = !cursor.isNull(col) ? (int) cursor.getInt(col) : 0; col++;
        run.sumPaymentsOut = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.sumFinalPaymentOut = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.finalPaymentOutReceiptId = !cursor.isNull(col) ? cursor.getLong(col) : -1; col++;
        run.balanceCalc = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.balanceSet = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        // balanceOffset has no column of its own; it is derived again from balanceCalc on every
        // load.
        run.balanceOffset = -run.balanceCalc;
        run.balanceNew = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.countSalesCash = !cursor.isNull(col) ? cursor.getInt(col) : 0; col++; // 29
        run.sumSalesCashNet = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++; // 30
        run.sumSalesCashGross = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++; // 31
        run.countReturnsCash = !cursor.isNull(col) ? cursor.getInt(col) : 0; col++; // 32
        run.sumReturnsCashNet = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++; // 33
        run.sumReturnsCashGross = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++; // 34
        run.sumTaxCash = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++; // 35
        run.sumDepositCash = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++; // 36
        run.sumChangeCash = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++; // 37
        // The deposit counts are read with getDouble so that fractional quantity sums survive.
        run.countDepositInvoiced = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++; // 38
        run.sumDepositInvoicedNet = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++; // 39
        run.sumDepositInvoicedGross = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++; // 40
        run.countDepositReturned = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++; // 41
        run.sumDepositReturnedNet = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++; // 42
        run.sumDepositReturnedGross = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++; // 43

        // A NULL Status falls back to code 2.
        run.status = ReceiptStatus.fromCode(!cursor.isNull(col) ? cursor.getInt(col) : 2); col++;
        // ChangedDateTimeUTC sits at col and IsChangedLocally at col + 1. Both go into one
        // Snapshot, the same pair execute writes back from state.get(), and col then skips the
        // two.
        Snapshot snap = new Snapshot(!cursor.isNull(col + 1) ? cursor.getInt(col + 1) : 0,
                Utility.parseDateTimeDbUtc(!cursor.isNull(col) ? cursor.getString(col) : null, false));
        run.state.set(snap); col += 2;
        run.cashboxName = !cursor.isNull(col) ? cursor.getString(col) : ""; col++;
        run.countTip = !cursor.isNull(col) ? cursor.getInt(col) : 0; col++;
        run.sumTip = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.sumTipCash = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.moneyCountProtocol = !cursor.isNull(col) ? cursor.getString(col) : ""; col++;
        run.countTransitItems = !cursor.isNull(col) ? cursor.getInt(col) : 0; col++;
        run.sumTransitItemsNet = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.sumTransitItemsCashNet = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.contextData = !cursor.isNull(col) ? cursor.getString(col) : ""; col++;
        // CashboxID is read as a string, not a long. A NULL column passes null to
        // parseLongOrDefault with fallback 0.
        run.cashboxId = Utility.parseLongOrDefault(0L, !cursor.isNull(col) ? cursor.getString(col) : null); col++;
        run.sumCouponTax = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.countCouponSales = !cursor.isNull(col) ? cursor.getInt(col) : 0; col++;
        run.sumCouponSalesNet = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.sumCouponSalesGross = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.countCouponReturns = !cursor.isNull(col) ? cursor.getInt(col) : 0; col++;
        run.sumCouponReturnsNet = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.sumCouponReturnsGross = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.sumCustomerCreditTax = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.countCustomerCreditSales = !cursor.isNull(col) ? cursor.getInt(col) : 0; col++;
        run.sumCustomerCreditSalesNet = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.sumCustomerCreditSalesGross = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.countCustomerCreditReturns = !cursor.isNull(col) ? cursor.getInt(col) : 0; col++;
        run.sumCustomerCreditReturnsNet = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;
        run.sumCustomerCreditReturnsGross = !cursor.isNull(col) ? cursor.getDouble(col) : 0d; col++;

        val = !cursor.isNull(col) ? cursor.getString(col) : null; col++;
        // BusinessDay is parsed with isoDateFlexible, while execute writes it with isoDateTime, so
        // this parser has to accept that written form.
        run.businessDay = Utility.parseDateTime(val, Utility.isoDateFlexible, true);

        return run;
    }

    /**
     * Renders the run with its print form into a file through the PDF printer driver and returns
     * the expected path. Only a config of type file contributes a filename and directory. When no
     * filename results, buildDocument receives the print data, and an empty directory becomes
     * temporaryDirectory. The address JSON is taken after both adjustments, so reordering them
     * changes where the driver writes.
     */
    public File printToFile(String temporaryDirectory, PdfPrinterConfig config)
    {
        ByteArrayMap printData = new ByteArrayMap();
        printData.put(PrintDataKey.OBJECT_CLOSING_RUN, this);
        // Protocol logging is switched off around the setup of this throwaway printer and switched
        // back on before printing.
        ProtocolEntry.disableLogging();
        Printer2 printer = new Printer2(9999999L);
        printer.setPaperWidth(60);
        printer.setHeaderTextPrintEnabled(true);
        printer.setFooterTextPrintEnabled(true);
        printer.setCustomerPrintEnabled(true);

        PrinterDriverType type = PrinterDriverType.NONE;
        printer.setPrinterDriver("PrinterPDF");

        PdfPrinterConfig printerConfig = new PdfPrinterConfig();
        printerConfig.type = "file";
        if (config != null && config.type.equals("file")) {
            printerConfig.filename = config.filename;
            printerConfig.directory = config.directory;
        }
        if (printerConfig.getFilename().isEmpty()) {
            printerConfig.buildDocument(printData);
        }
        String directory = printerConfig.directory;
        if (directory == null || directory.isEmpty()) {
            printerConfig.directory = temporaryDirectory;
        }
        printer.setPrinterAddress(printerConfig.toJson());
        ProtocolEntry.enableLogging();

        PrintForm form = getPrintForm();

        printer.getPrinterDriver().writeData(printer,
                printData,
                form.print(printer, printData, ""), false);

        // The path is assembled from the config fields, not from anything the driver reports.
        return new File( printerConfig.directory  + "" +File.separator + printerConfig.filename);
    }

    /**
     * For a collection, sums each member's own difference. For a single run, both balances are
     * rounded to cents first, so 100.004 counted against 99.996 expected gives 100.00 - 100.00 =
     * 0.00 rather than 0.008.
     */
    public double getDifference()
    {
        if (collection) {
            double sum = 0;
            for (Object value : groups.values()) {
                Group group = (Group) value;
                for (DaldaFen r : group.closings) {
                    sum += r.getDifference();
                }
            }
            return sum;
        } else {
            return Utility.roundTo(balanceSet, 2) - Utility.roundTo(balanceCalc, 2);
        }
    }

    /**
     * A collection adds the closing balance of each group's last run, found through findById. An
     * unknown lastId contributes emptyRun's balanceNew.
     */
    public double getBalanceNew() {
        if (collection) {
            double sum = 0;
            for (Object value : groups.values()) {
                Group group = (Group) value;
                sum += findById(group.lastId).getBalanceNew();
            }
            return sum;
        } else {
            return this.balanceNew;
        }
    }

    /**
     * Starting cash for generate. A single run takes the balanceNew of its previous run. A
     * collection takes, for each group, the run before that group's first run: predecessors that
     * closed at 150 and 80 give 230.
     */
    public double getPreviousBalanceNew() {
        if (collection) {
            double sum = 0;
            for (Object value : groups.values()) {
                Group group = (Group) value;
                sum += findById(findById(group.firstId).previousId).getBalanceNew();
            }
            return sum;
        } else {
            return findById(previousId).getBalanceNew();
        }
    }

    public String getCashboxName() {
        return cashboxName == null ? "" : cashboxName;
    }

    public DateTime getBusinessDay() {
        return businessDay == null ? currentDay : businessDay;
    }

    /**
     * A collection sums its members' final payouts; a single run, also one read from the database
     * (its groups are set only by generate), gives its own.
     */
    public double getSumFinalPaymentOut()
    {
        if (!collection) {
            return sumFinalPaymentOut;
        }
        double value = 0;
        for (Object entry : groups.values()) {
            Group group = (Group) entry;
            for (DaldaFen r : group.closings) {
                value += r.sumFinalPaymentOut;
            }
        }
        return value;
    }

    /**
     * A collection subtracts one for each member with a negative final payout and clamps at zero.
     * With members paying out -50 and -20, countPaymentsOut 5 gives 3, and countPaymentsOut 1
     * gives 0.
     */
    public int getCountPaymentsOut()
    {
        if (collection) {
            int value = 0;
            for (Object entry : groups.values()) {
                Group group = (Group) entry;
                for (DaldaFen r : group.closings) {
                    if (r.sumFinalPaymentOut < 0) {
                        value++;
                    }
                }
            }
            return Math.max(countPaymentsOut - value, 0);
        } else {
            return countPaymentsOut;
        }
    }

    public String getMemoText() {
        return memoText == null ? "" : memoText;
    }

    /**
     * Renders the same print form at paper width 50 and turns its markup into inline-styled HTML.
     */
    public String toHtml() {
        PrintForm form = getPrintForm();

        ProtocolEntry.disableLogging();
        Printer2 printer = new Printer2(9999999L);
        printer.setPaperWidth(50);
        ProtocolEntry.enableLogging();

        ByteArrayMap printData = new ByteArrayMap();
        printData.put(PrintDataKey.OBJECT_CLOSING_RUN, this);

        String templateResult = form.print(printer, printData, "");
        // Applied in order. The cut and newline rules produce <br> first, so the following <br>
        // rule also turns their output into the multi-line break form. The newline inside that
        // form is not replaced again because the newline rule has already run. Moving the <br>
        // rule ahead of those two would leave their output as plain <br>.
        String[][] replacements = new String[][] {
                {"<cut>", "<br>"},
                {"\n", "<br>"},
                {"<br>", "<br \n />"},
                {"<hr>", "<hr>"},
                {"<bold>", "<span style='font-weight:bold;'>"},
                {"</bold>", "</span>"},
                {"<left>", "<div style='text-align:left;'>"},
                {"</left>", "</div>"},
                {"<center>", "<div style='text-align:center;'>"},
                {"</center>", "</div>"},
                {"<right>", "<div style='text-align:right;'>"},
                {"</right>", "</div>"},
                {"<justify>", "<div style='text-align:justify;'>"},
                {"</justify>", "</div>"},
                {"<size33>", "<span style='font-size:2.2em'>"},
                {"<size32>", "<span style='font-size:2.0em'>"},
                {"<size23>", "<span style='font-size:2.0em'>"},
                {"<size22>", "<span style='font-size:1.6em'>"},
                {"<size31>", "<span style='font-size:1.4em'>"},
                {"<size13>", "<span style='font-size:1.4em'>"},
                {"<size21>", "<span style='font-size:1.2em'>"},
                {"<size12>", "<span style='font-size:1.2em'>"},
                {"</size33>", "</span>"},
                {"</size32>", "</span>"},
                {"</size31>", "</span>"},
                {"</size23>", "</span>"},
                {"</size22>", "</span>"},
                {"</size21>", "</span>"},
                {"</size13>", "</span>"},
                {"</size12>", "</span>"},
        };
        for (String[] pair : replacements) {
            templateResult = templateResult.replace(pair[0], pair[1]);
        }

        // A span of 50 preserved spaces in the monospace font matches the 50-column paper width,
        // so the page is at least one receipt line wide.
        StringBuilder ruler = new StringBuilder();
        ruler.append("<span id='stretcher' ");
        ruler.append("style='white-space:pre; font-family:Courier,monospace; padding-left:2px; padding-right:2px;'>");
        for (int i = 0; i < 50; i++) {
            ruler.append(" ");
        }
        ruler.append("</span>");

        return ruler +
                "<br><div style='white-space:pre-wrap; font-family:Courier,monospace;'>" +
                templateResult +
                "</div>";
    }

    /**
     * Returns Receipt objects for the run's own inclusive ID range, ordered by ReceiptID and
     * without deleted receipts. It reads receiptIdFrom and receiptIdTo directly, so a collection's
     * groups are not consulted. Each ID triggers a separate Receipt.getById load.
     */
    public ArrayList getReceipts()
    {
        final long receiptIdFirst = receiptIdFrom;
        final long receiptIdLast = receiptIdTo;
        final String[] aColumns = Receipt.RECEIPT_COLUMNS;
        ArrayList list = new ArrayList();

        DBManager.cleanupCaches();

        String[] columns = { "ReceiptID" };
        String where = "ReceiptID>=" + receiptIdFirst + " AND ReceiptID<=" + receiptIdLast +
                " AND ReceiptStatusID<>" + ReceiptStatus.DELETED;

        SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
        Cursor cursor = db.query("Receipts", columns, where, null, null, null, "ReceiptID");
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                long id = !cursor.isNull(0) ? cursor.getLong(0) : -1;
                Receipt receipt = Receipt.getById(id);
                list.add(receipt);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return list;
    }

    /**
     * Needs receiptFilter built beforehand. One TaxSummary per rate: rate holds the tax
     * percentage, net the net including deposit, tax the tax, gross net plus tax, and label the
     * payment method or the cash label. Example: 19 % on net 100.00 gives tax 19.00 and gross
     * 119.00.
     */
    public ArrayList getTaxSummary(boolean perPaymentMethod) {
        ArrayList list = new ArrayList();

        String where = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND rp.PosType=0" +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND rp.Status<>" + ReceiptStatus.CANCELED +
                " AND rp.Status<>" + ReceiptStatus.DELETED;

        // Net and tax here include the deposit per unit, unlike generate's sumTax, which uses the
        // sales price alone.
        String[] columns = new String[] {
                "rp.TaxPercentage",
                "SUM(rp.Quantity * (rp.SalesPricePerUnit + rp.DepositPricePerUnit))",
                "SUM(rp.Quantity * (rp.SalesPricePerUnit + rp.DepositPricePerUnit) * (rp.TaxPercentage / 100))",
                "MAX(r.PaymentMethod)"
        };

        String groupBy = "rp.TaxPercentage";
        String orderBy = "rp.TaxPercentage ASC";
        // Per payment method, rows are grouped by rate and method but sorted by method only, so
        // the order of rates within one method is left to SQLite.
        if (perPaymentMethod) {
            groupBy += ", r.PaymentMethod";
            orderBy = "r.PaymentMethod";
        }

        SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
        String table =  "ReceiptPositions AS rp " +
                "INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID ";
        Cursor cursor = db.query(table, columns, where, null, groupBy, null, orderBy);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                TaxSummary rec = new TaxSummary();
                rec.rate = 0;
                rec.label = "";
                rec.net = 0;
                rec.tax = 0;
                rec.gross = 0;

                rec.rate = !cursor.isNull(0) ? (double)cursor.getDouble(0) : 0;
                rec.net = !cursor.isNull(1) ? (double)cursor.getDouble(1) : 0;
                rec.tax = !cursor.isNull(2) ? (double)cursor.getDouble(2) : 0;
                rec.gross = rec.net + rec.tax;
                String pm = !cursor.isNull(3) ? cursor.getString(3) : "";

                // Without per-method grouping, MAX picks the greatest PaymentMethod within a rate.
                // The empty string sorts lowest, so a rate paid partly with a named method carries
                // that name. Only a group whose methods are all empty or NULL gets the cash label.
                rec.label = (pm.isEmpty() ? DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_paymentMethodCash) : (String)(!cursor.isNull(3) ? cursor.getString(3) : ""));

                list.add(rec);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return list;
    }

    /**
     * Allocates the next ID and takes its number from nextNumber(false) without advancing the
     * counter. It links the run named by LAST_CLOSING_RUN_ID and derives the receipt range from
     * that run's receiptIdTo. The totals stay at zero until generate or prepareFromPrevious runs.
     * The run joins cachedRuns before toggleState, so findById returns this instance afterwards;
     * simulations get an empty number and are not logged.
     */
    public static DaldaFen create(long userFilterId, boolean simulation) {
        DBManager.cleanupCaches();
        long id = ConstantsHolder.SHARED.nextEntityId(EntityType.DALDAFEN);
        DaldaFen run = new DaldaFen(id,
                simulation ? "" : nextNumber(false),
                simulation,
                userFilterId);

        // If no run matches, findById yields emptyRun, so previousId becomes -1 and the range is
        // derived from a receiptIdTo of -1.
        DaldaFen previous = findById(SettingKey.LAST_CLOSING_RUN_ID.getLong());
        run.previousId = previous.id;
        run.cashboxName = SettingKey.CASHBOX_NAME.getString();
        run.cashboxId = SettingKey.CASHBOX_ID.getLong();

        long previousReceiptIdTo = previous.receiptIdTo;
        run.receiptIdFrom = Receipt.getNext(previousReceiptIdTo).receiptId;
        run.receiptIdTo = Receipt.getPrevious(previousReceiptIdTo).receiptId;

        run.currency = SettingKey.CURRENCY.getString();

        cachedRuns.add(run);
        run.toggleState();

        if (!simulation) {
            ProtocolEntry.logCreated(id, run.getLabel(), EntityType.DALDAFEN);
        }

        return run;
    }

    /**
     * Returns frozenInstance when licensed feature 4 is absent or the service account name or
     * password is empty. Otherwise the checks run in order and the first failure wins: unclosed
     * receipts, then a warning or error from getSyncStatus, then tables still transmitting.
     * frozenInstance is also returned when the tracker has a last result and no table reports
     * transmitted items.
     */
    public static Message2 checkServices(boolean forceReenumration) {
        if (!LicenseManager.hasLicensedFeature(4) ||
                SettingKey.SERVICE_ACCOUNT_NAME.getString().length() == 0 ||
                SettingKey.SERVICE_ACCOUNT_PASSWD.getString().length() == 0) {
            return Message2.frozenInstance;
        }

        Message2 result = Message2.newInfo();
        result.setResource(R.string.txt_servicesConnected);
        result.appendResource(R.string.txt_servicesConnectedHint);

        // check for unclosed receipts
        long unclosedReceipts = Receipt.countUnclosed();
        if (unclosedReceipts > 0) {
            result.appendNewline();
            result.appendNewline();
            result.setError();
            String msg = DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_closingUnclosedReceiptsWarning);
            // $1 in the resource text is replaced with the count, so 3 unclosed receipts put 3
            // into the message.
            msg = msg.replace("$1", Long.toString(unclosedReceipts));
            result.appendText(msg);
            return result;
        }

        // check whether there is something to do
        Message2 message = ServiceSyncManager.getSyncStatus(forceReenumration);
        if (message.isWarningOrError()) {
            result.appendNewline();
            result.appendNewline();
            result.setError();
            result.appendMessage(message);
            return result;
        }

        // check whether all synchronization is finished
        SyncTracker tracker = ServiceSyncManager.getTracker();
        // A missing tracker, or one without lastResult, skips this test and falls through to the
        // still-transmitting error below.
        if (tracker != null && tracker.lastResult != null) {
            boolean ok = true;
            for (SyncState sstate : (java.util.Collection<SyncState>) tracker.statesByTable.values()) {
                if (sstate.transmitted > 0) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                return Message2.frozenInstance;
            }
        }

        result.appendNewline();
        result.appendNewline();
        result.setError();
        result.appendResource(R.string.txt_servicesSyncStillTransmitting);
        return result;
    }

    /**
     * Recomputes the range from the previous run the same way create does, then generates with a
     * single group under key 0 that carries this run's cashboxId. The group is stored in groups,
     * but with collection false the queries still use this run's own range.
     */
    public void prepareFromPrevious()
    {
        DaldaFen previousClosing = findById(previousId);
        long previousReceiptIdTo = previousClosing.receiptIdTo;
        receiptIdFrom = Receipt.getNext(previousReceiptIdTo).receiptId;
        receiptIdTo = Receipt.getPrevious(previousReceiptIdTo).receiptId;
        AppLogger.debugSpeedy("Generate closing run "+ this.id +" for receiptIDs from " + receiptIdFrom + " to " + receiptIdTo + " ...");

        HashMap groupMap = new HashMap();
        Group group = new Group();
        group.cashboxId = cashboxId;
        groupMap.put(0, group);
        generate(groupMap);
    }

    /**
     * Fills every total from the database in one pass. Each query is an aggregate without GROUP
     * BY, which returns one row even when nothing matches, so every field is overwritten on each
     * call. Set the receipt range, finalPaymentOutReceiptId and balanceSet before calling, because
     * the balance step reads them. toggleState runs at the end, but modified is not set here, so
     * execute skips the run until notifyChanged.
     */
    public void generate(HashMap groups)
    {
        DBManager.cleanupCaches();

        this.groups = groups;
        updateReceiptFilter();

        String[] columns;
        String where;
        String table;
        String where1;

        // coupon sales
        where = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND rp.PosType=0" +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND rp.Status<>" + ReceiptStatus.CANCELED +
                " AND rp.Status<>" + ReceiptStatus.DELETED +
                " AND rp.Quantity>0 AND rp.SalesPricePerUnit<>0 AND rp.ProductType = 2";

        columns = new String[] {
                "SUM(rp.Quantity * rp.SalesPricePerUnit)",
                "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100))",
                "COUNT(*)"
        };

        // Only the four ProductType 2 and 3 queries use this four-table inner join, so their
        // positions also need matching Products and Balances rows. Later queries reset the table
        // to positions and receipts only.
        table = "ReceiptPositions AS rp " +
                "INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID " +
                "INNER JOIN Products AS p ON rp.ProductID=p.ProductID " +
                "INNER JOIN Balances AS b ON rp.BalanceID=b.BalanceID";

        SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
        Cursor cursor = db.query(table, columns, where, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumCouponSalesNet = DbUtility.getDoubleOrZero(cursor, 0);
            sumCouponSalesGross = DbUtility.getDoubleOrZero(cursor, 1);
            countCouponSales = DbUtility.getIntOrZero(cursor, 2);
        }
        cursor.close();

        // coupon returns
        where1 = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND rp.PosType=0" +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND rp.Status<>" + ReceiptStatus.CANCELED +
                " AND rp.Status<>" + ReceiptStatus.DELETED +
                " AND rp.Quantity<0 AND rp.SalesPricePerUnit<>0 AND rp.ProductType = 2";

        cursor = db.query(table, columns, where1, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumCouponReturnsNet = DbUtility.getDoubleOrZero(cursor, 0);
            sumCouponReturnsGross = DbUtility.getDoubleOrZero(cursor, 1);
            countCouponReturns = DbUtility.getIntOrZero(cursor, 2);
        }
        cursor.close();

        // customer credit sales
        where = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND rp.PosType=0" +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND rp.Status<>" + ReceiptStatus.CANCELED +
                " AND rp.Status<>" + ReceiptStatus.DELETED +
                " AND rp.Quantity>0 AND rp.SalesPricePerUnit<>0 AND rp.ProductType = 3";

        cursor = db.query(table, columns, where, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumCustomerCreditSalesNet = DbUtility.getDoubleOrZero(cursor, 0);
            sumCustomerCreditSalesGross = DbUtility.getDoubleOrZero(cursor, 1);
            countCustomerCreditSales = DbUtility.getIntOrZero(cursor, 2);
        }
        cursor.close();

        // customer credit returns
        where1 = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND rp.PosType=0" +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND rp.Status<>" + ReceiptStatus.CANCELED +
                " AND rp.Status<>" + ReceiptStatus.DELETED +
                " AND rp.Quantity<0 AND rp.SalesPricePerUnit<>0 AND rp.ProductType = 3";

        cursor = db.query(table, columns, where1, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumCustomerCreditReturnsNet = DbUtility.getDoubleOrZero(cursor, 0);
            sumCustomerCreditReturnsGross = DbUtility.getDoubleOrZero(cursor, 1);
            countCustomerCreditReturns = DbUtility.getIntOrZero(cursor, 2);
        }
        cursor.close();

        where = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND rp.PosType=0" +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND rp.Status<>" + ReceiptStatus.CANCELED +
                " AND rp.Status<>" + ReceiptStatus.DELETED +
                " AND rp.Quantity>0 AND rp.SalesPricePerUnit<>0 AND rp.ProductType NOT IN (2,3)";

        columns = new String[] {
                "SUM(rp.Quantity * rp.SalesPricePerUnit)",
                "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100))",
                "COUNT(*)"
        };
        table = "ReceiptPositions AS rp " +
                "INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID ";

        cursor = db.query(table, columns, where, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumSalesNet = DbUtility.getDoubleOrZero(cursor, 0);
            sumSalesGross = DbUtility.getDoubleOrZero(cursor, 1);
            countSales = DbUtility.getIntOrZero(cursor, 2);
        }
        cursor.close();

        // The same aggregate, restricted to receipts whose PaymentMethod is the empty string.
        where1 = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND rp.PosType=0" +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND rp.Status<>" + ReceiptStatus.CANCELED +
                " AND rp.Status<>" + ReceiptStatus.DELETED +
                " AND rp.Quantity>0 AND rp.SalesPricePerUnit<>0 AND r.PaymentMethod=''";
        columns = new String[] {
                "SUM(rp.Quantity * rp.SalesPricePerUnit)",
                "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100))",
                "COUNT(*)"
        };
        cursor = db.query(table, columns, where1, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumSalesCashNet = DbUtility.getDoubleOrZero(cursor, 0);
            sumSalesCashGross = DbUtility.getDoubleOrZero(cursor, 1);
            countSalesCash = DbUtility.getIntOrZero(cursor, 2);
        }
        cursor.close();

        where1 = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND rp.PosType=0" +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND rp.Status<>" + ReceiptStatus.CANCELED +
                " AND rp.Status<>" + ReceiptStatus.DELETED +
                " AND rp.Quantity<0 AND rp.SalesPricePerUnit<>0 AND rp.ProductType NOT IN (2,3)";
        columns = new String[] {
                "SUM(rp.Quantity * rp.SalesPricePerUnit)",
                "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100))",
                "COUNT(*)"
        };

        cursor = db.query(table, columns, where1, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumReturnsNet = DbUtility.getDoubleOrZero(cursor, 0);
            sumReturnsGross = DbUtility.getDoubleOrZero(cursor, 1);
            countReturns = DbUtility.getIntOrZero(cursor, 2);
        }
        cursor.close();

        where1 = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND rp.PosType=0" +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND rp.Status<>" + ReceiptStatus.CANCELED +
                " AND rp.Status<>" + ReceiptStatus.DELETED +
                " AND rp.Quantity<0 AND rp.SalesPricePerUnit<>0 AND r.PaymentMethod=''";
        columns = new String[] {
                "SUM(rp.Quantity * rp.SalesPricePerUnit)",
                "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100))",
                "COUNT(*)"
        };
        cursor = db.query(table, columns, where1, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumReturnsCashNet = DbUtility.getDoubleOrZero(cursor, 0);
            sumReturnsCashGross = DbUtility.getDoubleOrZero(cursor, 1);
            countReturnsCash = DbUtility.getIntOrZero(cursor, 2);
        }
        cursor.close();

        // Cancellations drop the PAYED_READONLY and position-status filters and take any position
        // on a canceled receipt, or any canceled position, whatever its quantity sign.
        where1 = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND rp.PosType=0" +
                " AND (r.ReceiptStatusID=" + ReceiptStatus.CANCELED + " OR rp.Status=" + ReceiptStatus.CANCELED + ")";
        columns = new String[] {
                "SUM(rp.Quantity * rp.SalesPricePerUnit)",
                "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100))",
                "COUNT(*)"
        };
        cursor = db.query(table, columns, where1, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumCancelationsNet = DbUtility.getDoubleOrZero(cursor, 0);
            sumCancelationsGross = DbUtility.getDoubleOrZero(cursor, 1);
            countCancelations = DbUtility.getIntOrZero(cursor, 2);
        }
        cursor.close();

        where1 = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND rp.PosType=0" +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND rp.Status<>" + ReceiptStatus.CANCELED +
                " AND rp.Status<>" + ReceiptStatus.DELETED + " AND rp.ProductType NOT IN (2,3)";

        // Tax per position is quantity × unit price × rate / 100, without deposit: 3 × 5.00 at 7
        // gives 1.05.
        columns = new String[] {
                "SUM(rp.Quantity * rp.SalesPricePerUnit * (rp.TaxPercentage / 100))"
        };
        cursor = db.query(table, columns, where1, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumTax = DbUtility.getDoubleOrZero(cursor, 0);
        }
        cursor.close();

        // Appending to the tax clause keeps every earlier condition and narrows it to cash
        // receipts.
        where1 = where1 + " AND r.PaymentMethod=''";
        cursor = db.query(table, columns, where1, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumTaxCash = DbUtility.getDoubleOrZero(cursor, 0);
        }
        cursor.close();

        where1 = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND rp.PosType=0" +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND rp.Status<>" + ReceiptStatus.CANCELED +
                " AND rp.Status<>" + ReceiptStatus.DELETED + " AND rp.ProductType=2";

        // The single tax column is still in columns, so the coupon and customer credit tax queries
        // reuse it.
        cursor = db.query(table, columns, where1, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumCouponTax = DbUtility.getDoubleOrZero(cursor, 0);
        }
        cursor.close();


        where1 = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND rp.PosType=0" +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND rp.Status<>" + ReceiptStatus.CANCELED +
                " AND rp.Status<>" + ReceiptStatus.DELETED + " AND rp.ProductType=3";

        cursor = db.query(table, columns, where1, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumCustomerCreditTax = DbUtility.getDoubleOrZero(cursor, 0);
        }
        cursor.close();



        where = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND rp.PosType=0" +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND rp.Status<>" + ReceiptStatus.CANCELED +
                " AND rp.Status<>" + ReceiptStatus.DELETED;

        // The columns are net deposit, gross deposit with TaxPercentage, and the summed quantity.
        // The sign of DepositPricePerUnit separates invoiced deposit from returned deposit.
        columns = new String[] {
                "SUM(rp.Quantity * rp.DepositPricePerUnit)",
                "SUM(rp.Quantity * rp.DepositPricePerUnit * (1 + rp.TaxPercentage / 100))",
                "SUM(rp.Quantity)"

        };
        cursor = db.query(table, columns, where + " AND rp.DepositPricePerUnit > 0", null, null, null, null);
        if (cursor.moveToFirst()) {
            sumDepositInvoicedNet = DbUtility.getDoubleOrZero(cursor, 0);
            sumDepositInvoicedGross = DbUtility.getDoubleOrZero(cursor, 1);
            // Example: returned positions with quantities 2 and 1 at -0.25 deposit give net -0.75
            // and count 3, the absolute value of the summed quantity.
            countDepositInvoiced = Math.abs(DbUtility.getDoubleOrZero(cursor, 2));
        }
        cursor.close();

        cursor = db.query(table, columns, where + " AND rp.DepositPricePerUnit < 0", null, null, null, null);
        if (cursor.moveToFirst()) {
            sumDepositReturnedNet = DbUtility.getDoubleOrZero(cursor, 0);
            sumDepositReturnedGross = DbUtility.getDoubleOrZero(cursor, 1);
            countDepositReturned = Math.abs(DbUtility.getDoubleOrZero(cursor, 2));
        }
        cursor.close();

        cursor = db.query(table, columns, where + " AND r.PaymentMethod=''", null, null, null, null);
        if (cursor.moveToFirst()) {
            // Only the gross column is kept for cash. This query has no sign filter, so invoiced
            // and returned deposit on cash receipts net out against each other here.
            sumDepositCash = DbUtility.getDoubleOrZero(cursor, 1);
        }
        cursor.close();

        // Returned deposit gross is negative, so this is the net deposit: 1.50 invoiced and -0.75
        // returned give 0.75.
        sumDeposit = sumDepositInvoicedGross + sumDepositReturnedGross;

        // payments in
        where1 = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND r.ReceiptID<>" + finalPaymentOutReceiptId +
                " AND rp.PosType=2" +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND rp.Status<>" + ReceiptStatus.CANCELED +
                " AND rp.Status<>" + ReceiptStatus.DELETED +
                " AND rp.SalesPricePerUnit>0";

        columns = new String[] {
                "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100))",
                "COUNT(*)"
        };
        cursor = db.query(table, columns, where1, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumPaymentsIn = DbUtility.getDoubleOrZero(cursor, 0);
            countPaymentsIn = DbUtility.getIntOrZero(cursor, 1);
        }
        cursor.close();

        // payments out
        where1 = receiptFilter +
                " AND r.ReceiptID<>" + finalPaymentOutReceiptId +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND rp.PosType=2" +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND rp.Status<>" + ReceiptStatus.CANCELED +
                " AND rp.Status<>" + ReceiptStatus.DELETED +
                " AND rp.SalesPricePerUnit<0";

        columns = new String[] {
                "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100))",
                "COUNT(*)"
        };
        cursor = db.query(table, columns, where1, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumPaymentsOut = DbUtility.getDoubleOrZero(cursor, 0);
            countPaymentsOut = DbUtility.getIntOrZero(cursor, 1);
        }
        cursor.close();


        // transitItems
        where1 = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND rp.PosType=4" +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND rp.Status<>" + ReceiptStatus.CANCELED +
                " AND rp.Status<>" + ReceiptStatus.DELETED;

        columns = new String[] {
                "SUM(rp.Quantity * rp.SalesPricePerUnit)",
                "COUNT(*)"
        };
        cursor = db.query(table, columns, where1, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumTransitItemsNet = DbUtility.getDoubleOrZero(cursor, 0);
            countTransitItems = DbUtility.getIntOrZero(cursor, 1);
        }
        cursor.close();

        where1 = where1 + " AND r.PaymentMethod=''";

        cursor = db.query(table, columns, where1, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumTransitItemsCashNet = DbUtility.getDoubleOrZero(cursor, 0);
        }
        cursor.close();


        // change and tip
        table = "Receipts AS r";

        where1 = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND r.PaymentMethod<>''";
        columns = new String[] {
                "SUM(r.AmountChange)",
        };
        cursor = db.query(table, columns, where1, null, null, null, null);
        if (cursor.moveToFirst()) {
            // The sign is flipped: a change total of 5.00 on receipts with a non-empty
            // PaymentMethod enters balanceCalc as -5.00.
            sumChangeCash = -DbUtility.getDoubleOrZero(cursor, 0);
        }
        cursor.close();


        // The tip is amountTip when stored, otherwise amount given minus gross rounded to cents
        // minus change. The tiny addend lifts a half-cent gross stored a hair below its decimal
        // value, so 47.505 rounds to 47.51: 50.00 given, gross 47.505 and change 2.00 yield 0.49.
        // Derived tips count only from 0.01 upward; negative tips count only when amountTip itself
        // is at most -0.01.
        where1 = receiptFilter +
                (filterUserId != -1 ? CommonUtils.concatWithLong(filterUserId, " AND r.ChangedUserID=") : "") +
                " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
                " AND (IFNULL(r.amountTip, r.AmountGiven - ROUND(r.AmountSumGross + 0.00001,2) - r.AmountChange) >= 0.01 OR r.amountTip <= -0.01)";
        // One string holding two expressions, so the cursor returns two columns: 0 is the receipt
        // count and 1 is the tip sum.
        columns = new String[] {
                "COUNT(r.ReceiptID), SUM(IFNULL(r.amountTip, r.AmountGiven - ROUND(r.AmountSumGross + 0.00001,2) - r.AmountChange))",
        };
        cursor = db.query(table, columns, where1, null, null, null, null);
        if (cursor.moveToFirst()) {
            countTip = DbUtility.getIntOrZero(cursor, 0);
            sumTip = DbUtility.getDoubleOrZero(cursor, 1);
        }
        cursor.close();

        where1 = where1 + " AND r.PaymentMethod=''";
        cursor = db.query(table, columns, where1, null, null, null, null);
        if (cursor.moveToFirst()) {
            sumTipCash = DbUtility.getDoubleOrZero(cursor, 1);
        }
        cursor.close();


        // Expected cash is the previous closing balance plus every cash-side total. Example: 100
        // previous, 250 cash sales, -20 cash returns, 3 cash deposit, 50 paid in, -30 paid out, 2
        // tip and -5 change give 350. A collection removes its members' final payouts from
        // sumPaymentsOut: -80 paid out with -50 of member payouts counts as -30.
        balanceCalc = getPreviousBalanceNew() +
                sumSalesCashGross +
                sumReturnsCashGross +
                sumDepositCash +
                sumPaymentsIn +
                (collection ? sumPaymentsOut - getSumFinalPaymentOut() : sumPaymentsOut) +
                sumTransitItemsCashNet +
                sumTipCash + 
                sumChangeCash;
        balanceOffset = -balanceCalc;

        // Runs after balanceCalc, so the refreshed final payout affects only balanceNew. A counted
        // 350 and a payout receipt grossing -300 leave 50 for the next run.
        sumFinalPaymentOut = Receipt.getById(finalPaymentOutReceiptId).getAmountSumGross();
        balanceNew = balanceSet + sumFinalPaymentOut;

        // The context fields come from the settings at generation time, and the same current
        // country fills both the company and the location. If building the JSON throws, the error
        // is logged and contextData keeps its previous text.
        try {
            JSONObject closingData = new JSONObject();
            closingData.put("installedVersionCode", 40402000);
            closingData.put("installedVersionName", "4.4.20");
            closingData.put("appTitle", LicenseManager.getEditionName());

            closingData.put("companyName", SettingKey.COMPANY_NAME.getString());
            closingData.put("companyStreet", SettingKey.COMPANY_STREET.getString());
            closingData.put("companyPostalCode", SettingKey.COMPANY_POSTALCODE.getString());
            closingData.put("companyCity", SettingKey.COMPANY_CITY.getString());
            closingData.put("companyCountryCode", Country.getCurrent().isoAlpha2);
            closingData.put("companyCountryText", Country.getCurrent().getDisplayName(DbUtility.requireContext()));
            closingData.put("companyFiscalTaxID", SettingKey.COMPANY_FISCALTAXID.getString());
            closingData.put("companyVATNumber", SettingKey.COMPANY_VATNUMBER.getString());

            closingData.put("cashboxLocationName", SettingKey.CASHBOX_LOCATION_NAME.getString());
            closingData.put("cashboxLocationStreet", SettingKey.CASHBOX_LOCATION_STREET.getString());
            closingData.put("cashboxLocationPostalCode", SettingKey.CASHBOX_LOCATION_POSTALCODE.getString());
            closingData.put("cashboxLocationCity", SettingKey.CASHBOX_LOCATION_CITY.getString());
            closingData.put("cashboxLocationCountryCode", Country.getCurrent().isoAlpha2);
            closingData.put("cashboxLocationCountryText", Country.getCurrent().getDisplayName(DbUtility.requireContext()));

            contextData = closingData.toString();
        } catch (Exception ex) {
            AppLogger.errorException("DaldaFen.generate: error when writing contextData.", ex);
        }

        toggleState();
    }

    /**
     * A single run yields a plain range condition. A collection wraps one parenthesised range per
     * member run and joins them with OR, e.g. ((r.ReceiptID >= 1 AND r.ReceiptID <= 10) OR
     * (r.ReceiptID >= 11 AND r.ReceiptID <= 20)). The outer parentheses stop the OR from binding
     * with the AND clauses that callers append.
     */
    public void updateReceiptFilter()
    {
        receiptFilter.setLength(0);
        if (collection) {
            receiptFilter.append("(");
            for (Object value : groups.values()) {
                Group group = (Group) value;
                for (int i = 0; i < group.closings.size(); i++) {
                    // A length above 1 means a range already follows the opening parenthesis, so
                    // no OR is placed before the first range.
                    if (receiptFilter.length() > 1) {
                        receiptFilter.append(" OR ");
                    }
                    receiptFilter
                            .append("(r.ReceiptID >= ")
                            .append(group.closings.get(i).receiptIdFrom)
                            .append(" AND r.ReceiptID <= ")
                            .append(group.closings.get(i).receiptIdTo)
                            .append(")");
                }
            }
            receiptFilter.append(")");
        } else {
            receiptFilter.append("r.ReceiptID >= ").append(receiptIdFrom).append(" AND r.ReceiptID <= ").append(receiptIdTo);
        }
    }



    /**
     * Shared sentinel returned for missing runs, with id -1, an empty number and simulation true,
     * so execute never writes it as constructed. It is built in a static initializer, so loading
     * the class already reads the business-day setting and the current user. Its fields are public
     * and mutable, so a write through it affects every caller that received it.
     */
    public static final DaldaFen emptyRun = new DaldaFen(-1, "", true, -1);


    /**
     * Collection takes precedence over simulation, so a simulated collection still uses the
     * collection form.
     */
    public PrintForm getPrintForm()
    {
        PrintForm form;
        if (collection) {
            form = PrintFormType.CLOSING_RUN_COLLECTION.getForm();
        } else if (simulation) {
            form = PrintFormType.CLOSING_RUN_SIM.getForm();
        } else {
            form = PrintFormType.CLOSING_RUN.getForm();
        }
        return form;
    }

    /**
     * Recipient, subject and body each come from printerConfig when it supplies a non-empty value,
     * otherwise from settings. The default subject is the cashbox name, the closing label with the
     * number or the simulation label, the dated label, and currentDay passed to j with
     * dotDateTimeMinutes. Attachments come from buildClosingExportFiles and are sent through the
     * service server with the account settings. A warning or error from sending is returned
     * unchanged.
     */
    public Message2 sendEmail(Context context, PdfPrinterConfig printerConfig)
    {
        try
        {
            String recipientEmails;
            if (printerConfig != null && printerConfig.recipient != null && !printerConfig.recipient.isEmpty()) {
                recipientEmails = printerConfig.recipient;
            } else {
                recipientEmails = SettingKey.DALDAFEN_SEND_EMAIL_ADDRESS.getString();
            }

            String subjectString;
            if (printerConfig != null && !printerConfig.getSubject().isEmpty()) {
                subjectString = printerConfig.getSubject();
            } else {
                StringBuilder subjects = new StringBuilder();
                subjects.append(getCashboxName());
                subjects.append(" ");
                if (!simulation) {
                    subjects.append(DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_closing)).append(" ").append(number);
                } else {
                    subjects.append(DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_closingSim));
                }
                subjects.append(" ");
                subjects.append(DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_dated));
                subjects.append(" ");
                subjects.append(currentDay.j(Utility.dotDateTimeMinutes));
                subjectString = subjects.toString();
            }

            String bodyText;
            if (printerConfig != null && !printerConfig.getText().isEmpty()) {
                bodyText = printerConfig.getText();
            } else {
                // The default body is HEADER_TEXT, a blank line, then the subject.
                bodyText = SettingKey.HEADER_TEXT.getString() + "\n\n" + subjectString;
            }

            // build list of attachments
            ArrayList fileList = CashboxUtils.buildClosingExportFiles(context, this, printerConfig);

            // send via the service server
            Message2 sendResult = app.network.CommonUtils.sendMailViaServer(DbUtility.requireContext(),
                    SettingKey.SERVICE_SERVER_BASEURL.getString(),
                    SettingKey.TRUSTED_SERVER_CERTIFICATES.getString(),
                    SettingKey.SERVICE_ACCOUNT_NAME.getString(),
                    SettingKey.SERVICE_ACCOUNT_PASSWD.getString(),
                    SettingKey.APP_UUID.getString(),
                    SettingKey.EMAIL_SENDER_ADDRESS.getString(),
                    recipientEmails,
                    null,
                    subjectString,
                    bodyText,
                    null,
                    app.network.CommonUtils.makeAttachments(fileList));
            if (sendResult.isWarningOrError()) {
                return sendResult;
            }

            Message2 successMsg = Message2.newInfo();
            // $1 in the resource text becomes the recipient string.
            successMsg.setText(DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_emailSent).replace("$1", recipientEmails));
            return successMsg;
        } catch (Exception ex) {
            // Any exception becomes an error message naming the recipients, the exception class
            // and its message. The recipient is recomputed because the try block's variable is out
            // of scope here.
            String recipientEmails;
            if (printerConfig != null && printerConfig.recipient != null && !printerConfig.recipient.isEmpty()) {
                recipientEmails = printerConfig.recipient;
            } else {
                recipientEmails = SettingKey.DALDAFEN_SEND_EMAIL_ADDRESS.getString();
            }

            Message2 errorMsg = Message2.newError();
            StringBuilder errorBuilder = new StringBuilder();
            errorBuilder.append(DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_emailSendError).replace("$1", recipientEmails));
            errorBuilder.append(" ");
            errorBuilder.append(ex.getClass());
            errorBuilder.append(" ");
            errorBuilder.append(ex.getMessage());
            errorMsg.setText(errorBuilder.toString());
            return errorMsg;
        }
    }

    /**
     * Expects receipt.second to be a list of PriceLine, and line.count must be an integer type or
     * %4d throws. A line with unit 2.00 and count 15 prints as "  2.00 x   15 =    30.00". The
     * footer is indented 14 spaces and is 10 wide, which lines up with the 24-character lines. The
     * printed total is receipt.sumWeights(), not a sum computed here, and String.format uses the
     * default locale's decimal separator.
     */
    public void setReceiptCart(TypedHolder receipt)
    {
        this.receiptCart = receipt;
        if (receipt == null) {
            this.moneyCountProtocol = "";
        } else {
            StringBuilder countString = new StringBuilder();
            for (Object value : (ArrayList) receipt.second) {
                PriceLine line = (PriceLine) value;
                countString.append(String.format("%6.2f", line.unit));
                countString.append(" x ");
                countString.append(String.format("%4d", line.count));
                countString.append(" = ");
                countString.append(String.format("%8.2f", line.unit * line.count));
                countString.append("\n");
            }
            countString.append("              ----------\n");
            countString.append("              ").append(String.format("%10.2f", receipt.sumWeights())).append("\n");
            moneyCountProtocol = countString.toString();
        }
    }

    // ##########################################################################################################
    //  PendingTask implementation
    // ##########################################################################################################

    @Override
    public final long getId() {
        return id;
    }

    @Override
    public final EntityType getKind() {
        return EntityType.DALDAFEN;
    }

    @Override
    public final String getLabel() {
        // A simulation run has an empty number, so its label is the closing label followed by a
        // space.
        return DbUtility.requireContext().getString(R.string.lbl_closing) + " " + number;
    }

    /**
     * Does nothing for a run that is already DELETED. Otherwise it cancels the final payout
     * receipt when one is found, logs the cancellation, sets DELETED and calls toggleState.
     * modified is not set here, so the new status reaches the database through execute only once
     * notifyChanged has flagged the run.
     */
    @Override
    public final void cancel() {
        if (status == ReceiptStatus.DELETED) {
            return;
        }

        // check and cancel final payment out receipt
        Receipt finalPayment = Receipt.getById(finalPaymentOutReceiptId);
        if (finalPayment != null && finalPayment.receiptId != -1) {
            finalPayment.cancel();
        }

        ProtocolEntry.log(id, getLabel(),
                DbUtility.requireContext().getString(R.string.lbl_canceled), EntityType.DALDAFEN);
        status = ReceiptStatus.DELETED;
        toggleState();
    }

    /**
     * Writes the whole run in two steps: insert-or-ignore creates a row holding only the ID, then
     * one UPDATE sets every column, so new and existing runs take the same path. Strings pass
     * through sqlEscape and numbers through Java's text form, so counts written via
     * Double.toString arrive as 3.0. A SQLException is logged and swallowed, and modified stays
     * true afterwards.
     */
    @Override
    public final void execute() {
        final long runId = id;

        if (simulation) {
            return;
        }
        if (!modified) {
            return;
        }

        try {
            ContentValues cv = new ContentValues();
            cv.put("DaldaFenID", runId);

            SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
            db.insertWithOnConflict("ClosingRuns", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

            // The Snapshot supplies ChangedDateTimeUTC and IsChangedLocally, the same pair
            // fromCursor reads into state.
            Snapshot snap = state.get();

            String stmt = "UPDATE ClosingRuns SET " +
                    "DaldaFenDateTime='" + currentDay.j(CashboxDbHelper.timestampMillisFormat) + "', " +
                    "DaldaFenNumber=" + Utility.sqlEscape(number) + ", " +
                    "PreviousDaldaFenID=" + previousId + ", " +
                    "UserID=" + userId + ", " +
                    "ReceiptIDFrom=" + receiptIdFrom + ", " +
                    "ReceiptIDTo=" + receiptIdTo + ", " +
                    "MemoText=" + Utility.sqlEscape(memoText) + ", " +
                    "Currency=" + Utility.sqlEscape(currency) + ", " +
                    "CountSales=" + countSales + ", " +
                    "SumSalesNet=" + sumSalesNet + ", " +
                    "SumSalesGross=" + sumSalesGross + ", " +
                    "CountSalesCash=" + countSalesCash + ", " +
                    "SumSalesCashNet=" + sumSalesCashNet + ", " +
                    "SumSalesCashGross=" + sumSalesCashGross + ", " +
                    "CountReturns=" + countReturns + ", " +
                    "SumReturnsNet=" + sumReturnsNet + ", " +
                    "SumReturnsGross=" + sumReturnsGross + ", " +
                    "CountReturnsCash=" + countReturnsCash + ", " +
                    "SumReturnsCashNet=" + sumReturnsCashNet + ", " +
                    "SumReturnsCashGross=" + sumReturnsCashGross + ", " +
                    "CountCancelations=" + countCancelations + ", " +
                    "SumCancelationsNet=" + sumCancelationsNet + ", " +
                    "SumCancelationsGross=" + sumCancelationsGross + ", " +
                    "SumTax=" + sumTax + ", " +
                    "SumTaxCash=" + sumTaxCash + ", " +
                    "SumDeposit=" + sumDeposit + ", " +
                    "SumDepositCash=" + sumDepositCash + ", " +
                    "SumChangeCash=" + sumChangeCash + ", " +
                    "CountPaymentsIn=" + Double.toString(countPaymentsIn) + ", " +
                    "SumPaymentsIn=" + sumPaymentsIn + ", " +
                    "CountPaymentsOut=" + Double.toString(countPaymentsOut) + ", " +
                    "SumPaymentsOut=" + sumPaymentsOut + ", " +
                    "SumFinalPaymentOut=" + sumFinalPaymentOut + ", " +
                    "FinalPaymentOutReceiptID=" + finalPaymentOutReceiptId + ", " +
                    "BalanceCalc=" + balanceCalc + ", " +
                    "BalanceSet=" + balanceSet + ", " +
                    "BalanceNew=" + balanceNew + ", " +
                    "CountDepositInvoiced=" + countDepositInvoiced + ", " +
                    "SumDepositInvoicedNet=" + sumDepositInvoicedNet + ", " +
                    "SumDepositInvoicedGross=" + sumDepositInvoicedGross + ", " +
                    "CountDepositReturned=" + countDepositReturned + ", " +
                    "SumDepositReturnedNet=" + sumDepositReturnedNet + ", " +
                    "SumDepositReturnedGross=" + sumDepositReturnedGross + ", " +
                    "Status=" + status.code + ", " +
                    "ChangedDateTimeUTC='" + Utility.formatDateTimeMillisUtc(snap.stamp) + "', " +
                    "IsChangedLocally=" + snap.revision + ", " +
                    "CashboxName=" + Utility.sqlEscape(cashboxName) + ", " +
                    "CountTip=" + countTip + ", " +
                    "SumTip=" + sumTip + ", " +
                    "SumTipCash=" + sumTipCash + ", " +
                    "MoneyCountProtocol=" + Utility.sqlEscape(moneyCountProtocol) + ", " +
                    "CountTransitItems=" + countTransitItems + ", " +
                    "SumTransitItemsNet=" + sumTransitItemsNet + ", " +
                    "SumTransitItemsCashNet=" + sumTransitItemsCashNet + ", " +
                    "ContextData=" + Utility.sqlEscape(contextData) + ", " +
                    "CashboxID=" + cashboxId + ", " +
                    "SumCouponTax=" + sumCouponTax + ", " +
                    "CountCouponSales=" + countCouponSales + ", " +
                    "SumCouponSalesNet=" + sumCouponSalesNet + ", " +
                    "SumCouponSalesGross=" + sumCouponSalesGross + ", " +
                    "CountCouponReturns=" + countCouponReturns + ", " +
                    "SumCouponReturnsNet=" + sumCouponReturnsNet + ", " +
                    "SumCouponReturnsGross=" + sumCouponReturnsGross + ", " +
                    "SumCustomerCreditTax=" + sumCustomerCreditTax + ", " +
                    "CountCustomerCreditSales=" + countCustomerCreditSales + ", " +
                    "SumCustomerCreditSalesNet=" + sumCustomerCreditSalesNet + ", " +
                    "SumCustomerCreditSalesGross=" + sumCustomerCreditSalesGross + ", " +
                    "CountCustomerCreditReturns=" + countCustomerCreditReturns + ", " +
                    "SumCustomerCreditReturnsNet=" + sumCustomerCreditReturnsNet + ", " +
                    "SumCustomerCreditReturnsGross=" + sumCustomerCreditReturnsGross + ", " +
                    "BusinessDay='" + Utility.formatDateTimeOrNull(businessDay != null ? businessDay.B() : null, Utility.isoDateTime, true) + "' " +
                    "WHERE DaldaFenID=" + runId;
            db.execSQL(stmt);

        } catch (SQLException ex) {
            AppLogger.wtfException("DaldaFen.SaveToDB: failed.", ex);
        }
    }

    // ##########################################################################################################
    //  accessors under the names the callers use
    // ##########################################################################################################

    public static final String[] COLUMNS = columnNames;
    /**
     * Both aliases reference the columnNames array itself, so writing an element through either
     * one changes the order fromCursor relies on.
     */
    public static final String[] CLOSING_RUN_COLUMNS = columnNames;

    /**
     * Same result as getReceiptRanges, including its newest-first ordering requirement.
     */
    public static HashMap groupContiguous(ArrayList<DaldaFen> runs) {
        return getReceiptRanges(runs);
    }

    // marks the run as changed and queues it for writing
    public void notifyChanged() {
        modified = true;
        toggleState();
    }

    /**
     * Only flags the run; the database write happens later, in execute.
     */
    public void save() {
        notifyChanged();
    }

    /**
     * Does not call generate: the totals stay as they are and the run is only flagged.
     */
    public void recalculate() {
        notifyChanged();
    }

    /**
     * Delegates to setReceiptCart, which rebuilds moneyCountProtocol from the given cart.
     */
    public void setMoneyCount(TypedHolder moneyCount) {
        setReceiptCart(moneyCount);
    }

    public TypedHolder getReceiptCart() {
        return receiptCart;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Returns the currency setting text itself, the same value as getCurrency.
     */
    public String getCurrencySymbol() {
        return currency;
    }

    public double getBalanceCalc() {
        return balanceCalc;
    }

    public double getCalculated() {
        return balanceCalc;
    }

    public double getBalanceSet() {
        return balanceSet;
    }

    /**
     * Returns the counted balance, not balanceCalc or balanceNew.
     */
    public double getBalance() {
        return balanceSet;
    }

    /**
     * Neither recomputes balanceNew nor flags the run; generate derives balanceNew from this
     * value.
     */
    public void setCountedBalance(double balance) {
        balanceSet = balance;
    }

    public long getFinalPaymentOutReceiptId() {
        return finalPaymentOutReceiptId;
    }

    public long getFinalPaymentReceiptId() {
        return finalPaymentOutReceiptId;
    }

    /**
     * Set this before generate: there the ID is excluded from payments in and out, and its
     * receipt's gross becomes sumFinalPaymentOut.
     */
    public void setFinalPaymentReceiptId(long receiptId) {
        finalPaymentOutReceiptId = receiptId;
    }

    /**
     * Loads the receipt again on every call.
     */
    public Receipt getFinalPaymentReceipt() {
        return Receipt.getById(finalPaymentOutReceiptId);
    }

    public String getNumber() {
        return number;
    }

    /**
     * getName and getClosingName both return the run number.
     */
    public String getName() {
        return number;
    }

    public String getClosingName() {
        return number;
    }

    public DateTime getCurrentDay() {
        return currentDay;
    }

    public long getUserId() {
        return userId;
    }

    public long getReceiptIdFrom() {
        return receiptIdFrom;
    }

    public long getReceiptIdTo() {
        return receiptIdTo;
    }

    /**
     * Aliases of getReceiptIdFrom and getReceiptIdTo.
     */
    public long getFirstReceiptId() {
        return receiptIdFrom;
    }

    public long getLastReceiptId() {
        return receiptIdTo;
    }

    /**
     * Null-safe through getMemoText, while setMemo and setMemoText store null as given.
     */
    public String getMemo() {
        return getMemoText();
    }

    public void setMemo(String memo) {
        memoText = memo;
    }

    public void setMemoText(String memo) {
        memoText = memo;
    }

    public double getSumSalesNet() {
        return sumSalesNet;
    }

    public double getSumSalesGross() {
        return sumSalesGross;
    }

    public double getSumReturnsNet() {
        return sumReturnsNet;
    }

    public double getSumReturnsGross() {
        return sumReturnsGross;
    }
}
