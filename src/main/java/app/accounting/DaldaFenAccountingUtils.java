/*
 * Turns one closing run (DaldaFen) into bookkeeping entries by querying the paid, read-only
 * receipts whose IDs lie in the run's inclusive range, and writes them to the database in one
 * transaction. createAccountingEntries drives the flow: sales and payment positions come first,
 * then tips, then cash-change and balance-difference entries, all gathered in one shared
 * AccountingEntryCollector before anything is written. Each add method only appends to that
 * collector, so calling one on its own stores nothing. The rest are thin pass-throughs for
 * starting the background service, MenuItem settings, configuration color-mode bits and broadcast
 * receiver registration.
 */
package app.accounting;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.MenuItem;

import com.brideto.cashbox.model.entities.receipts.DaldaFenAccounting$DaldaFenAccountingBackgroundService;
import com.pepperm.cashbox.demo.R;

import java.util.List;

import accounting.AccountType;
import accounting.AccountingRule;
import app.async.ReceiptStatus;
import app.db.CashboxDbHelper;
import app.dispatch3.ClockDispatcher;
import app.dispatch3.DisplayDispatcher;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.product.ProductType;
import app.receipt.DaldaFen;
import app.receipt.DaldaFenAccountingWriter;
import app.settings3.Conversions;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import app.timerecord.AppBroadcastReceiver;
import transactions.AccountingEntryCollector;
import time.DateTime;

public abstract class DaldaFenAccountingUtils {
    public static void startDaldaFenService() {
        Intent serviceIntent = new Intent(DbUtility.requireContext(), DaldaFenAccounting$DaldaFenAccountingBackgroundService.class);
        // From API 26 (O) on, a background app must use startForegroundService, and the started
        // service then has to promote itself to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DbUtility.requireContext().startForegroundService(serviceIntent);    // start as service
        } else {
            DbUtility.requireContext().startService(serviceIntent);    // start as service
        }
    }

    /**
     * Reads the accounting system setting once to choose the collector, so every entry of this run
     * uses the same chart of accounts.
     */
    public static void createAccountingEntries(DaldaFen run) {
        final int accountingTypeId = Conversions.chartFromName(SettingKey.ACCOUNTING_SYSTEM.getValue());
        DbUtility.requireContext();
        final AccountingEntryCollector entryCollector = AccountingEntryCollector.forAccountingSystem(accountingTypeId);

        addReceiptPositionEntries(run, entryCollector);
        addTipEntries(run, entryCollector);

        addCashChangeEntry(run, entryCollector);
        addBalanceDiffEntry(run, entryCollector);

        // Writing happens only after all entries are collected, so the run is stored completely or
        // not at all in one transaction; a failure is only logged and the method returns normally.
        try {
            CashboxDbHelper.runInTransaction(new DaldaFenAccountingWriter(entryCollector.entries, run));
        } catch (Exception e) {
            AppLogger.wtfException("DaldaFenAccounting.createAccountingDBEntriesForDaldaFen: Caught Exception on DaldaFenID + " + run.id + " with ", e);

        }
    }

    /**
     * Adds one tip entry per qualifying receipt; a stored tip wins, otherwise the SQL derives it
     * as given minus gross rounded to cents minus change, e.g. 20.00 - ROUND(17.495 + 0.00001, 2)
     * - 2.00 = 0.50.
     */
    public static void addTipEntries(DaldaFen taskEntity, AccountingEntryCollector entryCollector) {
        final String[] columns = new String[]{
                "r.ReceiptID",
                "r.ReceiptDateTime",
                "r.PaymentMethod",
                "IFNULL(r.amountTip, (r.AmountGiven - ROUND(r.AmountSumGross + 0.00001,2) - r.AmountChange)) AS tip",
                "r.ReceiptNumber",
                "r.ReceiptType",
                "r.ReceiptOrigin"
        };
        // The ID bounds are inclusive and only receipts in the paid, read-only status are counted.
        final String selection = "r.ReceiptID >=" + taskEntity.receiptIdFrom + " AND r.ReceiptID <=" + taskEntity.receiptIdTo + " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY;

        try (final Cursor cursor = CashboxDbHelper.getCheckedDatabase(false).query("Receipts AS r", columns, selection, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Only rows whose receipt type is 0 (or NULL, read as 0) produce tips.
                final int receiptType = cursor.isNull(5) ? 0 : cursor.getInt(5);
                if (receiptType == 0) {
                    final double tipAmount = Utility.roundTo(cursor.isNull(3) ? 0.0 : cursor.getDouble(3), 2);
                    // The threshold check uses the value rounded to cents, so a derived tip of
                    // 0.004 is dropped, while the entry is given column 3 as read.
                    if (tipAmount >= 0.01) {
                        Utility.parseDateTime(cursor.isNull(1) ? "" : cursor.getString(1), CashboxDbHelper.timestampMillisFormat, false);
                        entryCollector.addTipEntry(taskEntity.getBusinessDay(), taskEntity.getCashboxName(), taskEntity.number,
                                cursor.isNull(2) ? "" : cursor.getString(2),
                                cursor.isNull(3) ? 0.0 : cursor.getDouble(3),
                                taskEntity.id,
                                cursor.isNull(6) ? "" : cursor.getString(6));
                    }
                }
            }
        }
    }

    /**
     * Joins positions to their receipts for the same ID range and status, and dispatches each row
     * by position type: 0 becomes a sales entry, 2 a payment entry, and any other type is skipped.
     */
    public static void addReceiptPositionEntries(DaldaFen taskEntity, AccountingEntryCollector entryCollector) {
        final String[] columns = new String[]{
                "r.ReceiptID",
                "r.ReceiptDateTime",
                "r.PaymentMethod",
                "r.CustomerID",
                "rp.ProductID",
                "rp.PosTextShort",
                "(rp.Quantity * rp.SalesPricePerUnit) AS NetPrice",
                "(rp.Quantity * rp.DepositPricePerUnit) AS DepositNetPrice",
                "rp.TaxPercentage",
                "rp.PosType",
                "r.ReceiptNumber",
                "rp.ProductGroupID",
                "rp.ProductType",
                "r.ReceiptOrigin"
        };
        // Cancelled and deleted positions are excluded so they add neither revenue nor payments.
        final String selection = "r.ReceiptID >=" + taskEntity.receiptIdFrom + " AND r.ReceiptID <=" + taskEntity.receiptIdTo + " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
                + " AND rp.Status<>" + ReceiptStatus.CANCELED + " AND rp.Status<>" + ReceiptStatus.DELETED;

        try (final Cursor cursor = CashboxDbHelper.getCheckedDatabase(false).query("ReceiptPositions AS rp INNER JOIN Receipts AS r ON r.ReceiptID=rp.ReceiptID", columns, selection, null, null, null, null)) {
            while (cursor.moveToNext()) {
                final int posType = cursor.isNull(9) ? 0 : cursor.getInt(9);
                switch (posType) {
                    case 0:
                        addSalesEntry(cursor, entryCollector, taskEntity);
                        break;
                    case 2:
                        addPaymentEntry(cursor, entryCollector, taskEntity);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Adds one sales entry per position and a second entry when the position carries a deposit;
     * both come from the same cursor row, so column indexes must match the columns array of
     * addReceiptPositionEntries.
     */
    public static void addSalesEntry(
            Cursor c,
            AccountingEntryCollector entryCollector,
            DaldaFen run) {

        Utility.parseDateTime(c.isNull(1) ? "" : c.getString(1), CashboxDbHelper.timestampMillisFormat, false);
        // NULL IDs become -1 and NULL texts become empty strings, so the collector never receives
        // nulls from this row.
        final long customerId = c.isNull(3) ? -1l : c.getLong(3);

        String accountingReference = c.isNull(2) ? "" : c.getString(2);
        long productId = c.isNull(4) ? -1l : c.getLong(4);
        long productGroupId = c.isNull(11) ? -1l : c.getLong(11);
        String productName = c.isNull(5) ? "" : c.getString(5);

        final double amountNet = c.isNull(6) ? 0.0 : c.getDouble(6);

        final ProductType productType = ProductType.fromCode(c.isNull(12) ? 0 : c.getInt(12));
        String receiptText;
        // Product types with ordinal 2 or 3 get redemption or top-up labels; all others get sales
        // return or revenue labels, and the sign of the net amount picks between the two.
        switch (productType.ordinal()) {
            case 2:
            case 3:
                if (amountNet < 0) receiptText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_redemptions);
                else receiptText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_upvalues);
                break;
            default:
                if (amountNet < 0) receiptText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_salesReturn);
                else receiptText = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_accountingRevenue);
                break;
        }
        // The amount passed to the collector is the net price column, quantity times sales price
        // per unit.
        double amountTax = c.isNull(6) ? 0.0 : c.getDouble(6);
        double taxPercentage = c.isNull(8) ? 0.0 : c.getDouble(8);
        int chargingType = c.isNull(12) ? 0 : c.getInt(12);
        long daldaFenId = run.id;
        String receiptOrigin = c.isNull(13) ? "" : c.getString(13);

        entryCollector.addSalesEntry(run.getBusinessDay(), run.getCashboxName(), run.number, accountingReference,
        customerId, productId, productGroupId, productName, receiptText, amountTax, taxPercentage, chargingType, daldaFenId, receiptOrigin);

        double depositAmount = c.isNull(7) ? 0.0 : c.getDouble(7);
        // The deposit entry reuses the row's reference, customer, product and tax data, but is
        // labelled as deposit and uses quantity times deposit price, e.g. 6 x 0.25 = 1.50.
        if (depositAmount != 0.0) {
            Utility.parseDateTime(c.isNull(1) ? "" : c.getString(1), CashboxDbHelper.timestampMillisFormat, false);

            entryCollector.addSalesEntry(run.getBusinessDay(), run.getCashboxName(), run.number,
                    c.isNull(2) ? "" : c.getString(2),
                    c.isNull(3) ? -1 : c.getLong(3),
                    c.isNull(4) ? -1 : c.getLong(4),
                    c.isNull(11) ? -1 : c.getLong(11),
                    c.isNull(5) ? "" : c.getString(5),
                    DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_deposit),
                    c.isNull(7) ? 0.0 : c.getDouble(7),
                    c.isNull(8) ? 0.0 : c.getDouble(8),
                    c.isNull(12) ? 0 : c.getInt(12),
                    run.id,
                    c.isNull(13) ? "" : c.getString(13));

        }
    }


    /**
     * Books a payment position against the cash account for the receipt's origin; the credit
     * account depends on whether this receipt is the run's final payment-out and on the sign of
     * the amount.
     */
    public static void addPaymentEntry(
            Cursor c,
            AccountingEntryCollector entryCollector,
            DaldaFen run) {

        final double amountGiven = c.isNull(6) ? 0.0 : c.getDouble(6);
        final double taxPercentage = c.isNull(8) ? 0.0 : c.getDouble(8);
        String paymentText = c.isNull(5) ? "" : c.getString(5);
        final long receiptId = c.isNull(0) ? -1l : c.getLong(0);
        String keywordSuffix = "";

        final String receiptOrigin = c.isNull(13) ? "" : c.getString(13);
        boolean invertValue = false;

        // The final payment-out receipt is booked at face value to its own account whatever its
        // sign; only a zero amount is skipped.
        if (receiptId == run.finalPaymentOutReceiptId) {
            if (amountGiven != 0.0) {
                Utility.parseDateTime(c.isNull(1) ? "" : c.getString(1), CashboxDbHelper.timestampMillisFormat, false);
                int debitAccount = AccountingEntryCollector.paymentAccountNumber(PaymentMethod.CASH, receiptOrigin);
                int creditAccount = AccountType.PAYMENT_OUT_FINAL.getAccountNumber();
                double amount = amountGiven;
                String addInfoToExport = "" + paymentText;
                entryCollector.addEntry(run.getBusinessDay(), debitAccount, creditAccount, amount, run.getCashboxName(),
                        run.number, addInfoToExport, false, run.id);
            }
        } else {
            if (amountGiven > 0.0) { //Payment In
                Utility.parseDateTime(c.isNull(1) ? "" : c.getString(1), CashboxDbHelper.timestampMillisFormat, false);
                int debitAccount = AccountingEntryCollector.paymentAccountNumber(PaymentMethod.CASH, receiptOrigin);

                int creditAccount = AccountType.PAYMENT_IN.getAccountNumber();
                // Stored amounts are net, so tax is added back: 100.00 at 19% becomes (0.19 + 1) x
                // 100.00 = 119.00.
                double amount = (taxPercentage / 100.0 + 1.0) * amountGiven;
                String addInfoToExport = String.format("%s, %s", DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_paymentIn), paymentText);
                entryCollector.addEntry(run.getBusinessDay(), debitAccount, creditAccount, amount, run.getCashboxName(),
                        run.number, addInfoToExport, false, run.id);
            } else if (amountGiven < 0.0) { //Payment Out
                Utility.parseDateTime(c.isNull(1) ? "" : c.getString(1), CashboxDbHelper.timestampMillisFormat, false);
                // Payments out are always labelled as cash here.
                PaymentMethod paymentMethod = PaymentMethod.CASH;
                int debitAccount = AccountingEntryCollector.paymentAccountNumber(PaymentMethod.CASH, receiptOrigin);

                // find out if there is a rule for one of the payments out account values
                int creditAccount = -1;
                // Rules of category 2 are checked in list order and the first rule that matches
                // both on amount and on text wins.
                List<AccountingRule> rules = AccountingRule.getRulesByCategory(2);
                for (AccountingRule rule : rules) {
                    // Level 3 means the rule has no amount and matches any tax rate, 2 means its
                    // amount equals the tax percentage, and 1 means a mismatch that disqualifies
                    // the rule.
                    int ruleAmountLevel = (rule.amount == null) ? 3 : ((rule.amount == taxPercentage) ? 2 : 1);
                    int ruleTextLevel = rule.matchLevel(paymentText);
                    if ((ruleAmountLevel != 1) && (ruleTextLevel != 1)) {
                        // The matching rule's priority value is used as the credit account number;
                        // a value of zero or below falls through to the tax-rate fallback below.
                        creditAccount = rule.priority;
                        invertValue = rule.invert;
                        // A rule's keyword is appended to the text only when the rule inverts the
                        // value and matched the text at level 2.
                        if (invertValue && (ruleTextLevel == 2)) {
                            keywordSuffix = " " + rule.keyword;
                        }
                        break;
                    }
                }

        // no usable rule: choose the account by the tax percentage
        if (creditAccount <= 0) {
            // Exact comparisons on doubles, so a rate of 7.0 stored as 6.9999 goes to the
            // other-percent account.
            if (taxPercentage == 0.0)
                creditAccount = AccountType.PAYMENT_OUT_0_PERCENT.getAccountNumber();
            else if (taxPercentage == 7.0)
                creditAccount = AccountType.PAYMENT_OUT_7_PERCENT.getAccountNumber();
            else if (taxPercentage == 16.0)
                creditAccount = AccountType.PAYMENT_OUT_16_PERCENT.getAccountNumber();
            else if (taxPercentage == 19.0)
                creditAccount = AccountType.PAYMENT_OUT_19_PERCENT.getAccountNumber();
            else
                creditAccount = AccountType.PAYMENT_OUT_OTHER_PERCENT.getAccountNumber();
        }

                StringBuilder sb = new StringBuilder();
                sb.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_paymentOut)).append(" ");
                // Builds text such as the payment-out label, "7%", an optional keyword and the
                // method label, e.g. "<label> 7% <method>".
                sb.append(Utility.formatRounded(taxPercentage, 2, Utility.upToTwoDecimalsFormat)).append("%").append(keywordSuffix).append(" ").append(paymentMethod.getLabel());
                // Inverted entries omit the position text; otherwise it is appended after a comma.
                if (!invertValue) {
                    sb.append(", ");
                    sb.append(paymentText);
                }

                String addInfoToExport = sb.toString();

                // Tax is added back here too, so -50.00 at 7% is booked as -53.50, with the rule's
                // invert flag passed on.
                entryCollector.addEntry(run.getBusinessDay(), debitAccount, creditAccount, (taxPercentage / 100.0 + 1.0) * amountGiven, run.getCashboxName(), run.number, addInfoToExport, invertValue, run.id);
            }
        }
    }


    /**
     * Reverses the run's change-cash total: a sum of 20.00 becomes -20.00 from the non-cash
     * account to the cash account; a zero sum adds nothing.
     */
    public static void addCashChangeEntry(DaldaFen run, AccountingEntryCollector entryCollector) {
        if (run.sumChangeCash != 0.0) { //Wechselaktion durchgeführt
            // Wechslung rückgängig machen
            final DateTime businessDay = run.getBusinessDay();
            final String cashboxName = run.getCashboxName();
            final String closingName = run.number;

            double amount = -run.sumChangeCash;
            final long daldaFenId = run.id;
            if (amount != 0.0) {
                entryCollector.addEntry(businessDay, AccountType.NON_CASH.getAccountNumber(), AccountType.CASH.getAccountNumber(), amount, cashboxName, closingName,
                        DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_closingChangeCash), true, daldaFenId);
            }
        }
    }

    /**
     * Books the run's counting difference between the cash account with an empty receipt origin
     * and the balance-difference account, keeping its sign; a zero difference adds nothing.
     */
    public static void addBalanceDiffEntry(DaldaFen run, AccountingEntryCollector entryCollector) {
        if (run.getDifference() != 0.0) {
            final DateTime businessDay = run.getBusinessDay();
            final String cashboxName = run.getCashboxName();
            final String closingName = run.number;

            double amount = run.getDifference();
            final long daldaFenId = run.id;
            if (amount != 0.0) {
                entryCollector.addEntry(businessDay, AccountingEntryCollector.paymentAccountNumber(PaymentMethod.CASH, ""), AccountType.BALANCE_DIFF.getAccountNumber(), amount, cashboxName, closingName,
                        DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_closingBalanceDiff), true, daldaFenId);
            }
        }

    }


    // ------ MENU ITEM APIS

    public static void setAlphabeticShortcut(MenuItem item, char alphaChar, int alphaModifiers) {
        // The MenuItem wrappers below pass their arguments straight through and add no checks.
        item.setAlphabeticShortcut(alphaChar, alphaModifiers);
    }

    public static void setNumericShortcut(MenuItem item, char numericChar, int numericModifiers) {
        item.setNumericShortcut(numericChar, numericModifiers);
    }

    public static void setTooltipText(MenuItem item, CharSequence tooltipText) {
        item.setTooltipText(tooltipText);
    }

    public static void setContentDescription(MenuItem item, CharSequence contentDescription) {
        item.setContentDescription(contentDescription);
    }

    public static void setIconTintList(MenuItem item, ColorStateList tint) {
        item.setIconTintList(tint);
    }

    public static void setIconTintMode(MenuItem item, PorterDuff.Mode tintMode) {
        item.setIconTintMode(tintMode);
    }


    /**
     * Copies the wide-gamut (mask 0x3) and HDR (mask 0xc) parts of colorMode into result when they
     * differ between the two configurations; for example old 0x1 and new 0x2 sets bit 0x2 in
     * result.
     */
    public static void mergeConfigurationBits(
            Configuration oldConfig, Configuration newConfig, Configuration result) {
        // Copy the bits under mask 0x3 into the result if they changed
        int oldLowBits = oldConfig.colorMode & 3;
        int newLowBits = newConfig.colorMode & 3;
        // Bits are ORed into result's existing colorMode, so bits already set there remain set.
        if (oldLowBits != newLowBits) {
            DisplayDispatcher.setColorMode(result, result.colorMode | newLowBits);
        }
        // Same for the bits under mask 0xc
        int oldHighBits = oldConfig.colorMode & 0xc;
        int newHighBits = newConfig.colorMode & 0xc;
        if (oldHighBits != newHighBits) {
            DisplayDispatcher.setColorMode(result, result.colorMode | newHighBits);
        }
    }

    /**
     * Registers with no broadcast permission, no scheduler and flags 0, so no export flag is
     * given.
     */
    public static Intent registerReceiver(Context context, AppBroadcastReceiver receiver,
                                                 IntentFilter filter) {
        return context.registerReceiver(receiver, filter, null, null, 0);
    }

    /**
     * A wrapper for registering an exported receiver (listening to [Intent]s from other apps).
     */
    public static Intent registerExportedReceiver(
            Context context,
            AppBroadcastReceiver receiver,
    IntentFilter filter
    ) {
    // Uses the five-argument registerReceiver so the RECEIVER_EXPORTED flag can be passed.
    return context.registerReceiver(
        receiver,
            filter,
            /* broadcastPermission = */ null,
            /* scheduler = */ null,
            Context.RECEIVER_EXPORTED
            );
    }
}
