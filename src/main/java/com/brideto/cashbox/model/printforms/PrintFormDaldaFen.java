/*
 * Builds the printable text of a cash-register closing run. print() takes the DaldaFen from the
 * input map and sizes the columns from the printer's paper width. It writes a header that depends
 * on whether the run is numbered, belongs to one user, is a collection of several cashboxes or is
 * none of these, and then hands the body to appendDaldaFen. appendDaldaFen writes the fixed
 * summary blocks and then calls the static append methods in a fixed order into one shared
 * StringBuilder; most of those calls are gated by isClosingPrintEnabled. The query sections build
 * their SQL condition from daldaFen.receiptFilter and an optional user filter, read the rows
 * through a cursor, and most of them print nothing when no row matches. The result is markup text
 * with tags such as <br>, <bold>, <hr> and <cut> and $...$ placeholders, which print hands to
 * replaceVariables as its last step.
 */
package com.brideto.cashbox.model.printforms;

import android.content.Context;
import android.database.Cursor;

import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import text.util.StringUtils;
import app.async.ReceiptStatus;
import app.cashbox.data.Printer2;
import app.db.CashboxDbHelper;
import app.db.CommonUtils;
import app.files2.Utility;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.helper.DbUtility;
import app.log.AppLogger;
import format.ColumnFormatter;
import app.product.PriceLevel;
import app.product.Product;
import app.receipt.AmountEntry;
import app.receipt.BookingRecord;
import app.receipt.DaldaFen;
import app.receipt.CounterRecord;
import app.receipt.DiscountRow;
import app.receipt.MemoRecord;
import app.receipt.PaymentRecord;
import app.receipt.PeriodRecord;
import app.receipt.PriceLevelRecord;
import app.receipt.PriceSummary;
import app.receipt.ProductRecord;
import app.receipt.RateRecord;
import app.receipt.Receipt;
import app.receipt.Group;
import app.receipt.ReceiptPosition;
import app.receipt.ReceiptRow;
import app.receipt.SlotRecord;
import app.receipt.SubtotalRecord;
import app.receipt.SummaryRecord;
import app.receipt.TaxRecord;
import app.receipt.TaxSummary;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import text.StringHelper;
import time.DateTime;
import dateformat.DateFormatter;
import app.ui.helpers.AppUtils;
import payment.driver.PaymentProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from the mode field, the constructor and print, every member is static, so a section can
 * be appended to any StringBuilder without an instance. Every section method takes the same
 * DaldaFen and reads its filters and sums from it. The width arguments a method receives are the
 * positions where its right-hand columns end. print computes these from the paper width and passes
 * them down unchanged.
 */
public final class PrintFormDaldaFen extends PrintForm {
    /**
     * Passed on to appendDaldaFen. In this class only mode 2 changes the output, by adding the
     * open-receipts warning.
     */
    public final int mode;

    /**
     * Maps a section number from 1 to 17 to its option name and tests whether the
     * DALDAFEN_PRINTMODE setting contains that name. It is a substring test, so the setting can
     * list several names with any separator. Any number outside 1 to 17 throws a
     * NullPointerException, which is what throw null does.
     */
    public static boolean isClosingPrintEnabled(int enumValue) {
        // The setting is read again on every call. Each of the many section checks in
        // appendDaldaFen therefore sees the setting as it stands at that moment. The returned
        // value is dereferenced with contains below, so it must not be null.
        String modes = SettingKey.DALDAFEN_PRINTMODE.getStringValue();

        String option;
        switch (enumValue) {
            case 1: option = "PRODUCTGROUPS"; break;
            case 2: option = "PRODUCTS"; break;
            case 3: option = "CUSTOMERGROUPS"; break;
            case 4: option = "CUSTOMERS"; break;
            case 5: option = "USERS"; break;
            case 6: option = "CANCELATIONS"; break;
            case 7: option = "PAYMENTS"; break;
            case 8: option = "MONEYCOUNT"; break;
            case 9: option = "TURNOVERPERHOUR"; break;
            case 10: option = "PRICELEVELS"; break;
            case 11: option = "MANUALPRICE"; break;
            case 12: option = "DISCOUNTS"; break;
            case 13: option = "COUPON"; break;
            case 14: option = "CUSTOMERCREDIT"; break;
            case 15: option = "AVERAGETURNOVER"; break;
            case 16: option = "PAYMENTMETHODSANDTAX"; break;
            case 17: option = "ENDOFDAY"; break;
            default:
                throw null;
        }
        // Options that are not written in the setting all read as disabled, so an empty setting
        // prints only the blocks that no option gates.
        return modes.contains(option);
    }

    /**
     * alignLeftFieldLength is the full line width, the end of the rightmost value column.
     * alignRightFieldLength and alignTaxesFieldLength end the second and third columns from the
     * right. For example, print passes 48, 35 and 22 for 48-character paper. The three boolean
     * flags only decide whether the coupon, credit, deposit and total blocks appear and whether
     * deposit and tip suffixes are added to the titles. The order of the appends below is the
     * order on paper.
     */
    public static void appendDaldaFen(Context context, DaldaFen daldaFen, StringBuilder sb, int mode,
            int alignLeftFieldLength, int alignRightFieldLength, int alignTaxesFieldLength, boolean multiUser,
            boolean depositExists, boolean couponsExists, boolean creditExists) {
        // A userId of -1 stands for all users. Every query section appends an r.ChangedUserID
        // condition only when it is not -1.
        long userId = daldaFen.userId;
        String t;
        StringBuilder tmpText;
        double totalGross;
        double totalNet;
        double totalTax;

        // The previous-closing, interval and receipt-range lines are printed only for a run that
        // covers all users of one cashbox. A collection prints one block per cashbox further down
        // instead.
        if (!multiUser && !daldaFen.collection) {
            // previousId -1 means this run has no earlier closing to refer to, so a placeholder is
            // printed in place of number and date.
            if (daldaFen.previousId == -1L) {
                sb.append(ColumnFormatter.formatColumns(DbUtility.getResourceStringFor(context, R.string.lbl_closingLastDate),
                        "---", alignLeftFieldLength, 1, true, false));
                sb.append("<br>");
            } else {
                t = DbUtility.getResourceStringFor(context, R.string.lbl_closingLastDate);
                // The label value starts as " #<number>, ", and formatDateInto adds the previous
                // closing's date to that builder. For closing 41 this gives a line such as "...
                // #41, <date>".
                tmpText = new StringBuilder(" #").append(DaldaFen.findById(daldaFen.previousId).number)
                        .append(", ");
                sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatDateInto(
                        DaldaFen.findById(daldaFen.previousId).currentDay, Utility.DATE_TIME_FORMAT, tmpText),
                        alignLeftFieldLength, 1, true, false));
                sb.append("<br>");
            }
            // The period runs from the previous closing's date to this run's currentDay. Without a
            // previous closing, the start is shown as "---".
            if (daldaFen.previousId == -1L) {
                // With no previous closing, the interval reads "--- - " followed by this run's
                // date.
                tmpText = new StringBuilder("--- - ");
                String periodInterval = StringUtils.formatDateInto(daldaFen.currentDay, Utility.DATE_TIME_FORMAT, tmpText);
                sb.append(ColumnFormatter.formatColumns(DbUtility.getResourceStringFor(context, R.string.lbl_dateInterval),
                        periodInterval, alignLeftFieldLength, 1, true, false));
                sb.append("<br>");
            } else {
                tmpText = new StringBuilder();
                DateTime previousDateTime = DaldaFen.findById(daldaFen.previousId).currentDay;
                DateFormatter dateFormat = Utility.DATE_TIME_FORMAT;
                // Writes the previous closing's date and the " - " separator into tmpText. The
                // next line then appends the current date, so the order of these two calls sets
                // the order of the two dates.
                StringHelper.appendFormatted(previousDateTime, dateFormat, tmpText, " - ");
                String periodText = StringUtils.formatDateInto(daldaFen.currentDay, dateFormat, tmpText);
                sb.append(ColumnFormatter.formatColumns(DbUtility.getResourceStringFor(context, R.string.lbl_dateInterval),
                        periodText, alignLeftFieldLength, 1, true, false));
                sb.append("<br>");
            }

            // The receipt numbers come from the stored IDs. An ID of -1 prints "---" and skips the
            // receipt lookup.
            String receiptFirstNumberShort = daldaFen.receiptIdFrom != -1L
                    ? "#" + Receipt.getById(daldaFen.receiptIdFrom).getReceiptNumber() : "---";
            String receiptLastNumberShort = daldaFen.receiptIdTo != -1L
                    ? "#" + Receipt.getById(daldaFen.receiptIdTo).getReceiptNumber() : "---";
            // Builds one line of the form "<receipts label>  <from> #first <to> #last", with the
            // range value aligned to the right edge.
            sb.append(ColumnFormatter.formatColumns(DbUtility.getResourceStringFor(context, R.string.lbl_receipts),
                    DbUtility.resolveResourceString(context.getResources(), R.string.lbl_dateFrom) + " "
                            + receiptFirstNumberShort + " "
                            + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_dateTo) + " "
                            + receiptLastNumberShort, alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
            sb.append("<br>");
        }

        // Only mode 2 adds this warning, and never for a collection. The count is taken for
        // daldaFen.userId, which may be -1.
        if (mode == 2 && !daldaFen.collection) {
            // The long count is narrowed to int before the comparison and the text replacement.
            int openReceipts = (int) Receipt.countReceiptsForUser(userId);
            if (openReceipts > 0) {
                // "$1" in the resource text is replaced by the count. Three open receipts put "3"
                // in its place.
                String openReceiptsText = DbUtility.getResourceStringFor(context, R.string.txt_closingOpenReceiptsWarningTitle)
                        .replace("$1", Integer.toString(openReceipts));
                sb.append(openReceiptsText);
                sb.append("<br>");
                sb.append("<br>");
            }
        }

        // Each cashbox's closings list is read newest first. The last element supplies the
        // "from" closing number and the first receipt; element 0 supplies the "to" number and the
        // last receipt. Each list must hold at least one run for these index lookups.
        if (daldaFen.collection) {
            // The groups map is read through an unchecked cast. Its values must be Group objects,
            // each with at least one entry in closings.
            for (Group e : (Collection<Group>) daldaFen.groups.values()) {
                ArrayList rs = e.closings;
                sb.append(e.cashboxName);
                sb.append(" (");
                sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_id));
                sb.append(" ");
                sb.append(e.cashboxId);
                sb.append(")");
                sb.append("<br>");

                // Prints the range of closing numbers for this cashbox, oldest first, as "<from>
                // #<oldest> <to> #<newest>".
                sb.append(ColumnFormatter.formatColumns(
                        DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closings),
                        DbUtility.resolveResourceString(context.getResources(), R.string.lbl_dateFrom) + " #"
                                + ((DaldaFen) rs.get(rs.size() - 1)).number + " "
                                + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_dateTo) + " #"
                                + ((DaldaFen) rs.get(0)).number,
                        alignLeftFieldLength, 1, true, false));
                sb.append("<br>");

                // The first receipt line shows that receipt's number and its own receipt date. The
                // date is taken from the receipt, not from the closing.
                t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingFirstReceipt);
                tmpText = new StringBuilder(" #")
                        .append(Receipt.getById(((DaldaFen) logging.ExceptionLogger.getFromEnd(rs, 1)).receiptIdFrom).getReceiptNumber())
                        .append(", ");
                DateTime firstDateTime = Receipt.getById(((DaldaFen) rs.get(rs.size() - 1)).receiptIdFrom).receiptDateTime;
                DateFormatter dateFormat = Utility.DATE_TIME_FORMAT;
                sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatDateInto(firstDateTime, dateFormat, tmpText),
                        alignLeftFieldLength, 1, true, false));
                sb.append("<br>");

                // The last receipt line reads the receipt that the newest closing's receiptIdTo
                // points to. Its number and date come from two lookups of the same ID.
                t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingLastReceipt);
                tmpText = new StringBuilder(" #")
                        .append(Receipt.getById(((DaldaFen) rs.get(0)).receiptIdTo).getReceiptNumber()).append(", ");
                sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatDateInto(
                        Receipt.getById(((DaldaFen) rs.get(0)).receiptIdTo).receiptDateTime, dateFormat, tmpText),
                        alignLeftFieldLength, 1, true, false));
                sb.append("<br>");
                sb.append("<br>");
            }
        }

        // The rule and the optional demo watermark separate the header part from the figures.
        sb.append("<hr>");
        if (LicenseManager.isDemoActive()) {
            appendDemoWatermark(context, sb, alignLeftFieldLength);
        }
        sb.append("<br>");
        sb.append("<bold>");
        // The headline is right-aligned within the full line width, in bold.
        sb.append(alignRight(daldaFen.headline, alignLeftFieldLength, 1));
        sb.append("</bold>");
        sb.append("<br>");

        // Option 15 controls the averages block. The query runs only when this run has a last
        // receipt or is a collection.
        if (isClosingPrintEnabled(15)) {
            // Without a last receipt, the run has no sales, so "---" is printed instead of
            // averages.
            if (daldaFen.receiptIdTo == -1L && !daldaFen.collection) {
                sb.append(ColumnFormatter.formatColumns(
                        DbUtility.getResourceStringFor(context, R.string.lbl_receiptTypeSalesPlural) + ": ", "---",
                        alignLeftFieldLength, 1, true, false));
                sb.append("<br>");
                sb.append("<br>");
            } else {
                // Only fully paid receipts of type 0 are averaged. The user condition narrows them
                // to one user when userId is not -1.
                String where = daldaFen.receiptFilter
                        + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                        + " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY + " AND r.ReceiptType=0";
                // Each average is the sum divided by the count. For example, 40 receipts with
                // 1000.00 gross give 25.00. With no matching rows SQLite returns NULL for the
                // quotients, and the reads below turn NULL into 0.0.
                String[] projection = {"Count(*)", "SUM(r.AmountSumNet)/Count(*)", "SUM(r.AmountSumGross)/Count(*)"};
                Cursor c = CashboxDbHelper.getDatabase(false).query("Receipts AS r", projection, where, null, null, null,
                        null);
                long receiptCount = 0L;
                double averageNet = 0.0;
                double averageGross = 0.0;
                // The aggregate has no GROUP BY, so the loop sees exactly one row. The last values
                // read are the ones printed.
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        receiptCount = c.isNull(0) ? 0L : c.getLong(0);
                        averageNet = c.isNull(1) ? 0.0 : c.getDouble(1);
                        averageGross = c.isNull(2) ? 0.0 : c.getDouble(2);
                        c.moveToNext();
                    }
                }
                // The cursor is closed before the printing starts, because only the three values
                // read above are needed.
                c.close();

                sb.append("<bold>");
                sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_average));
                sb.append(":");
                sb.append("</bold>");
                sb.append("<br>");

                // The label reads "<count> <sales> <net>", and the average is printed
                // right-aligned after it.
                tmpText = new StringBuilder().append(receiptCount).append(" ")
                        .append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_receiptTypeSalesPlural))
                        .append(" ");
                t = StringHelper.appendString(context.getResources(), R.string.lbl_cashNetLowerCase, tmpText);
                sb.append(ColumnFormatter.formatColumns(t,
                        StringUtils.formatAmountInto(averageNet, 2, Utility.AMOUNT_FORMAT, new StringBuilder(" ")),
                        alignLeftFieldLength, 1, true, false));
                sb.append("<br>");

                // This is the same label as the net line, with the gross wording, because the
                // count is shared by both averages.
                tmpText = new StringBuilder().append(receiptCount).append(" ")
                        .append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_receiptTypeSalesPlural))
                        .append(" ");
                t = StringHelper.appendString(context.getResources(), R.string.lbl_cashGrossLowerCase, tmpText);
                sb.append(ColumnFormatter.formatColumns(t,
                        StringUtils.formatAmountInto(averageGross, 2, Utility.AMOUNT_FORMAT, new StringBuilder(" ")),
                        alignLeftFieldLength, 1, true, false));
                sb.append("<br>");
                sb.append("<br>");
            }
        }

        // This is the product turnover block. When deposits exist, the title gets a "no deposit"
        // suffix, because the deposit figures follow in a block of their own.
        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingTurnoverProducts));
        if (depositExists) {
            sb.append(" (");
            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingNoDeposit));
            sb.append(")");
        }
        sb.append("</bold>");
        sb.append("<br>");

        // The count and the net sum both come from the stored run totals, not from a query.
        t = daldaFen.countSales + " " + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingSales)
                + " " + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNetLowerCase);
        tmpText = new StringBuilder(" ");
        sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumSalesNet, 2, Utility.AMOUNT_FORMAT,
                tmpText), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        // The returns line uses the stored count and net sum, in the same layout as the sales
        // line.
        t = daldaFen.countReturns + " " + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingReturns)
                + " " + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNetLowerCase);
        tmpText = new StringBuilder(" ");
        sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumReturnsNet, 2,
                Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        // The underline is built once and printed above the taxes line and again above the gross
        // line.
        String separator = ColumnFormatter.formatColumns("", "_____________", alignLeftFieldLength, 1, true, false);
        sb.append(separator);
        sb.append("<br>");

        t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_turnoverNet);
        tmpText = new StringBuilder(" ");
        // Returns are added, not subtracted, so sumReturnsNet must carry its own sign. For
        // example, 1200.00 in sales and -50.00 in returns give 1150.00.
        sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumSalesNet + daldaFen.sumReturnsNet,
                2, Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_taxes);
        tmpText = new StringBuilder(" ");
        // Taxes come from the stored sumTax and are not recomputed from net and gross.
        sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumTax, 2,
                Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append(separator);
        sb.append("<br>");

        t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_turnoverGross);
        tmpText = new StringBuilder(" ");
        // Gross turnover follows the same rule of adding signed returns. For example, 1428.00 +
        // (-59.50) gives 1368.50.
        sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumSalesGross + daldaFen.sumReturnsGross,
                2, Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append("<br>");

        // The coupon block appears only when print found a non-zero coupon sale or return count.
        if (couponsExists) {
            sb.append("<bold>");
            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_couponBookings));
            sb.append("</bold>");

            // The first value line holds the number of upvalues with the net label, followed by
            // the coupon net sales.
            t = StringUtils.appendAndCreate(sb, "<br>").append(daldaFen.countCouponSales).append(" ")
                    .append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_upvalues)).append(" ")
                    .append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNetLowerCase))
                    .toString();
            tmpText = new StringBuilder(" ");
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumCouponSalesNet, 2,
                    Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");

            // Redemptions are counted and summed separately from the upvalues. Their net sum is
            // printed as stored.
            t = daldaFen.countCouponReturns + " "
                    + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_redemptions) + " "
                    + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNetLowerCase);
            tmpText = new StringBuilder(" ");
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumCouponReturnsNet, 2,
                    Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");

            String couponSeparator = ColumnFormatter.formatColumns("", "_____________", alignLeftFieldLength, 1, true, false);
            sb.append(couponSeparator);
            sb.append("<br>");

            t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_bookings) + " "
                    + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNetLowerCase);
            tmpText = new StringBuilder(" ");
            // The net coupon bookings are the upvalue and redemption sums added together. For
            // example, 100.00 and -40.00 give 60.00.
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(
                    daldaFen.sumCouponSalesNet + daldaFen.sumCouponReturnsNet, 2, Utility.AMOUNT_FORMAT, tmpText),
                    alignLeftFieldLength, 1, true, false));
            sb.append("<br>");

            t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_taxes);
            tmpText = new StringBuilder(" ");
            // Coupon tax comes from the stored sumCouponTax.
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumCouponTax, 2,
                    Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
            sb.append(couponSeparator);
            sb.append("<br>");

            t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_bookings) + " "
                    + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGrossLowerCase);
            tmpText = new StringBuilder(" ");
            // The gross bookings line adds the two gross sums in the same way as the net line.
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(
                    daldaFen.sumCouponSalesGross + daldaFen.sumCouponReturnsGross, 2, Utility.AMOUNT_FORMAT, tmpText),
                    alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
            sb.append("<br>");
        }

        // The credit block has the same layout as the coupon block and is shown only when a credit
        // count is non-zero.
        if (creditExists) {
            sb.append("<bold>");
            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_creditBookings));
            sb.append("</bold>");

            // The first line shows the upvalue count and the net credit sales.
            t = StringUtils.appendAndCreate(sb, "<br>").append(daldaFen.countCustomerCreditSales).append(" ")
                    .append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_upvalues)).append(" ")
                    .append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNetLowerCase))
                    .toString();
            tmpText = new StringBuilder(" ");
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumCustomerCreditSalesNet, 2,
                    Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");

            // The redemption count and its net sum form the second line.
            t = daldaFen.countCustomerCreditReturns + " "
                    + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_redemptions) + " "
                    + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNetLowerCase);
            tmpText = new StringBuilder(" ");
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumCustomerCreditReturnsNet, 2,
                    Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");

            String creditSeparator = ColumnFormatter.formatColumns("", "_____________", alignLeftFieldLength, 1, true, false);
            sb.append(creditSeparator);
            sb.append("<br>");

            t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_bookings) + " "
                    + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNetLowerCase);
            tmpText = new StringBuilder(" ");
            // The net credit bookings are the signed sum of sales and returns.
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(
                    daldaFen.sumCustomerCreditSalesNet + daldaFen.sumCustomerCreditReturnsNet, 2, Utility.AMOUNT_FORMAT, tmpText),
                    alignLeftFieldLength, 1, true, false));
            sb.append("<br>");

            t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_taxes);
            tmpText = new StringBuilder(" ");
            // Credit tax comes from the stored sumCustomerCreditTax.
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumCustomerCreditTax, 2,
                    Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
            sb.append(creditSeparator);
            sb.append("<br>");

            t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_bookings) + " "
                    + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGrossLowerCase);
            tmpText = new StringBuilder(" ");
            // The gross credit bookings are the sum of the two gross figures.
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(
                    daldaFen.sumCustomerCreditSalesGross + daldaFen.sumCustomerCreditReturnsGross, 2, Utility.AMOUNT_FORMAT, tmpText),
                    alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
            sb.append("<br>");
        }

        // The deposit block is shown when either deposit net sum differs from zero, as decided in
        // print.
        if (depositExists) {
            sb.append("<bold>");
            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingTurnoverDeposit));
            sb.append("</bold>");

            // The deposit counts are doubles, so they are formatted as quantities with up to six
            // decimals and not as integers.
            t = StringUtils.appendAndCreate(sb, "<br>")
                    .append(Utility.formatRounded(daldaFen.countDepositInvoiced, 6, Utility.QUANTITY_FORMAT)).append(" ")
                    .append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingTurnoverDepositInvoiced))
                    .append(" ")
                    .append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNetLowerCase))
                    .toString();
            tmpText = new StringBuilder(" ");
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumDepositInvoicedNet, 2,
                    Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");

            // Returned deposit uses the same quantity formatting as invoiced deposit.
            t = Utility.formatRounded(daldaFen.countDepositReturned, 6, Utility.QUANTITY_FORMAT) + " "
                    + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingTurnoverDepositReturned)
                    + " " + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNetLowerCase);
            tmpText = new StringBuilder(" ");
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumDepositReturnedNet, 2,
                    Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");

            String depositSeparator = ColumnFormatter.formatColumns("", "_____________", alignLeftFieldLength, 1, true, false);
            sb.append(depositSeparator);
            sb.append("<br>");

            t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingTurnoverDepositNet);
            tmpText = new StringBuilder(" ");
            // The net deposit is invoiced plus returned, added with their signs.
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(
                    daldaFen.sumDepositInvoicedNet + daldaFen.sumDepositReturnedNet, 2, Utility.AMOUNT_FORMAT, tmpText),
                    alignLeftFieldLength, 1, true, false));
            sb.append("<br>");

            t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_taxes);
            tmpText = new StringBuilder(" ");
            // Deposit tax is not stored, so it is derived as gross minus net over both directions.
            // For example, invoiced 11.90 gross and 10.00 net with returned -5.95 gross and -5.00
            // net give 1.90 - 0.95 = 0.95.
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(
                    daldaFen.sumDepositInvoicedGross + daldaFen.sumDepositReturnedGross - daldaFen.sumDepositInvoicedNet
                            - daldaFen.sumDepositReturnedNet, 2, Utility.AMOUNT_FORMAT, tmpText),
                    alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
            sb.append(depositSeparator);
            sb.append("<br>");

            t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingTurnoverDepositGross);
            tmpText = new StringBuilder(" ");
            // The gross deposit line prints the stored sumDeposit and not the sum of the two gross
            // figures.
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumDeposit, 2,
                    Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
            sb.append("<br>");
            sb.append("<br>");
        }

        // The combined total block appears only when at least one of the extra booking kinds
        // exists. Otherwise the product block already is the total.
        if (depositExists || creditExists || couponsExists) {
            sb.append("<bold>");
            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingTurnoverTotal));
            sb.append("</bold>");

            // The product sales line repeats the figures of the first block, so the total block
            // can be read on its own.
            t = StringUtils.appendAndCreate(sb, "<br>").append(daldaFen.countSales).append(" ")
                    .append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingSales)).append(" ")
                    .append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNetLowerCase))
                    .toString();
            tmpText = new StringBuilder(" ");
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumSalesNet, 2,
                    Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");

            t = daldaFen.countReturns + " "
                    + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingReturns) + " "
                    + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNetLowerCase);
            tmpText = new StringBuilder(" ");
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumReturnsNet, 2,
                    Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");

            if (couponsExists) {
                // Coupon upvalues and redemptions are counted together on one line, and their net
                // sums are added.
                t = Utility.formatRounded(daldaFen.countCouponReturns + daldaFen.countCouponSales, 6,
                        Utility.QUANTITY_FORMAT) + " "
                        + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_couponBookings) + " "
                        + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNetLowerCase);
                tmpText = new StringBuilder(" ");
                sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(
                        daldaFen.sumCouponSalesNet + daldaFen.sumCouponReturnsNet, 2, Utility.AMOUNT_FORMAT, tmpText),
                        alignLeftFieldLength, 1, true, false));
                sb.append("<br>");
            }

            if (creditExists) {
                // Credit upvalues and redemptions are combined in the same way.
                t = Utility.formatRounded(daldaFen.countCustomerCreditReturns + daldaFen.countCustomerCreditSales, 6,
                        Utility.QUANTITY_FORMAT) + " "
                        + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_creditBookings) + " "
                        + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNetLowerCase);
                tmpText = new StringBuilder(" ");
                sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(
                        daldaFen.sumCustomerCreditReturnsNet + daldaFen.sumCustomerCreditSalesNet, 2, Utility.AMOUNT_FORMAT, tmpText),
                        alignLeftFieldLength, 1, true, false));
                sb.append("<br>");
            }

            if (depositExists) {
                // Deposit keeps its two lines here, invoiced and returned, with their own counts.
                t = Utility.formatRounded(daldaFen.countDepositInvoiced, 6, Utility.QUANTITY_FORMAT) + " "
                        + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingTurnoverDepositInvoiced)
                        + " " + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNetLowerCase);
                tmpText = new StringBuilder(" ");
                sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumDepositInvoicedNet, 2,
                        Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
                sb.append("<br>");

                t = Utility.formatRounded(daldaFen.countDepositReturned, 6, Utility.QUANTITY_FORMAT) + " "
                        + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingTurnoverDepositReturned)
                        + " " + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNetLowerCase);
                tmpText = new StringBuilder(" ");
                sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumDepositReturnedNet, 2,
                        Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
                sb.append("<br>");
            }

            String totalSeparator = ColumnFormatter.formatColumns("", "_____________", alignLeftFieldLength, 1, true, false);
            sb.append(totalSeparator);
            sb.append("<br>");

            // Net total over all kinds. For example, products 1150.00, deposit 5.00, credit 60.00
            // and coupons 20.00 give 1235.00.
            double productsNet = daldaFen.sumSalesNet + daldaFen.sumReturnsNet;
            totalNet = daldaFen.sumDepositInvoicedNet + daldaFen.sumDepositReturnedNet + productsNet
                    + daldaFen.sumCustomerCreditReturnsNet + daldaFen.sumCustomerCreditSalesNet + daldaFen.sumCouponSalesNet
                    + daldaFen.sumCouponReturnsNet;
            sb.append(ColumnFormatter.formatColumns(
                    DbUtility.resolveResourceString(context.getResources(), R.string.lbl_turnoverNet),
                    StringUtils.formatAmountInto(totalNet, 2, Utility.AMOUNT_FORMAT, new StringBuilder(" ")),
                    alignLeftFieldLength, 1, true, false));
            sb.append("<br>");

            // The tax total adds the derived deposit tax to the stored product, coupon and credit
            // taxes.
            totalTax = daldaFen.sumDepositInvoicedGross + daldaFen.sumDepositReturnedGross - daldaFen.sumDepositInvoicedNet
                    - daldaFen.sumDepositReturnedNet + daldaFen.sumTax + daldaFen.sumCouponTax + daldaFen.sumCustomerCreditTax;
            sb.append(ColumnFormatter.formatColumns(
                    DbUtility.resolveResourceString(context.getResources(), R.string.lbl_taxes),
                    StringUtils.formatAmountInto(totalTax, 2, Utility.AMOUNT_FORMAT, new StringBuilder(" ")),
                    alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
            sb.append(totalSeparator);
            sb.append("<br>");

            // The gross total uses sumDeposit for deposits, like the gross line in the deposit
            // block, so the two blocks agree.
            totalGross = daldaFen.sumSalesGross + daldaFen.sumReturnsGross + daldaFen.sumDeposit
                    + daldaFen.sumCustomerCreditReturnsGross + daldaFen.sumCustomerCreditSalesGross + daldaFen.sumCouponSalesGross
                    + daldaFen.sumCouponReturnsGross;
            sb.append(ColumnFormatter.formatColumns(
                    DbUtility.resolveResourceString(context.getResources(), R.string.lbl_turnoverGross),
                    StringUtils.formatAmountInto(totalGross, 2, Utility.AMOUNT_FORMAT, new StringBuilder(" ")),
                    alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
            sb.append("<br>");
            sb.append("<br>");
        }

        // The cash balance is printed only for a run over all users. It is also printed for a
        // collection.
        if (!multiUser) {
            appendBalance(context, daldaFen, sb, alignLeftFieldLength, depositExists);
        }

        // Collections add each cashbox's new balance, read from the closing run its lastId
        // points to.
        if (daldaFen.collection && daldaFen.groups != null && !daldaFen.groups.isEmpty()) {
            sb.append("<bold>");
            sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingBalancePerCashbox));
            sb.append("</bold>");
            sb.append("<br>");

            // Each cashbox's new balance is read from the closing stored under its lastId. That ID
            // must resolve to a closing.
            for (Group e : (Collection<Group>) daldaFen.groups.values()) {
                t = e.cashboxName + " (" + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_id) + " "
                        + e.cashboxId + ")";
                tmpText = new StringBuilder(" ");
                sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(
                        DaldaFen.findById(e.lastId).getBalanceNew(), 2, Utility.AMOUNT_FORMAT, tmpText),
                        alignLeftFieldLength, 1, true, false));
                sb.append("<br>");
            }

            sb.append("<br>");
            sb.append("<br>");
        }

        // getMemoText() is dereferenced without a null check, so it has to return a string.
        if (daldaFen.getMemoText().length() > 0) {
            // A memo is printed as stored, after a bold title.
            sb.append("<bold>");
            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_remark));
            sb.append("</bold>");
            sb.append("<br>");

            sb.append(daldaFen.getMemoText());
            sb.append("<br>");

            sb.append("<br>");
            sb.append("<br>");
        }

        // The money count protocol needs option 8 and non-empty text. The text is appended as it
        // is, with any markup it holds.
        if (isClosingPrintEnabled(8) && daldaFen.moneyCountProtocol != null
                && daldaFen.moneyCountProtocol.length() > 0) {
            sb.append("<bold>");
            sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_moneyCountProtocol));
            sb.append("</bold>");
            sb.append("<br>");

            sb.append(daldaFen.moneyCountProtocol);
            sb.append("<br>");
            sb.append("<br>");
        }

        // Payment methods have no option of their own and are printed on every full printout.
        appendPaymentMethods(context, daldaFen, sb, alignLeftFieldLength, depositExists);

        // The tips section returns without output when the run's tip sum is zero.
        appendTipsByPaymentMethod(context, daldaFen, sb, alignLeftFieldLength);

        // getTaxSummary(false) gives one row per tax rate. appendPaymentMethodsAndTax asks with true
        // and prints each row's text as well.
        ArrayList taxInfo = daldaFen.getTaxSummary(false);
        // The tax table is left out when the summary has no rows.
        if (!taxInfo.isEmpty()) {
            sb.append("<bold>");
            sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingStatTaxes));
            if (depositExists) {
                sb.append(" (");
                sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingWithDeposit));
                sb.append(")");
            }
            sb.append("</bold>");
            sb.append("<br>");

            // The header row is built inside out. The taxes label ends at the taxes column, net at
            // the middle column and gross at the line end.
            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                    DbUtility.resolveResourceString(context.getResources(), R.string.lbl_taxes), alignTaxesFieldLength, 1,
                    false, true), DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet),
                    alignRightFieldLength, 1, false, true),
                    DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross), alignLeftFieldLength,
                    1, true, false));
            sb.append("<br>");

            // The total variables from the total block are reset, because the tax table sums its
            // own rows.
            totalNet = 0.0;
            totalGross = 0.0;
            totalTax = 0.0;
            for (TaxSummary current : (ArrayList<TaxSummary>) taxInfo) {
                totalNet = current.net + totalNet;
                totalTax += current.tax;
                totalGross += current.gross;

                // The rate is printed with two decimals and a percent sign, as the first cell of
                // the row.
                t = Utility.formatRounded(current.rate, 2, Utility.PERCENT_FORMAT) + "%";
                sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                        Utility.formatRounded(current.tax, 2, Utility.AMOUNT_FORMAT), alignTaxesFieldLength, 1, false,
                        true), Utility.formatRounded(current.net, 2, Utility.AMOUNT_FORMAT), alignRightFieldLength, 1,
                        false, true), Utility.formatRounded(current.gross, 2, Utility.AMOUNT_FORMAT),
                        alignLeftFieldLength, 1, true, false));
                sb.append("<br>");
            }

            // Three underlines, one under each of the tax, net and gross columns.
            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                    "_____________", alignTaxesFieldLength, 1, true, false), "_____________", alignRightFieldLength, 1,
                    true, false), "_____________", alignLeftFieldLength, 1, true, false));
            sb.append("<br>");

            // The totals row leaves the label cell empty and prints the sums of the rows above.
            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                    Utility.formatRounded(totalTax, 2, Utility.AMOUNT_FORMAT), alignTaxesFieldLength, 1, true, false),
                    Utility.formatRounded(totalNet, 2, Utility.AMOUNT_FORMAT), alignRightFieldLength, 1, true, false),
                    Utility.formatRounded(totalGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
            sb.append("<br>");
            sb.append("<br>");
        }

        // From here on, each option adds one section. The paper order is the order of these calls,
        // not the option numbers. Option 7 appears twice and adds transit items and payment
        // positions at two different places.
        if (isClosingPrintEnabled(16)) {
            appendPaymentMethodsAndTax(context, daldaFen, sb, alignLeftFieldLength, alignRightFieldLength,
                    alignTaxesFieldLength, depositExists);
        }

        if (isClosingPrintEnabled(1)) {
            // Option 1 adds product group turnover.
            appendProductGroups(context, daldaFen, sb, alignLeftFieldLength, alignRightFieldLength);
        }

        if (isClosingPrintEnabled(2)) {
            // Option 2 adds turnover per product and quantity unit.
            appendProducts(context, daldaFen, sb, alignLeftFieldLength, alignRightFieldLength);
        }

        if (isClosingPrintEnabled(3)) {
            // Option 3 adds turnover per customer group.
            appendCustomerGroups(context, daldaFen, sb, alignLeftFieldLength, alignRightFieldLength);
        }

        if (isClosingPrintEnabled(4)) {
            // Option 4 adds turnover per customer.
            appendCustomers(context, daldaFen, sb, alignLeftFieldLength, alignRightFieldLength);
        }

        if (isClosingPrintEnabled(5)) {
            // Option 5 adds turnover per user.
            appendUsers(context, daldaFen, sb, alignLeftFieldLength, alignRightFieldLength);
        }

        if (isClosingPrintEnabled(13)) {
            // Option 13 adds the coupon balances.
            appendCoupons(context, daldaFen, sb, alignLeftFieldLength, alignRightFieldLength);
        }

        if (isClosingPrintEnabled(14)) {
            // Option 14 adds the customer credit balances.
            appendCustomerCredit(context, daldaFen, sb, alignLeftFieldLength, alignRightFieldLength);
        }

        if (isClosingPrintEnabled(7)) {
            // The first use of option 7 lists transit items.
            appendTransitItems(context, daldaFen, sb, alignLeftFieldLength);
        }

        if (isClosingPrintEnabled(9)) {
            // Option 9 adds turnover per hour.
            appendTurnoverPerHour(context, daldaFen, sb, alignLeftFieldLength, alignRightFieldLength);
        }

        if (isClosingPrintEnabled(10)) {
            // Option 10 adds price levels.
            appendPriceLevels(context, daldaFen, sb, alignLeftFieldLength, alignRightFieldLength);
        }

        if (isClosingPrintEnabled(12)) {
            // Option 12 adds discounts. The method receives the full width and the middle column
            // end as its two widths.
            appendDiscounts(context, daldaFen, sb, alignLeftFieldLength, alignRightFieldLength);
        }

        if (isClosingPrintEnabled(11)) {
            // Option 11 adds the split between original and manual prices.
            appendManualPrices(context, daldaFen, sb, alignLeftFieldLength, alignRightFieldLength);
        }

        if (isClosingPrintEnabled(6)) {
            // Option 6 adds cancelations and returns.
            appendCancelations(context, daldaFen, sb, alignLeftFieldLength, alignRightFieldLength);
        }

        if (isClosingPrintEnabled(7)) {
            // The second use of option 7 lists payment positions.
            appendPaymentPositions(context, daldaFen, sb, alignLeftFieldLength, alignRightFieldLength);
        }

        if (!daldaFen.collection && isClosingPrintEnabled(17)) {
            // End-of-day texts are read from this run's contextData, so collections skip them.
            appendEndOfDay(daldaFen, sb, alignLeftFieldLength);
        }

        // The footer holds the footer placeholder and a cut tag, and it closes the printout.
        sb.append("<hr>");
        sb.append("<br>");
        sb.append("<center>");
        sb.append("<opt>");
        sb.append("$FooterText$");
        sb.append("<br>");
        sb.append("</opt>");
        sb.append("</center>");
        sb.append("<br>");
        sb.append("<cut>");
    }

    /**
     * Prints the demo label twice as full-width lines, then a dashed rule. The width argument is
     * the line width.
     */
    public static void appendDemoWatermark(Context context, StringBuilder sb, int alignLeftFieldLength) {
        String demoLine = DbUtility.getResourceStringFor(context, R.string.lbl_demo);
        // The label is repeated width / label-length times. A 5-character label on 48 columns
        // gives 9 copies, 45 characters. The label must not be empty, because the division would
        // then throw.
        demoLine = ColumnFormatter.formatColumns(ColumnFormatter.repeat(alignLeftFieldLength / demoLine.length(), demoLine),
                "", alignLeftFieldLength, 1, true, false);
        sb.append(demoLine);
        sb.append("<br>");
        sb.append(demoLine);
        sb.append("<br>");

        // The rule has exactly as many dashes as the width argument.
        sb.append(ColumnFormatter.repeat(alignLeftFieldLength, "-"));
        sb.append("<br>");
    }

    /**
     * Lists cancelled positions and returned positions in one table, with one net and gross total
     * over both lists. Nothing is printed when both lists are empty.
     */
    public static void appendCancelations(Context context, DaldaFen daldaFen, StringBuilder sb,
            int alignLeftFieldLength, int alignRightFieldLength) {
        String t;
        double totalNet;
        double totalGross;
        StringBuilder tmpText;
        long userId = daldaFen.userId;

        ArrayList<ReceiptRow> list = new ArrayList<>();
        ReceiptRow receiptRow;

        // A position counts as cancelled when either its receipt or the position itself has the
        // cancelled status. Deleted receipts and deleted positions are excluded even then.
        String where = daldaFen.receiptFilter
                + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                + " AND rp.PosType=0 AND (r.ReceiptStatusID=" + ReceiptStatus.CANCELED
                + " OR rp.Status=" + ReceiptStatus.CANCELED
                + ") AND r.ReceiptStatusID<>" + ReceiptStatus.DELETED
                + " AND rp.Status<>" + ReceiptStatus.DELETED;

        // Net and gross are computed in SQL per position. For example, 2 × 5.00 at 19% gives 10.00
        // net and 10.00 × 1.19 = 11.90 gross.
        String[] projection = new String[] {"rp.ProductID", "r.ReceiptNumber", "IFNULL(rp.PosTextShort,'')",
                "rp.Quantity", "rp.Quantity * rp.SalesPricePerUnit",
                "rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100)",
                "IFNULL(rp.QuantityUnit,'')"};

        // Rows are ordered by receipt ID, so the cancelations print in receipt order.
        Cursor c = CashboxDbHelper.getDatabase(false).query(
                "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID",
                projection, where, null, null, null, "r.ReceiptID ASC");

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                receiptRow = new ReceiptRow();

                // NULL columns become -1, empty text or 0.0. A product ID of -1 is still looked up
                // below.
                receiptRow.productId = c.isNull(0) ? -1L : c.getLong(0);
                receiptRow.receiptNumber = c.isNull(1) ? "" : c.getString(1);
                receiptRow.text = c.isNull(2) ? "" : c.getString(2);
                receiptRow.quantity = c.isNull(3) ? 0.0 : c.getDouble(3);
                receiptRow.net = c.isNull(4) ? 0.0 : c.getDouble(4);
                receiptRow.gross = c.isNull(5) ? 0.0 : c.getDouble(5);
                receiptRow.quantityUnit = c.isNull(6) ? "" : c.getString(6);

                list.add(receiptRow);
                c.moveToNext();
            }
        }
        c.close();

        ArrayList<PaymentRecord> list2 = new ArrayList<>();
        PaymentRecord paymentRecord;

        // returned positions: paid receipts with negative quantity
        where = daldaFen.receiptFilter
                + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                + " AND rp.PosType=0 AND (r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
                + " OR rp.Status=" + ReceiptStatus.PAYED_READONLY
                + ") AND r.ReceiptStatusID<>" + ReceiptStatus.DELETED
                + " AND rp.Status<>" + ReceiptStatus.DELETED
                + " AND rp.ProductType NOT IN (2,3) AND rp.Quantity < 0";

        // The same projection as before with one more column for the position memo.
        projection = new String[] {"rp.ProductID", "r.ReceiptNumber", "IFNULL(rp.PosTextShort,'')",
                "rp.Quantity", "rp.Quantity * rp.SalesPricePerUnit",
                "rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100)",
                "IFNULL(rp.QuantityUnit,'')", "rp.MemoText"};

        c = CashboxDbHelper.getDatabase(false).query(
                "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID",
                projection, where, null, null, null, "r.ReceiptID ASC");

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                paymentRecord = new PaymentRecord();

                paymentRecord.productId = c.isNull(0) ? -1L : c.getLong(0);
                paymentRecord.receiptNumber = c.isNull(1) ? "" : c.getString(1);
                paymentRecord.text = c.isNull(2) ? "" : c.getString(2);
                // Returned quantities and amounts are stored negative. They are negated so the
                // return lines print positive. For example, -2 at 3.00 becomes quantity 2 and net
                // 6.00.
                paymentRecord.quantity = (c.isNull(3) ? 0.0 : c.getDouble(3)) * -1.0;
                paymentRecord.net = (c.isNull(4) ? 0.0 : c.getDouble(4)) * -1.0;
                paymentRecord.gross = (c.isNull(5) ? 0.0 : c.getDouble(5)) * -1.0;
                paymentRecord.quantityUnit = c.isNull(6) ? "" : c.getString(6);
                DbUtility.getStringOrDefault(c, 7, "");
                list2.add(paymentRecord);
                c.moveToNext();
            }
        }
        c.close();

        // The title is printed only when at least one list has rows.
        if (list.isEmpty() && list2.isEmpty()) {
            return;
        }

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingCancelationsAndReturns));
        sb.append("</bold>");
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet), alignRightFieldLength, 1,
                false, true), DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross),
                alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        Product p;
        totalNet = 0.0;
        totalGross = 0.0;
        for (ReceiptRow current : list) {
            // The product is looked up only for its quantity decimals, so the lookup must return
            // an object for every productId, including -1.
            p = Product.getById(current.productId);

            // Cancelations and returns add into the same two totals.
            totalNet += current.net;
            totalGross += current.gross;

            // Cancelled lines start with "S #" and the receipt number, followed by quantity, unit
            // and the single-line text.
            t = "S #" + current.receiptNumber + " "
                    + Utility.formatRounded(current.quantity, p.getQuantityDecimals(current.quantity), Utility.QUANTITY_FORMAT)
                    + current.quantityUnit + " " + Utility.toSingleLine(current.text);

            tmpText = new StringBuilder(" ");
            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                    StringUtils.formatAmountInto(current.net, 2, Utility.AMOUNT_FORMAT, tmpText), alignRightFieldLength, 1,
                    true, false), Utility.formatRounded(current.gross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1,
                    true, false));
            sb.append("<br>");
        }

        // Returns are listed after all cancelations.
        for (PaymentRecord current : list2) {
            p = Product.getById(current.productId);

            totalNet += current.net;
            totalGross += current.gross;

            // Returned lines start with "R #" and otherwise have the same layout.
            t = "R #" + current.receiptNumber + " "
                    + Utility.formatRounded(current.quantity, p.getQuantityDecimals(current.quantity), Utility.QUANTITY_FORMAT)
                    + current.quantityUnit + " " + Utility.toSingleLine(current.text);

            tmpText = new StringBuilder(" ");
            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                    StringUtils.formatAmountInto(current.net, 2, Utility.AMOUNT_FORMAT, tmpText), alignRightFieldLength, 1,
                    true, false), Utility.formatRounded(current.gross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1,
                    true, false));
            sb.append("<br>");
        }

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("", "_____________", alignRightFieldLength, 1,
                true, false), "_____________", alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        // The totals row covers both lists. The negated returns are included with their positive
        // sign.
        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                Utility.formatRounded(totalNet, 2, Utility.AMOUNT_FORMAT), alignRightFieldLength, 1, true, false),
                Utility.formatRounded(totalGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append("<br>");
        sb.append("<br>");
    }

    /**
     * Breaks the tip sum down by payment method: one row for cash and one per other method.
     * Nothing is printed when sumTip is zero.
     */
    public static void appendTipsByPaymentMethod(Context context, DaldaFen daldaFen, StringBuilder sb,
            int alignLeftFieldLength) {
        MemoRecord record;
        String t;
        double totalTipGross = 0.0;
        long userId = daldaFen.userId;

        // compareDoubles is used and not ==, so a tip sum that is close to zero counts as zero.
        if (Utility.compareDoubles(daldaFen.sumTip, 0.0) == 0) {
            return;
        }

        ArrayList<MemoRecord> list = new ArrayList<>();

        // A receipt's tip is its stored amountTip, or, when that is NULL, what was given minus the
        // rounded gross sum minus the change. For example, 20.00 given for 17.50 with 2.00 change
        // gives 0.50. Only tips of at least 0.01, or stored tips of -0.01 and below, are counted.
        String where = daldaFen.receiptFilter
                + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                + " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
                + " AND r.PaymentMethod<>''"
                + " AND (IFNULL(r.amountTip, r.AmountGiven - ROUND(r.AmountSumGross + 0.00001,2) - r.AmountChange) >= 0.01"
                + " OR r.amountTip <= -0.01)";

        // Grouping by payment method turns MAX into that group's method name. COUNT(DISTINCT)
        // counts tipping receipts per method.
        String[] projection = new String[] {"MAX(r.PaymentMethod)", "COUNT(DISTINCT r.ReceiptID)",
                "SUM(IFNULL(r.amountTip, r.AmountGiven - ROUND(r.AmountSumGross + 0.00001,2) - r.AmountChange))"};

        // Receipts with an empty payment method are excluded, so the cash row below covers them.
        Cursor c = CashboxDbHelper.getDatabase(false).query("Receipts AS r", projection,
                where, null, "r.PaymentMethod", null, "r.PaymentMethod ASC");

        // cntAuto adds up the counted receipts of all non-cash methods.
        int cntAuto = 0;
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                record = new MemoRecord();

                record.paymentMethod = c.isNull(0) ? "" : c.getString(0);
                record.count = c.isNull(1) ? 0 : c.getInt(1);
                record.amount = c.isNull(2) ? 0.0 : c.getDouble(2);

                list.add(record);
                cntAuto += record.count;
                c.moveToNext();
            }
        }
        c.close();

        // cash tips are the remaining tip receipts not paid by another payment method
        record = new MemoRecord();
        record.paymentMethod = DbUtility.requireContext().getString(R.string.lbl_paymentMethodCash);
        // The cash count is the rest of the run's tip count. For example, 7 tips with 3 + 2 on
        // other methods leave 2 for cash. The amount is the stored cash tip sum.
        record.count = daldaFen.countTip - cntAuto;
        record.amount = daldaFen.sumTipCash;
        // Inserted at index 0, so cash is always the first row.
        list.add(0, record);

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingStatTipByPaymentMethod));
        sb.append("</bold>");
        sb.append("<br>");

        for (MemoRecord current : list) {
            totalTipGross += current.amount;

            // A count of 0 prints only the method name, without the "0x" prefix.
            t = (current.count != 0 ? new StringBuilder().append(current.count).append("x ").toString() : "")
                    + current.paymentMethod;

            sb.append(ColumnFormatter.formatColumns(t, Utility.formatRounded(current.amount, 2, Utility.AMOUNT_FORMAT),
                    alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
        }

        sb.append(ColumnFormatter.formatColumns("", "_____________", alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        // The total sums the printed amounts, the cash row included.
        t = Utility.formatRounded(totalTipGross, 2, Utility.AMOUNT_FORMAT);
        sb.append(ColumnFormatter.formatColumns("", t, alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append("<br>");
        sb.append("<br>");
    }

    /**
     * Lists each transit position (PosType 4) on paid receipts, one line per position, and ends
     * with a total.
     */
    public static void appendTransitItems(Context context, DaldaFen daldaFen, StringBuilder sb,
            int alignLeftFieldLength) {
        SummaryRecord record;
        String t;
        double totalNet;
        StringBuilder tmpText;
        long userId = daldaFen.userId;

        ArrayList<SummaryRecord> list = new ArrayList<>();
        // Cancelled and deleted positions are excluded. Unlike the turnover sections, this
        // condition has no product type or product group limit.
        String where = daldaFen.receiptFilter
                + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                + " AND rp.PosType=4"
                + " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
                + " AND rp.Status<>" + ReceiptStatus.CANCELED
                + " AND rp.Status<>" + ReceiptStatus.DELETED;

        // The amount is net, quantity times unit price, without tax.
        String[] projection = new String[] {"IFNULL(rp.PosTextShort,'')", "rp.Quantity * rp.SalesPricePerUnit",
                "r.ReceiptDateTime", "r.ReceiptID"};

        Cursor c = CashboxDbHelper.getDatabase(false).query(
                "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID ",
                projection, where, null, null, null, "rp.ReceiptID ASC");

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                record = new SummaryRecord();

                record.text = c.isNull(0) ? "" : c.getString(0);
                record.amount = c.isNull(1) ? 0.0 : c.getDouble(1);
                Utility.parseDateTime(c.isNull(2) ? null : c.getString(2), CashboxDbHelper.DB_DATETIME_FORMAT, false);
                DbUtility.getLongOrDefault(c, 3, -1L);
                list.add(record);
                c.moveToNext();
            }
        }
        c.close();

        // Without transit positions, the section prints nothing.
        if (list.isEmpty()) {
            return;
        }

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_transitItems));
        sb.append("</bold>");
        sb.append("<br>");

        // The column header has only the amount label, because this table has a single value
        // column.
        sb.append(ColumnFormatter.formatColumns("", DbUtility.resolveResourceString(context.getResources(),
                R.string.lbl_amount), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        totalNet = 0.0;

        // totalNet sums the listed amounts in query order.
        for (SummaryRecord current : list) {
            totalNet += current.amount;

            t = Utility.toSingleLine(current.text);
            tmpText = new StringBuilder(" ");

            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(current.amount, 2,
                    Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
        }

        sb.append(ColumnFormatter.formatColumns("", "_____________", alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        t = Utility.formatRounded(totalNet, 2, Utility.AMOUNT_FORMAT);
        sb.append(ColumnFormatter.formatColumns("", t, alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append("<br>");
        sb.append("<br>");
    }

    /**
     * Same layout as the tax table in appendDaldaFen, built from getTaxSummary(true); each row
     * prints its rate followed by its text. It runs only under option 16 and prints nothing when
     * the list is empty.
     */
    public static void appendPaymentMethodsAndTax(Context context, DaldaFen daldaFen, StringBuilder sb,
            int alignLeftFieldLength, int alignRightFieldLength, int alignTaxesFieldLength, boolean depositExists) {
        String t;
        double totalGross;
        double totalNet;
        double totalTax;

        // Asked with true, the summary carries the label printed after each rate.
        ArrayList taxInfo = daldaFen.getTaxSummary(true);

        if (taxInfo.isEmpty()) {
            return;
        }

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingStatPaymentMethodsAndTax));
        if (depositExists) {
            sb.append(" (");
            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingWithDeposit));
            sb.append(")");
        }
        sb.append("</bold>");
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                DbUtility.resolveResourceString(context.getResources(), R.string.lbl_taxes), alignTaxesFieldLength, 1,
                false, true), DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet),
                alignRightFieldLength, 1, false, true),
                DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross), alignLeftFieldLength, 1,
                true, false));
        sb.append("<br>");

        totalGross = 0.0;
        totalNet = 0.0;
        totalTax = 0.0;
        for (TaxSummary current : (ArrayList<TaxSummary>) taxInfo) {
            totalNet += current.net;
            totalTax += current.tax;
            totalGross += current.gross;

            // The first cell is the rate with two decimals, a percent sign and the row's label.
            t = Utility.formatRounded(current.rate, 2, Utility.PERCENT_FORMAT) + "% " + current.label;
            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                    Utility.formatRounded(current.tax, 2, Utility.AMOUNT_FORMAT), alignTaxesFieldLength, 1, false, true),
                    Utility.formatRounded(current.net, 2, Utility.AMOUNT_FORMAT), alignRightFieldLength, 1, false, true),
                    Utility.formatRounded(current.gross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1, true,
                    false));
            sb.append("<br>");
        }

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                "_____________", alignTaxesFieldLength, 1, true, false), "_____________", alignRightFieldLength, 1, true,
                false), "_____________", alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                Utility.formatRounded(totalTax, 2, Utility.AMOUNT_FORMAT), alignTaxesFieldLength, 1, true, false),
                Utility.formatRounded(totalNet, 2, Utility.AMOUNT_FORMAT), alignRightFieldLength, 1, true, false),
                Utility.formatRounded(totalGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append("<br>");
        sb.append("<br>");
    }

    /**
     * Compares regular prices, discounts and actual sales, grouped by the combination of discount
     * texts applied to a position. lineWidth is the full width and rightTableWidth the end of the
     * next column to the left.
     */
    public static void appendDiscounts(Context context, DaldaFen daldaFen, StringBuilder sb, int lineWidth,
            int rightTableWidth) {
        long userId = daldaFen.userId;
        ArrayList<DiscountRow> rows = new ArrayList<>();
        // rawQuery takes the whole SQL string, so the condition carries its own WHERE keyword.
        String where = "WHERE " + daldaFen.receiptFilter
                + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                + " AND rp.PosType=0 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
                + " AND rp.Status<>" + ReceiptStatus.CANCELED
                + " AND rp.Status<>" + ReceiptStatus.DELETED
                + " AND rp.ProductGroupID<>-100 AND rp.ProductType NOT IN (2,3)";

        // The inner query yields one row per position and joins its discount texts with
        // group_concat. Positions with discounts "A" and "B" get "A,B", and positions without
        // discounts get NULL. The outer query groups by that text, so each distinct combination
        // becomes one row with its position count and sums.
        Cursor c = CashboxDbHelper.getDatabase(false).rawQuery("Select Count(*) AS CountDiscounts, GroupedDiscounts, "
                + "SUM(BasePriceNet), SUM(BasePriceGross), SUM(DiscountPriceNet), SUM(DiscountPriceGross), SUM(Net), "
                + "SUM(Gross) FROM (Select rp.ReceiptID, rp.ReceiptPosID, group_concat(rpd.DiscountText) AS GroupedDiscounts, "
                + "rp.Quantity * IFNULL(rp.BasePriceNetPerUnit,0.0) AS BasePriceNet, "
                + "rp.Quantity * IFNULL(rp.BasePriceNetPerUnit,0.0) * (1 + rp.TaxPercentage / 100) AS BasePriceGross, "
                + "rp.Quantity * (IFNULL(rp.BasePriceNetPerUnit,0.0) - rp.SalesPricePerUnit) AS DiscountPriceNet, "
                + "rp.Quantity * (IFNULL(rp.BasePriceNetPerUnit,0.0) - rp.SalesPricePerUnit) * (1 + rp.TaxPercentage / 100) AS DiscountPriceGross, "
                + "rp.Quantity * rp.SalesPricePerUnit AS Net, "
                + "rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100) AS Gross "
                + "FROM ReceiptPositions AS rp LEFT JOIN ReceiptPositionDiscounts AS rpd ON rp.ReceiptID = rpd.ReceiptID "
                + "AND rp.ReceiptPosID=rpd.ReceiptPosID INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID "
                + where + " GROUP BY rp.ReceiptID, rp.ReceiptPosID ) GROUP BY GroupedDiscounts;", null);

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                long count = c.isNull(0) ? 0L : c.getLong(0);
                // The default label is used for the NULL group, the positions without any
                // discount.
                String text = DbUtility.resolveResourceString(DbUtility.resources,
                        R.string.lbl_closingSalesWithoutDiscount);
                if (!c.isNull(1)) {
                    text = c.getString(1);
                }
                // A NULL base price was already turned into 0.0 in SQL, so such positions show
                // their whole price as a negative discount.
                double basePriceNet = c.isNull(2) ? 0.0 : c.getDouble(2);
                double basePriceGross = c.isNull(3) ? 0.0 : c.getDouble(3);
                double discountNet = c.isNull(4) ? 0.0 : c.getDouble(4);
                double discountGross = c.isNull(5) ? 0.0 : c.getDouble(5);
                double net = c.isNull(6) ? 0.0 : c.getDouble(6);
                double gross = c.isNull(7) ? 0.0 : c.getDouble(7);
                rows.add(new DiscountRow(count, text, basePriceNet, basePriceGross, discountNet, discountGross, net,
                        gross));
                c.moveToNext();
            }
        }
        c.close();

        if (rows.isEmpty()) {
            return;
        }

        // column positions from the right, each one column width further left
        int columnWidth = lineWidth - rightTableWidth;
        // The column ends step left by one column width each. With lineWidth 80 and
        // rightTableWidth 67, the width is 13 and the ends are 54, 41, 28 and 15.
        int column3 = rightTableWidth - columnWidth;
        int column4 = column3 - columnWidth;
        int column5 = column4 - columnWidth;
        int column6 = column5 - columnWidth;

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingStatDiscounts));
        sb.append("</bold>");
        sb.append("<br>");

        // wide printers show net and gross for every column group
        int wideLimit = columnWidth * 6;
        // Six columns of width 13 need 78 characters. At 48 characters, with ends 48 and 35, only
        // the net values of the three groups fit, and the ends 48, 35 and 22 are used.
        if (lineWidth < wideLimit) {
            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                    DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_regular), column3, 1, false,
                    true), DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_discount),
                    rightTableWidth, 1, true, false),
                    DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_sales), lineWidth, 1, true,
                    false));
            sb.append("<br>");
            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                    DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet), column3, 1, false,
                    true), DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet),
                    rightTableWidth, 1, true, false),
                    DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet), lineWidth, 1, true,
                    false));
            sb.append("<br>");
        } else {
            // On a wide line, each group gets a net and a gross column, six cells in all.
            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(
                    ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                    DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_regular), column6, 1, false,
                    true), DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_regular), column5, 1,
                    true, false), DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_discount),
                    column4, 1, true, false),
                    DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_discount), column3, 1, true,
                    false), DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_sales),
                    rightTableWidth, 1, true, false),
                    DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_sales), lineWidth, 1, true,
                    false));
            sb.append("<br>");
            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(
                    ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                    DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet), column6, 1, false,
                    true), DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross), column5, 1,
                    true, false), DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet),
                    column4, 1, true, false),
                    DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross), column3, 1, true,
                    false), DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet),
                    rightTableWidth, 1, true, false),
                    DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross), lineWidth, 1, true,
                    false));
            sb.append("<br>");
        }

        double totalBasePriceNet = 0.0;
        double totalDiscountNet = 0.0;
        double totalBasePriceGross = 0.0;
        double totalGross = 0.0;
        double totalNet = 0.0;
        double totalDiscountGross = 0.0;
        for (DiscountRow current : rows) {
            totalBasePriceNet += current.basePriceNet;
            totalBasePriceGross += current.basePriceGross;
            totalDiscountNet += current.discountNet;
            totalDiscountGross += current.discountGross;
            totalNet += current.net;
            totalGross += current.gross;

            // Each group prints a label line such as "3x A,B" and then its value line below.
            sb.append(current.count);
            sb.append("x ");
            sb.append(current.text);
            sb.append("<br>");
            if (lineWidth < wideLimit) {
                sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                        Utility.formatRounded(current.basePriceNet, 2, Utility.AMOUNT_FORMAT), column3, 1, false, true),
                        Utility.formatRounded(current.discountNet, 2, Utility.AMOUNT_FORMAT), rightTableWidth, 1, true,
                        false), Utility.formatRounded(current.net, 2, Utility.AMOUNT_FORMAT), lineWidth, 1, true,
                        false));
            } else {
                sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(
                        ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                        Utility.formatRounded(current.basePriceNet, 2, Utility.AMOUNT_FORMAT), column6, 1, false, true),
                        Utility.formatRounded(current.basePriceGross, 2, Utility.AMOUNT_FORMAT), column5, 1, true, false),
                        Utility.formatRounded(current.discountNet, 2, Utility.AMOUNT_FORMAT), column4, 1, true, false),
                        Utility.formatRounded(current.discountGross, 2, Utility.AMOUNT_FORMAT), column3, 1, true, false),
                        Utility.formatRounded(current.net, 2, Utility.AMOUNT_FORMAT), rightTableWidth, 1, true, false),
                        Utility.formatRounded(current.gross, 2, Utility.AMOUNT_FORMAT), lineWidth, 1, true, false));
            }
            sb.append("<br>");
        }

        // The totals follow the same narrow or wide layout as the rows.
        if (lineWidth < wideLimit) {
            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                    "_____________", column3, 1, false, true), "_____________", rightTableWidth, 1, true, false),
                    "_____________", lineWidth, 1, true, false));
            sb.append("<br>");
            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                    Utility.formatRounded(totalBasePriceNet, 2, Utility.AMOUNT_FORMAT), column3, 1, false, true),
                    Utility.formatRounded(totalDiscountNet, 2, Utility.AMOUNT_FORMAT), rightTableWidth, 1, true, false),
                    Utility.formatRounded(totalNet, 2, Utility.AMOUNT_FORMAT), lineWidth, 1, true, false));
        } else {
            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(
                    ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                    "_____________", column6, 1, false, true), "_____________", column5, 1, true, false),
                    "_____________", column4, 1, true, false), "_____________", column3, 1, true, false),
                    "_____________", rightTableWidth, 1, true, false), "_____________", lineWidth, 1, true, false));
            sb.append("<br>");
            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(
                    ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                    Utility.formatRounded(totalBasePriceNet, 2, Utility.AMOUNT_FORMAT), column6, 1, false, true),
                    Utility.formatRounded(totalBasePriceGross, 2, Utility.AMOUNT_FORMAT), column5, 1, true, false),
                    Utility.formatRounded(totalDiscountNet, 2, Utility.AMOUNT_FORMAT), column4, 1, true, false),
                    Utility.formatRounded(totalDiscountGross, 2, Utility.AMOUNT_FORMAT), column3, 1, true, false),
                    Utility.formatRounded(totalNet, 2, Utility.AMOUNT_FORMAT), rightTableWidth, 1, true, false),
                    Utility.formatRounded(totalGross, 2, Utility.AMOUNT_FORMAT), lineWidth, 1, true, false));
        }

        sb.append("<br>");
        sb.append("<br>");
        sb.append("<br>");
    }

    /**
     * Splits product turnover into positions with the original price and positions with a manual
     * price, one row per distinct ManualPrice value.
     */
    public static void appendManualPrices(Context context, DaldaFen daldaFen, StringBuilder sb,
            int alignLeftFieldLength, int alignRightFieldLength) {
        PeriodRecord period;
        String t;
        double totalGross;
        double totalNet;
        StringBuilder tmpText;
        long userId = daldaFen.userId;

        ArrayList<PeriodRecord> periods = new ArrayList<>();
        // The same position filter as the other turnover sections: paid receipts, no cancelled or
        // deleted positions, the excluded product group and product types 2 and 3 left out.
        String where = daldaFen.receiptFilter
                + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                + " AND rp.PosType=0 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
                + " AND rp.Status<>" + ReceiptStatus.CANCELED
                + " AND rp.Status<>" + ReceiptStatus.DELETED
                + " AND rp.ProductGroupID<>-100 AND rp.ProductType NOT IN (2,3)";

        String[] projection = new String[] {
                "COUNT(*) AS CountPriceType",
                "SUM(rp.Quantity * rp.SalesPricePerUnit)",
                "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100))",
                "rp.ManualPrice"};

        // The rows are grouped by ManualPrice and sorted in descending order, so positive flags
        // come before 0.
        Cursor c = CashboxDbHelper.getDatabase(false).query(
                "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID ",
                projection, where, null, "rp.ManualPrice", null, "rp.ManualPrice DESC");

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                period = new PeriodRecord();

                period.count = c.isNull(0) ? 0L : c.getLong(0);
                period.net = c.isNull(1) ? 0.0 : c.getDouble(1);
                period.gross = c.isNull(2) ? 0.0 : c.getDouble(2);
                // A NULL flag reads as 0 and is therefore shown as the original price.
                period.manualPrice = c.isNull(3) ? 0L : c.getLong(3);

                periods.add(period);
                c.moveToNext();
            }
        }
        c.close();

        if (periods.isEmpty()) {
            return;
        }

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingStatManualPrice));
        sb.append("</bold>");
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet), alignRightFieldLength, 1,
                false, true), DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross),
                alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        totalGross = 0.0;
        totalNet = 0.0;
        int resID;
        for (PeriodRecord current : periods) {
            totalNet += current.net;
            totalGross += current.gross;

            // Only 0 selects the original-price label. Any other value is labelled manual price.
            resID = current.manualPrice == 0L ? R.string.lbl_priceOrigianl : R.string.lbl_priceLevel_manualPrice;
            t = current.count + "x " + DbUtility.resolveResourceString(context.getResources(), resID);
            tmpText = new StringBuilder(" ");

            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                    StringUtils.formatAmountInto(current.net, 2, Utility.AMOUNT_FORMAT, tmpText), alignRightFieldLength, 1,
                    true, false), Utility.formatRounded(current.gross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1,
                    true, false));
            sb.append("<br>");
        }

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("", "_____________", alignRightFieldLength, 1,
                true, false), "_____________", alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                Utility.formatRounded(totalNet, 2, Utility.AMOUNT_FORMAT), alignRightFieldLength, 1, true, false),
                Utility.formatRounded(totalGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append("<br>");
        sb.append("<br>");
    }

    /**
     * Lists payment positions (PosType 2) on paid receipts with a non-zero gross sum. A collection
     * lists them per cashbox, and a single run lists them as one flat list.
     */
    public static void appendPaymentPositions(Context context, DaldaFen daldaFen, StringBuilder sb,
            int alignLeftFieldLength, int alignRightFieldLength) {
        String t;
        BookingRecord report;
        double totalNet;
        double totalGross;
        HashMap<Integer, List<BookingRecord>> reports = new HashMap<>();
        List<BookingRecord> list = new ArrayList<>();
        StringBuilder tmpText;
        long userId = daldaFen.userId;

        // Tax rate and receipt ID are read from the cursor, but only text, net, gross, date and
        // cashbox fields are kept.
        String[] projection = new String[] {
                "IFNULL(rp.PosTextShort,'')",
                "rp.Quantity * rp.SalesPricePerUnit",
                "rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100)",
                "rp.TaxPercentage",
                "r.ReceiptDateTime", "r.ReceiptID", "r.CashboxID", "r.CashboxName"};

        String where;

        // In a collection, each cashbox gets its own query and its own list. Each list is stored
        // under its position in the groups iteration.
        if (daldaFen.collection) {
            int cashboxIndex = 0;
            for (Group cashbox : (Collection<Group>) daldaFen.groups.values()) {
                List<BookingRecord> cashboxList = new ArrayList<>();
                where = "(";

                // For a collection, each cashbox gets its own condition built from the receipt-ID
                // ranges of its closing runs, joined by OR. Two runs covering 100–150 and 151–170
                // give "((r.ReceiptID >= 100 AND r.ReceiptID <= 150) OR (r.ReceiptID >= 151 AND
                // r.ReceiptID <= 170))". daldaFen.receiptFilter is not used on this path.
                for (int j = 0; j < cashbox.closings.size(); j++) {
                    // A separator is needed only after the opening parenthesis, so the first range
                    // is added without OR.
                    if (where.length() > 1) {
                        where += " OR ";
                    }

                    where += "(r.ReceiptID >= " + ((DaldaFen) cashbox.closings.get(j)).receiptIdFrom
                            + " AND r.ReceiptID <= " + ((DaldaFen) cashbox.closings.get(j)).receiptIdTo + ")";
                }
                where = where + ")";

                where = where + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                        + " AND r.AmountSumGross <> 0 AND rp.PosType=2 AND r.ReceiptStatusID="
                        + ReceiptStatus.PAYED_READONLY
                        + " AND rp.Status<>" + ReceiptStatus.CANCELED
                        + " AND rp.Status<>" + ReceiptStatus.DELETED;

                // Ordered by cashbox name and then by receipt time, so each cashbox's positions
                // come out in time order.
                Cursor c = CashboxDbHelper.getDatabase(false).query(
                        "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID ",
                        projection, where, null, null, null, "r.CashboxName, r.ReceiptDateTime ASC");

                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        report = new BookingRecord();

                        report.text = c.isNull(0) ? "" : c.getString(0);
                        report.net = c.isNull(1) ? 0.0 : c.getDouble(1);
                        report.gross = c.isNull(2) ? 0.0 : c.getDouble(2);
                        DbUtility.getDoubleOrZero(c, 3);
                        report.dateTime = Utility.parseDateTime(c.isNull(4) ? null : c.getString(4),
                                CashboxDbHelper.DB_DATETIME_FORMAT, false);
                        DbUtility.getLongOrDefault(c, 5, -1L);
                        report.cashboxId = c.isNull(6) ? "" : c.getString(6);
                        report.cashboxName = c.isNull(7) ? "" : c.getString(7);

                        cashboxList.add(report);
                        c.moveToNext();
                    }
                }
                c.close();
                // An empty list is stored as well, so reports has one entry per cashbox even when
                // that cashbox has no payment positions.
                reports.put(cashboxIndex, cashboxList);
                cashboxIndex++;
            }
        } else {
            // A single run uses its own receiptFilter and no per-cashbox ranges.
            list = new ArrayList<>();
            where = daldaFen.receiptFilter
                    + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                    + " AND r.AmountSumGross <> 0 AND rp.PosType=2 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
                    + " AND rp.Status<>" + ReceiptStatus.CANCELED
                    + " AND rp.Status<>" + ReceiptStatus.DELETED;

            Cursor c = CashboxDbHelper.getDatabase(false).query(
                    "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID ",
                    projection, where, null, null, null, "r.CashboxName, r.ReceiptDateTime ASC");

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    report = new BookingRecord();

                    report.text = c.isNull(0) ? "" : c.getString(0);
                    report.net = c.isNull(1) ? 0.0 : c.getDouble(1);
                    report.gross = c.isNull(2) ? 0.0 : c.getDouble(2);
                    DbUtility.getDoubleOrZero(c, 3);
                    report.dateTime = Utility.parseDateTime(c.isNull(4) ? null : c.getString(4),
                            CashboxDbHelper.DB_DATETIME_FORMAT, false);
                    DbUtility.getLongOrDefault(c, 5, -1L);
                    report.cashboxId = c.isNull(6) ? "" : c.getString(6);
                    report.cashboxName = c.isNull(7) ? "" : c.getString(7);
                    list.add(report);
                    c.moveToNext();
                }
            }
            c.close();
        }

        // In a collection, reports holds an entry per cashbox, so the title prints whenever groups
        // is not empty. Empty lists are skipped below.
        if (list.isEmpty() && reports.isEmpty()) {
            return;
        }

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_payment));
        sb.append("</bold>");
        sb.append("<br>");

        t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet);
        sb.append(ColumnFormatter.formatColumns(
                ColumnFormatter.formatColumns("", t, alignRightFieldLength, 1, false, true),
                DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross), alignLeftFieldLength, 1,
                true, false));
        sb.append("<br>");

        totalNet = 0.0;
        totalGross = 0.0;

        if (daldaFen.collection) {
            for (List<BookingRecord> curList : reports.values()) {
                // Cashboxes without payment positions print neither a name line nor rows.
                if (curList == null || curList.size() <= 0) {
                    continue;
                }
                // The cashbox name and ID are taken from the first record, because all records in
                // one list come from the same cashbox query.
                sb.append(curList.get(0).cashboxName);
                sb.append(" (");
                sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_id));
                sb.append(" ");
                sb.append(curList.get(0).cashboxId);
                sb.append(")");
                sb.append("<br>");

                for (BookingRecord current : curList) {
                    totalNet += current.net;
                    totalGross += current.gross;

                    // In a collection, each line also shows the receipt date in date format, and
                    // line breaks in the text become spaces.
                    t = current.text.replace('\n', ' ') + " "
                            + Utility.formatDateTime(current.dateTime, Utility.DATE_FORMAT, false);
                    tmpText = new StringBuilder(" ");

                    sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                            StringUtils.formatAmountInto(current.net, 2, Utility.AMOUNT_FORMAT, tmpText),
                            alignRightFieldLength, 1, true, false),
                            Utility.formatRounded(current.gross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1,
                            true, false));
                    sb.append("<br>");
                }

                sb.append("<br>");
            }
        } else {
            for (BookingRecord current : list) {
                totalNet += current.net;
                totalGross += current.gross;

                // A single run prints only the text, without a date.
                t = current.text.replace('\n', ' ');
                tmpText = new StringBuilder(" ");

                sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                        StringUtils.formatAmountInto(current.net, 2, Utility.AMOUNT_FORMAT, tmpText),
                        alignRightFieldLength, 1, true, false),
                        Utility.formatRounded(current.gross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1, true,
                        false));
                sb.append("<br>");
            }
        }

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("", "_____________", alignRightFieldLength, 1,
                true, false), "_____________", alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        // The totals cover all cashboxes together, not each one on its own.
        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                Utility.formatRounded(totalNet, 2, Utility.AMOUNT_FORMAT), alignRightFieldLength, 1, true, false),
                Utility.formatRounded(totalGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append("<br>");
        sb.append("<br>");
    }

    /**
     * Lists customer credit bookings per customer. A customer can get one line for upvalues and
     * one for redemptions, and one net and gross total covers both.
     */
    public static void appendCustomerCredit(Context context, DaldaFen daldaFen, StringBuilder sb,
            int alignLeftFieldLength, int alignRightFieldLength) {
        StringBuilder tmpText;
        long userId = daldaFen.userId;

        ArrayList<TaxSummary> taxInfo = new ArrayList<>();
        String t;
        double totalGross;
        double totalNet;

        // Credit positions are product type 3 whose balance has BalanceType 2.
        String where = daldaFen.receiptFilter
                + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                + " AND rp.PosType=0 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
                + " AND rp.Status<>" + ReceiptStatus.CANCELED
                + " AND rp.Status<>" + ReceiptStatus.DELETED
                + " AND rp.ProductGroupID<>-100 AND rp.ProductType = 3 AND b.BalanceType = 2";

        // Each sum is split by the sign of the quantity: negative quantities add to the redemption
        // sums, positive ones to the upvalue sums. ifnull keeps a missing second name from
        // blanking the whole customer text.
        String[] projection = new String[] {
                "rp.Quantity",
                "SUM(case when rp.Quantity < 0 then rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100) else 0 end)",
                "SUM(case when rp.Quantity > 0 then rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100) else 0 end)",
                "SUM(case when rp.Quantity < 0 then rp.Quantity * rp.SalesPricePerUnit else 0 end)",
                "SUM(case when rp.Quantity > 0 then rp.Quantity * rp.SalesPricePerUnit else 0 end)",
                "(ifnull(c.CustomerName,'') || ' ' || ifnull(c.CustomerName2,'')) AS CustomerText",
                "b.BalanceText"};

        // The inner joins on products, balances and customers drop positions that lack any of
        // these rows.
        Cursor c = CashboxDbHelper.getDatabase(false).query(
                "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID "
                        + "LEFT JOIN ProductGroups AS pg ON rp.ProductGroupID=pg.ProductGroupID "
                        + "INNER JOIN Products AS p ON rp.ProductID=p.ProductID "
                        + "INNER JOIN Balances AS b ON rp.BalanceID=b.BalanceID "
                        + "INNER JOIN Customers AS c ON b.CustomerID=c.CustomerID ",
                projection, where, null, "b.CustomerID", null, "c.CustomerName ASC, c.CustomerName2 ASC");

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                TaxSummary userTaxBookingRecord = new TaxSummary();

                // The first column is read without being kept.
                DbUtility.getDoubleOrZero(c, 0);
                userTaxBookingRecord.redemptionGross = c.isNull(1) ? 0.0 : c.getDouble(1);
                userTaxBookingRecord.upvalueGross = c.isNull(2) ? 0.0 : c.getDouble(2);
                userTaxBookingRecord.redemptionNet = c.isNull(3) ? 0.0 : c.getDouble(3);
                userTaxBookingRecord.upvalueNet = c.isNull(4) ? 0.0 : c.getDouble(4);
                userTaxBookingRecord.customerText = c.isNull(5) ? "" : c.getString(5);
                userTaxBookingRecord.balanceText = c.isNull(6) ? "" : c.getString(6);

                taxInfo.add(userTaxBookingRecord);
                c.moveToNext();
            }
        }
        c.close();

        if (taxInfo.isEmpty()) {
            return;
        }

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingStatCustomerCredit));
        sb.append("</bold>");
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet), alignRightFieldLength, 1,
                false, true), DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross),
                alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        totalGross = 0.0;
        totalNet = 0.0;
        for (TaxSummary current : taxInfo) {
            double upvalueGross = current.upvalueGross;
            // The totals add both directions with their signs. For example, an upvalue of 50.00
            // gross and a redemption of -20.00 add 30.00.
            totalGross = totalGross + upvalueGross + current.redemptionGross;
            totalNet = totalNet + current.upvalueNet + current.redemptionNet;

            // A zero upvalue prints no upvalue line, so a customer with only redemptions gets one
            // line.
            if (upvalueGross != 0.0) {
                t = Utility.toSingleLine(current.customerText) + " " + current.balanceText;
                tmpText = new StringBuilder(" ");
                sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                        StringUtils.formatAmountInto(current.upvalueNet, 2, Utility.AMOUNT_FORMAT, tmpText),
                        alignRightFieldLength, 1, true, false),
                        Utility.formatRounded(current.upvalueGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1,
                        true, false));
                sb.append("<br>");
            }

            // The redemption line uses the same label text as the upvalue line and shows the
            // negative sums.
            if (current.redemptionGross != 0.0) {
                t = Utility.toSingleLine(current.customerText) + " " + current.balanceText;
                tmpText = new StringBuilder(" ");
                sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                        StringUtils.formatAmountInto(current.redemptionNet, 2, Utility.AMOUNT_FORMAT, tmpText),
                        alignRightFieldLength, 1, true, false),
                        Utility.formatRounded(current.redemptionGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength,
                        1, true, false));
                sb.append("<br>");
            }
        }

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("", "_____________", alignRightFieldLength, 1,
                true, false), "_____________", alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                Utility.formatRounded(totalNet, 2, Utility.AMOUNT_FORMAT), alignRightFieldLength, 1, true, false),
                Utility.formatRounded(totalGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append("<br>");
        sb.append("<br>");
    }

    /**
     * Product turnover grouped by customer group, with a net and gross total.
     */
    public static void appendCustomerGroups(Context context, DaldaFen daldaFen, StringBuilder sb,
            int alignLeftFieldLength, int alignRightFieldLength) {
        AmountEntry taxBookingRecord;
        ArrayList<AmountEntry> taxInfo = new ArrayList<>();
        String t;
        double totalGross;
        double totalNet;
        StringBuilder tmpText;
        long userId = daldaFen.userId;

        String where = daldaFen.receiptFilter
                + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                + " AND rp.PosType=0 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
                + " AND rp.Status<>" + ReceiptStatus.CANCELED
                + " AND rp.Status<>" + ReceiptStatus.DELETED
                + " AND rp.ProductGroupID<>-100 AND rp.ProductType NOT IN (2,3)";

        String[] projection = new String[] {
                "cg.CustomerGroupText",
                "SUM(rp.Quantity * rp.SalesPricePerUnit)",
                "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100))"};

        // The left joins keep receipts without a customer. They fall into a group with NULL text,
        // which prints as an empty label.
        Cursor c = CashboxDbHelper.getDatabase(false).query(
                "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID "
                        + "LEFT JOIN Customers AS c ON r.CustomerID=c.CustomerID "
                        + "LEFT JOIN CustomerGroups AS cg ON cg.CustomerGroupID=c.CustomerGroupID",
                projection, where, null, "c.CustomerGroupID", null, "cg.SortIndex ASC");

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                taxBookingRecord = new AmountEntry();

                taxBookingRecord.text = c.isNull(0) ? "" : c.getString(0);
                taxBookingRecord.net = c.isNull(1) ? 0.0 : c.getDouble(1);
                taxBookingRecord.gross = c.isNull(2) ? 0.0 : c.getDouble(2);

                taxInfo.add(taxBookingRecord);
                c.moveToNext();
            }
        }
        c.close();

        if (taxInfo.isEmpty()) {
            return;
        }

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingStatCustomerGroups));
        sb.append("</bold>");
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet), alignRightFieldLength, 1,
                false, true), DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross),
                alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        totalGross = 0.0;
        totalNet = 0.0;
        for (AmountEntry current : taxInfo) {
            totalNet += current.net;
            totalGross += current.gross;

            // Line breaks in the group text are replaced by spaces, so each group stays on one
            // printed line.
            t = current.text == null ? "---" : current.text.replace('\n', ' ');
            tmpText = new StringBuilder(" ");

            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                    StringUtils.formatAmountInto(current.net, 2, Utility.AMOUNT_FORMAT, tmpText), alignRightFieldLength, 1,
                    true, false), Utility.formatRounded(current.gross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1,
                    true, false));
            sb.append("<br>");
        }

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("", "_____________", alignRightFieldLength, 1,
                true, false), "_____________", alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                Utility.formatRounded(totalNet, 2, Utility.AMOUNT_FORMAT), alignRightFieldLength, 1, true, false),
                Utility.formatRounded(totalGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append("<br>");
        sb.append("<br>");
    }

    /**
     * Product turnover grouped by the receipt's customer.
     */
    public static void appendCustomers(Context context, DaldaFen daldaFen, StringBuilder sb,
            int alignLeftFieldLength, int alignRightFieldLength) {
        RateRecord taxBookingRecord;
        ArrayList<RateRecord> taxInfo = new ArrayList<>();
        String t;
        double totalGross;
        double totalNet;
        StringBuilder tmpText;
        long userId = daldaFen.userId;

        String where = daldaFen.receiptFilter
                + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                + " AND rp.PosType=0 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
                + " AND rp.Status<>" + ReceiptStatus.CANCELED
                + " AND rp.Status<>" + ReceiptStatus.DELETED
                + " AND rp.ProductGroupID<>-100 AND rp.ProductType NOT IN (2,3)";

        // SQLite's || returns NULL when either name is NULL. Such rows, including receipts without
        // a customer, are read as an empty label.
        String[] projection = new String[] {
                "(c.CustomerName || ' ' || c.CustomerName2) AS CustomerText",
                "SUM(rp.Quantity * rp.SalesPricePerUnit)",
                "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100))"};

        // Sorted first by customer group order and then by customer order.
        Cursor c = CashboxDbHelper.getDatabase(false).query(
                "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID "
                        + "LEFT JOIN Customers AS c ON r.CustomerID=c.CustomerID "
                        + "LEFT JOIN CustomerGroups AS cg ON cg.CustomerGroupID=c.CustomerGroupID",
                projection, where, null, "r.CustomerID", null, "cg.SortIndex ASC, c.SortIndex ASC");

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                taxBookingRecord = new RateRecord();

                taxBookingRecord.text = c.isNull(0) ? "" : c.getString(0);
                taxBookingRecord.net = c.isNull(1) ? 0.0 : c.getDouble(1);
                taxBookingRecord.gross = c.isNull(2) ? 0.0 : c.getDouble(2);

                taxInfo.add(taxBookingRecord);
                c.moveToNext();
            }
        }
        c.close();

        if (taxInfo.isEmpty()) {
            return;
        }

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingStatCustomers));
        sb.append("</bold>");
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet), alignRightFieldLength, 1,
                false, true), DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross),
                alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        totalGross = 0.0;
        totalNet = 0.0;
        for (RateRecord current : taxInfo) {
            totalNet += current.net;
            totalGross += current.gross;

            // The customer text is flattened to one line in the same way as the group texts.
            t = current.text == null ? "---" : current.text.replace('\n', ' ');
            tmpText = new StringBuilder(" ");

            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                    StringUtils.formatAmountInto(current.net, 2, Utility.AMOUNT_FORMAT, tmpText), alignRightFieldLength, 1,
                    true, false), Utility.formatRounded(current.gross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1,
                    true, false));
            sb.append("<br>");
        }

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("", "_____________", alignRightFieldLength, 1,
                true, false), "_____________", alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                Utility.formatRounded(totalNet, 2, Utility.AMOUNT_FORMAT), alignRightFieldLength, 1, true, false),
                Utility.formatRounded(totalGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append("<br>");
        sb.append("<br>");
    }

    /**
     * Product turnover grouped by product group, in the group sort order.
     */
    public static void appendProductGroups(Context context, DaldaFen daldaFen, StringBuilder sb,
            int alignLeftFieldLength, int alignRightFieldLength) {
        TaxRecord taxBookingRecord;
        ArrayList<TaxRecord> taxInfo = new ArrayList<>();
        String t;
        double totalGross;
        double totalNet;
        StringBuilder tmpText;
        long userId = daldaFen.userId;

        String where = daldaFen.receiptFilter
                + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                + " AND rp.PosType=0 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
                + " AND rp.Status<>" + ReceiptStatus.CANCELED
                + " AND rp.Status<>" + ReceiptStatus.DELETED
                + " AND rp.ProductGroupID<>-100 AND rp.ProductType NOT IN (2,3)";

        String[] projection = new String[] {
                "pg.ProductGroupText",
                "SUM(rp.Quantity * rp.SalesPricePerUnit)",
                "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100))"};

        // The inner join on ProductGroups drops positions whose group row does not exist.
        Cursor c = CashboxDbHelper.getDatabase(false).query(
                "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID "
                        + "INNER JOIN ProductGroups AS pg ON rp.ProductGroupID=pg.ProductGroupID",
                projection, where, null, "pg.ProductGroupID", null, "pg.SortIndex ASC");

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                taxBookingRecord = new TaxRecord();

                taxBookingRecord.text = c.isNull(0) ? "" : c.getString(0);
                taxBookingRecord.net = c.isNull(1) ? 0.0 : c.getDouble(1);
                taxBookingRecord.gross = c.isNull(2) ? 0.0 : c.getDouble(2);

                taxInfo.add(taxBookingRecord);
                c.moveToNext();
            }
        }
        c.close();

        if (taxInfo.isEmpty()) {
            return;
        }

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingStatProdGroups));
        sb.append("</bold>");
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet), alignRightFieldLength, 1,
                false, true), DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross),
                alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        totalGross = 0.0;
        totalNet = 0.0;
        for (TaxRecord current : taxInfo) {
            totalNet += current.net;
            totalGross += current.gross;

            // toSingleLine keeps a multi-line group name on one printed line.
            t = Utility.toSingleLine(current.text);
            tmpText = new StringBuilder(" ");

            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                    StringUtils.formatAmountInto(current.net, 2, Utility.AMOUNT_FORMAT, tmpText), alignRightFieldLength, 1,
                    true, false), Utility.formatRounded(current.gross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1,
                    true, false));
            sb.append("<br>");
        }

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("", "_____________", alignRightFieldLength, 1,
                true, false), "_____________", alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                Utility.formatRounded(totalNet, 2, Utility.AMOUNT_FORMAT), alignRightFieldLength, 1, true, false),
                Utility.formatRounded(totalGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append("<br>");
        sb.append("<br>");
    }

    /**
     * Turnover per product, one row per product and quantity unit.
     */
    public static void appendProducts(Context context, DaldaFen daldaFen, StringBuilder sb,
            int alignLeftFieldLength, int alignRightFieldLength) {
        ProductRecord taxBookingRecord;
        ArrayList<ProductRecord> taxInfo = new ArrayList<>();
        String t;
        double totalGross;
        double totalNet;
        StringBuilder tmpText;
        long userId = daldaFen.userId;

        String where = daldaFen.receiptFilter
                + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                + " AND rp.PosType=0 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
                + " AND rp.Status<>" + ReceiptStatus.CANCELED
                + " AND rp.Status<>" + ReceiptStatus.DELETED
                + " AND rp.ProductGroupID<>-100 AND rp.ProductType NOT IN (2,3)";

        String[] projection = new String[] {
                "rp.ProductID",
                "MAX(p.ProductTextShort)",
                "SUM(rp.Quantity)",
                "SUM(rp.Quantity * rp.SalesPricePerUnit)",
                "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100))",
                "rp.QuantityUnit"};

        // Grouping by product and unit gives the same product sold in two units two rows. MAX
        // picks the product's short text for the group.
        Cursor c = CashboxDbHelper.getDatabase(false).query(
                "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID "
                        + "LEFT JOIN ProductGroups AS pg ON rp.ProductGroupID=pg.ProductGroupID "
                        + "INNER JOIN Products AS p ON rp.ProductID=p.ProductID",
                projection, where, null, "rp.ProductID, rp.QuantityUnit", null, "pg.SortIndex ASC, p.SortIndex ASC");

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                taxBookingRecord = new ProductRecord();

                taxBookingRecord.productId = c.isNull(0) ? -1L : c.getLong(0);
                taxBookingRecord.text = c.isNull(1) ? "" : c.getString(1);
                taxBookingRecord.quantity = c.isNull(2) ? 0.0 : c.getDouble(2);
                taxBookingRecord.net = c.isNull(3) ? 0.0 : c.getDouble(3);
                taxBookingRecord.gross = c.isNull(4) ? 0.0 : c.getDouble(4);
                taxBookingRecord.quantityUnit = c.isNull(5) ? "" : c.getString(5);

                taxInfo.add(taxBookingRecord);
                c.moveToNext();
            }
        }
        c.close();

        if (taxInfo.isEmpty()) {
            return;
        }

        Product p;

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingStatProducts));
        sb.append("</bold>");
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet), alignRightFieldLength, 1,
                false, true), DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross),
                alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        totalGross = 0.0;
        totalNet = 0.0;
        for (ProductRecord current : taxInfo) {
            // The product is looked up only to choose how many decimals its quantity shows.
            p = Product.getById(current.productId);
            totalNet += current.net;
            totalGross += current.gross;

            // The label is "<quantity> <unit> <text>". The number of decimals depends on the
            // product and on the quantity.
            t = Utility.formatRounded(current.quantity, p.getQuantityDecimals(current.quantity), Utility.QUANTITY_FORMAT)
                    + " " + current.quantityUnit + " " + Utility.toSingleLine(current.text);
            tmpText = new StringBuilder(" ");

            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                    StringUtils.formatAmountInto(current.net, 2, Utility.AMOUNT_FORMAT, tmpText), alignRightFieldLength, 1,
                    true, false), Utility.formatRounded(current.gross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1,
                    true, false));
            sb.append("<br>");
        }

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("", "_____________", alignRightFieldLength, 1,
                true, false), "_____________", alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                Utility.formatRounded(totalNet, 2, Utility.AMOUNT_FORMAT), alignRightFieldLength, 1, true, false),
                Utility.formatRounded(totalGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append("<br>");
        sb.append("<br>");
    }

    /**
     * Lists coupon bookings (product type 2) per balance number, with upvalues and redemptions on
     * separate lines.
     */
    public static void appendCoupons(Context context, DaldaFen daldaFen, StringBuilder sb,
            int alignLeftFieldLength, int alignRightFieldLength) {
        ArrayList<PriceSummary> priceSummary = new ArrayList<>();
        String t;
        double totalGross;
        double totalNet;
        StringBuilder tmpText;
        long userId = daldaFen.userId;

        String where = daldaFen.receiptFilter
                + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                + " AND rp.PosType=0 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
                + " AND rp.Status<>" + ReceiptStatus.CANCELED
                + " AND rp.Status<>" + ReceiptStatus.DELETED
                + " AND rp.ProductGroupID<>-100 AND rp.ProductType = 2";

        // The sums are split by the sign of the quantity, as in appendCustomerCredit.
        String[] projection = new String[] {
                "rp.Quantity",
                "SUM(case when rp.Quantity < 0 then rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100) else 0 end)",
                "SUM(case when rp.Quantity > 0 then rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100) else 0 end)",
                "SUM(case when rp.Quantity < 0 then rp.Quantity * rp.SalesPricePerUnit else 0 end)",
                "SUM(case when rp.Quantity > 0 then rp.Quantity * rp.SalesPricePerUnit else 0 end)",
                "b.BalanceNumber",
                "b.BalanceText"};

        // Grouped and sorted by balance number. The inner join on Balances drops positions without
        // a balance.
        Cursor c = CashboxDbHelper.getDatabase(false).query(
                "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID "
                        + "LEFT JOIN ProductGroups AS pg ON rp.ProductGroupID=pg.ProductGroupID "
                        + "INNER JOIN Products AS p ON rp.ProductID=p.ProductID "
                        + "INNER JOIN Balances AS b ON rp.BalanceID=b.BalanceID",
                projection, where, null, "b.BalanceNumber", null, "b.BalanceNumber");

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                PriceSummary userTaxBookingRecord = new PriceSummary();

                DbUtility.getDoubleOrZero(c, 0);
                userTaxBookingRecord.redemptionGross = c.isNull(1) ? 0.0 : c.getDouble(1);
                userTaxBookingRecord.upvalueGross = c.isNull(2) ? 0.0 : c.getDouble(2);
                userTaxBookingRecord.redemptionNet = c.isNull(3) ? 0.0 : c.getDouble(3);
                userTaxBookingRecord.upvalueNet = c.isNull(4) ? 0.0 : c.getDouble(4);
                userTaxBookingRecord.balanceNumber = c.isNull(5) ? "" : c.getString(5);
                userTaxBookingRecord.balanceText = c.isNull(6) ? "" : c.getString(6);

                priceSummary.add(userTaxBookingRecord);
                c.moveToNext();
            }
        }
        c.close();

        if (priceSummary.isEmpty()) {
            return;
        }

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingStatCoupon));
        sb.append("</bold>");
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet), alignRightFieldLength, 1,
                false, true), DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross),
                alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        totalNet = 0.0;
        totalGross = 0.0;
        for (PriceSummary current : priceSummary) {
            double upvalueGross = current.upvalueGross;
            // Both directions add into the totals with their signs.
            totalGross = totalGross + upvalueGross + current.redemptionGross;
            totalNet = totalNet + current.upvalueNet + current.redemptionNet;

            // A line is printed only for a non-zero direction. Each line is labelled with the
            // balance number and text.
            if (upvalueGross != 0.0) {
                t = Utility.toSingleLine(current.balanceNumber) + " " + current.balanceText;
                tmpText = new StringBuilder(" ");
                sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                        StringUtils.formatAmountInto(current.upvalueNet, 2, Utility.AMOUNT_FORMAT, tmpText),
                        alignRightFieldLength, 1, true, false),
                        Utility.formatRounded(current.upvalueGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1,
                        true, false));
                sb.append("<br>");
            }

            if (current.redemptionGross != 0.0) {
                t = Utility.toSingleLine(current.balanceNumber) + " " + current.balanceText;
                tmpText = new StringBuilder(" ");
                sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                        StringUtils.formatAmountInto(current.redemptionNet, 2, Utility.AMOUNT_FORMAT, tmpText),
                        alignRightFieldLength, 1, true, false),
                        Utility.formatRounded(current.redemptionGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength,
                        1, true, false));
                sb.append("<br>");
            }
        }

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("", "_____________", alignRightFieldLength, 1,
                true, false), "_____________", alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                Utility.formatRounded(totalNet, 2, Utility.AMOUNT_FORMAT), alignRightFieldLength, 1, true, false),
                Utility.formatRounded(totalGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append("<br>");
        sb.append("<br>");
    }

    /**
     * Product turnover grouped by the hour of the receipt time.
     */
    public static void appendTurnoverPerHour(Context context, DaldaFen daldaFen, StringBuilder sb,
            int alignLeftFieldLength, int alignRightFieldLength) {
        SlotRecord hourRecord;
        String t;
        double totalGross;
        double totalNet;
        StringBuilder tmpText;
        long userId = daldaFen.userId;

        ArrayList<SlotRecord> hourRecords = new ArrayList<>();
        String where = daldaFen.receiptFilter
                + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                + " AND rp.PosType=0 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
                + " AND rp.Status<>" + ReceiptStatus.CANCELED
                + " AND rp.Status<>" + ReceiptStatus.DELETED
                + " AND rp.ProductGroupID<>-100 AND rp.ProductType NOT IN (2,3)";

        // The count and receipt type are read but not shown. Only net, gross and the hour string
        // are kept.
        String[] projection = new String[] {
                "Count(*)",
                "r.ReceiptType",
                "SUM(rp.Quantity * rp.SalesPricePerUnit)",
                "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100))",
                "strftime('%H',r.ReceiptDateTime)"};

        // strftime('%H') yields a two-digit hour such as "09". No ORDER BY is given, so the rows
        // come in the order SQLite returns the groups.
        Cursor c = CashboxDbHelper.getDatabase(false).query(
                "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID = r.ReceiptID",
                projection, where, null, "strftime('%H',r.ReceiptDateTime)", null, null);

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                hourRecord = new SlotRecord();

                DbUtility.getLongOrDefault(c, 0, 0L);
                DbUtility.getLongOrDefault(c, 1, 0L);
                hourRecord.net = c.isNull(2) ? 0.0 : c.getDouble(2);
                hourRecord.gross = c.isNull(3) ? 0.0 : c.getDouble(3);
                // A NULL hour reads as an empty string, and parseInt would throw on it below.
                hourRecord.hour = c.isNull(4) ? "" : c.getString(4);

                hourRecords.add(hourRecord);
                c.moveToNext();
            }
        }
        c.close();

        if (hourRecords.isEmpty()) {
            return;
        }

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingStatTurnoverPerHour));
        sb.append("</bold>");
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet), alignRightFieldLength, 1,
                false, true), DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross),
                alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        String hour;

        totalGross = 0.0;
        totalNet = 0.0;
        for (SlotRecord current : hourRecords) {
            totalNet += current.net;
            totalGross += current.gross;

            // The end hour is the start hour plus one, with "23" wrapping to "00". "09" gives
            // "10", and "08" gives "9", because parseInt drops the leading zero.
            hour = "23".equals(current.hour) ? "00" : Integer.toString(Integer.parseInt(current.hour) + 1);
            t = current.hour + ":00" + " - " + hour + ":00";
            tmpText = new StringBuilder(" ");

            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                    StringUtils.formatAmountInto(current.net, 2, Utility.AMOUNT_FORMAT, tmpText), alignRightFieldLength, 1,
                    true, false), Utility.formatRounded(current.gross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1,
                    true, false));
            sb.append("<br>");
        }

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("", "_____________", alignRightFieldLength, 1,
                true, false), "_____________", alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                Utility.formatRounded(totalNet, 2, Utility.AMOUNT_FORMAT), alignRightFieldLength, 1, true, false),
                Utility.formatRounded(totalGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append("<br>");
        sb.append("<br>");
    }

    /**
     * Product turnover grouped by the price level of each position, labelled with the level names.
     */
    public static void appendPriceLevels(Context context, DaldaFen daldaFen, StringBuilder sb,
            int alignLeftFieldLength, int alignRightFieldLength) {
        PriceLevelRecord record;
        String t;
        double totalGross;
        double totalNet;
        StringBuilder tmpText;
        long userId = daldaFen.userId;

        ArrayList<PriceLevelRecord> records = new ArrayList<>();
        String where = daldaFen.receiptFilter
                + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                + " AND rp.PosType=0 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
                + " AND rp.Status<>" + ReceiptStatus.CANCELED
                + " AND rp.Status<>" + ReceiptStatus.DELETED
                + " AND rp.ProductGroupID<>-100 AND rp.ProductType NOT IN (2,3)";

        String[] projection = new String[] {
                "rp.PriceLevel",
                "COUNT(*) AS CountReceiptPos",
                "SUM(rp.Quantity * rp.SalesPricePerUnit)",
                "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100))",
                "rp.QuantityUnit"};

        Cursor c = CashboxDbHelper.getDatabase(false).query(
                "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID",
                projection, where, null, "rp.PriceLevel", null, "rp.PriceLevel ASC");

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                record = new PriceLevelRecord();
                // The text starts empty and is filled from the PriceLevel table after the cursor
                // is closed.
                record.text = "";

                record.priceLevel = c.isNull(0) ? 0L : c.getLong(0);
                record.count = c.isNull(1) ? 0L : c.getLong(1);
                record.net = c.isNull(2) ? 0.0 : c.getDouble(2);
                record.gross = c.isNull(3) ? 0.0 : c.getDouble(3);

                records.add(record);
                c.moveToNext();
            }
        }
        c.close();

        // price levels are 1-based
        for (PriceLevelRecord current : records) {
            // levels is indexed from 0, so level 1 reads index 0. Stored levels must lie between 1
            // and levels.length.
            PriceLevel level = PriceLevel.levels[(int) (current.priceLevel - 1L)];
            // A collection prints the price-level label with the level number, and adds the
            // level's name in parentheses when the two differ.
            if (daldaFen.collection) {
                tmpText = new StringBuilder();
                StringHelper.appendResource(DbUtility.resources, R.string.lbl_priceLevel, tmpText, " ");
                current.text = tmpText.append(level.level).toString();
                if (!current.text.equals(level.getName())) {
                    current.text = current.text + " (" + level.getName() + ")";
                }
                continue;
            }
            // A single run prints only the level's name.
            current.text = level.getName();
        }

        // The empty check comes after the labelling loop, which runs zero times on an empty list.
        if (records.isEmpty()) {
            return;
        }

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingStatPriceLevels));
        sb.append("</bold>");
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet), alignRightFieldLength, 1,
                false, true), DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross),
                alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        totalGross = 0.0;
        totalNet = 0.0;
        for (PriceLevelRecord current : records) {
            totalNet += current.net;
            totalGross += current.gross;

            t = current.count + "x " + current.text;
            tmpText = new StringBuilder(" ");

            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                    StringUtils.formatAmountInto(current.net, 2, Utility.AMOUNT_FORMAT, tmpText), alignRightFieldLength, 1,
                    true, false), Utility.formatRounded(current.gross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1,
                    true, false));
            sb.append("<br>");
        }

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("", "_____________", alignRightFieldLength, 1,
                true, false), "_____________", alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                Utility.formatRounded(totalNet, 2, Utility.AMOUNT_FORMAT), alignRightFieldLength, 1, true, false),
                Utility.formatRounded(totalGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append("<br>");
        sb.append("<br>");
    }

    /**
     * Product turnover grouped by the user who last changed the receipt.
     */
    public static void appendUsers(Context context, DaldaFen daldaFen, StringBuilder sb,
            int alignLeftFieldLength, int alignRightFieldLength) {
        SubtotalRecord taxBookingRecord;
        ArrayList<SubtotalRecord> taxInfo = new ArrayList<>();
        String t;
        double totalGross;
        double totalNet;
        StringBuilder tmpText;
        long userId = daldaFen.userId;

        String where = daldaFen.receiptFilter
                + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                + " AND rp.PosType=0 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
                + " AND rp.Status<>" + ReceiptStatus.CANCELED
                + " AND rp.Status<>" + ReceiptStatus.DELETED
                + " AND rp.ProductGroupID<>-100 AND rp.ProductType NOT IN (2,3)";

        String[] projection = new String[] {
                "u.UserName",
                "SUM(rp.Quantity * rp.SalesPricePerUnit)",
                "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100))"};

        // The left joins keep receipts whose user row is missing. Their name reads as an empty
        // string.
        Cursor c = CashboxDbHelper.getDatabase(false).query(
                "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID "
                        + "LEFT JOIN Users AS u ON r.ChangedUserID=u.UserID "
                        + "LEFT JOIN UserGroups AS ug ON ug.UserGroupID=u.UserGroupID",
                projection, where, null, "r.ChangedUserID", null, "ug.SortIndex ASC, u.SortIndex ASC");

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                taxBookingRecord = new SubtotalRecord();

                taxBookingRecord.userName = c.isNull(0) ? "" : c.getString(0);
                taxBookingRecord.net = c.isNull(1) ? 0.0 : c.getDouble(1);
                taxBookingRecord.gross = c.isNull(2) ? 0.0 : c.getDouble(2);

                taxInfo.add(taxBookingRecord);
                c.moveToNext();
            }
        }
        c.close();

        if (taxInfo.isEmpty()) {
            return;
        }

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingStatUsers));
        sb.append("</bold>");
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashNet), alignRightFieldLength, 1,
                false, true), DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross),
                alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        totalGross = 0.0;
        totalNet = 0.0;
        for (SubtotalRecord current : taxInfo) {
            totalNet += current.net;
            totalGross += current.gross;

            // Line breaks in the user name become spaces.
            t = current.userName == null
                    ? "---"
                    : current.userName.replace('\n', ' ');
            tmpText = new StringBuilder(" ");

            sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(t,
                    StringUtils.formatAmountInto(current.net, 2, Utility.AMOUNT_FORMAT, tmpText), alignRightFieldLength, 1,
                    true, false), Utility.formatRounded(current.gross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1,
                    true, false));
            sb.append("<br>");
        }

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("", "_____________", alignRightFieldLength, 1,
                true, false), "_____________", alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        sb.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("",
                Utility.formatRounded(totalNet, 2, Utility.AMOUNT_FORMAT), alignRightFieldLength, 1, true, false),
                Utility.formatRounded(totalGross, 2, Utility.AMOUNT_FORMAT), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append("<br>");
        sb.append("<br>");
    }

    /**
     * Prints the cash drawer balance: the previous balance, movements and cash turnover, then the
     * calculated, counted and new balance when the run has a number or is a collection.
     */
    public static void appendBalance(Context context, DaldaFen daldaFen, StringBuilder sb, int alignLeftFieldLength,
            boolean depositExists) {
        String t;
        StringBuilder tmpText;

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingBalance));
        sb.append("</bold>");
        sb.append("<br>");

        t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingBalanceOld);
        tmpText = new StringBuilder(" ");
        // The starting value is the new balance stored on the previous closing, as
        // getPreviousBalanceNew returns it.
        sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.getPreviousBalanceNew(), 2,
                Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        // The count and sum of payments in come straight from the run.
        t = daldaFen.countPaymentsIn + " "
                + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_paymentsIn);
        tmpText = new StringBuilder(" ");
        sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumPaymentsIn, 2,
                Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        // for a collection the final payments out are listed separately below
        double paymentsOutAmount = daldaFen.collection
                ? daldaFen.sumPaymentsOut - daldaFen.getSumFinalPaymentOut()
                : daldaFen.sumPaymentsOut;
        // The count comes from getCountPaymentsOut. For a collection, the amount excludes the
        // final payments out, which get their own line below. For example, 300.00 out with 250.00
        // final prints 50.00 here.
        t = daldaFen.getCountPaymentsOut() + " "
                + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_paymentsOut);
        tmpText = new StringBuilder(" ");
        sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(paymentsOutAmount, 2,
                Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingTurnoverCashGross);
        tmpText = new StringBuilder(" ");
        // Cash turnover is cash sales plus signed cash returns.
        sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(
                daldaFen.sumSalesCashGross + daldaFen.sumReturnsCashGross, 2, Utility.AMOUNT_FORMAT, tmpText),
                alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        // Cash deposit is listed only when deposits exist at all.
        if (depositExists) {
            t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingTurnoverDeposit) + " "
                    + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_paymentMethodCash);
            tmpText = new StringBuilder(" ");
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumDepositCash, 2,
                    Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
        }

        // Transit items in cash are listed only when the run counted any.
        if (daldaFen.countTransitItems > 0) {
            t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_transitItems) + " "
                    + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_paymentMethodCash);
            tmpText = new StringBuilder(" ");
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumTransitItemsCashNet, 2,
                    Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
        }

        // Change money is listed only when it differs from zero.
        if (Utility.compareDoubles(daldaFen.sumChangeCash, 0.0) != 0) {
            t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingChangeCash);
            tmpText = new StringBuilder(" ");
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumChangeCash, 2,
                    Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
        }

        // The condition checks the total tip sum, but the line shows only its cash part.
        if (Utility.compareDoubles(daldaFen.sumTip, 0.0) != 0) {
            t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_tip) + " "
                    + DbUtility.resolveResourceString(context.getResources(), R.string.lbl_paymentMethodCash);
            tmpText = new StringBuilder(" ");
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.sumTipCash, 2,
                    Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
        }

        // A single run shows its calculated balance under a separator. A collection has no single
        // calculated balance.
        if (!daldaFen.collection) {
            sb.append(ColumnFormatter.formatColumns("", "_____________", alignLeftFieldLength, 1, true, false));
            sb.append("<br>");

            t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingBalanceCalc);
            tmpText = new StringBuilder(" ");
            sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.balanceCalc, 2,
                    Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
        }

        // A run without a number gets neither a counted balance, difference nor new balance,
        // unless it is a collection.
        if (daldaFen.number.length() > 0 || daldaFen.collection) {
            if (!daldaFen.collection) {
                t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingBalanceSet);
                tmpText = new StringBuilder(" ");
                sb.append(ColumnFormatter.formatColumns(t, StringUtils.formatAmountInto(daldaFen.balanceSet, 2,
                        Utility.AMOUNT_FORMAT, tmpText), alignLeftFieldLength, 1, true, false));
                sb.append("<br>");
            }

            // A collection uses the plural difference label, because its difference spans several
            // cashboxes.
            int resID = daldaFen.collection ? R.string.lbl_closingBalanceDiffPlural : R.string.lbl_closingBalanceDiff;

            sb.append(ColumnFormatter.formatColumns(DbUtility.resolveResourceString(context.getResources(), resID),
                    " " + Utility.formatRounded(daldaFen.getDifference(), 2, Utility.AMOUNT_FORMAT),
                    alignLeftFieldLength, 1, true, false));
            sb.append("<br>");

            if (!daldaFen.collection) {
                sb.append("<br>");
            }

            if (daldaFen.collection) {
                t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingFinalPaymentOutPlural);
                sb.append(ColumnFormatter.formatColumns(t,
                        " " + Utility.formatRounded(daldaFen.getSumFinalPaymentOut(), 2, Utility.AMOUNT_FORMAT),
                        alignLeftFieldLength, 1, true, false));
                sb.append("<br>");
            } else {
                // For a single run, the final payment out is labelled with the first position text
                // of its receipt, or with a default label when that receipt has no positions. The
                // receipt must exist.
                String name = Receipt.getById(daldaFen.finalPaymentOutReceiptId).getPositions().isEmpty()
                        ? DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingFinalPaymentOut)
                        : Utility.toSingleLine(((ReceiptPosition) Receipt.getById(daldaFen.finalPaymentOutReceiptId)
                                .getPositions().get(0)).getText());

                // Its amount is the gross sum of that receipt, not a stored run total.
                sb.append(ColumnFormatter.formatColumns(name, " " + Utility.formatRounded(
                        Receipt.getById(daldaFen.finalPaymentOutReceiptId).getAmountSumGross(), 2, Utility.AMOUNT_FORMAT),
                        alignLeftFieldLength, 1, true, false));
                sb.append("<br>");
            }

            sb.append(ColumnFormatter.formatColumns("", "_____________", alignLeftFieldLength, 1, true, false));
            sb.append("<br>");

            sb.append("<bold>");
            // The new balance closes the section in bold, under a separator.
            sb.append(ColumnFormatter.formatColumns(
                    DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingBalanceNew),
                    " " + Utility.formatRounded(daldaFen.getBalanceNew(), 2, Utility.AMOUNT_FORMAT),
                    alignLeftFieldLength, 1, true, false));
            sb.append("</bold>");
            sb.append("<br>");
        }
        sb.append("<br>");

        // A single run gets one more blank line than a collection.
        if (!daldaFen.collection) {
            sb.append("<br>");
        }
    }

    /**
     * Lists the cash in the drawer and the paid amounts per non-cash payment method, with a grand
     * total.
     */
    public static void appendPaymentMethods(Context context, DaldaFen daldaFen, StringBuilder sb,
            int alignLeftFieldLength, boolean depositExists) {
        String t;
        long userId = daldaFen.userId;
        CounterRecord c;

        ArrayList<CounterRecord> counterRecords = new ArrayList<>();

        // all cash amounts that went into the drawer
        c = new CounterRecord();
        c.paymentMethod = DbUtility.requireContext().getString(R.string.lbl_paymentMethodCash);
        c.count = 0;
        // Cash collects every cash component of the run. For example, sales 500.00, returns
        // -20.00, deposit 10.00, change 100.00, transit 5.00 and tips 3.00 give 598.00.
        c.amount = daldaFen.sumSalesCashGross + daldaFen.sumReturnsCashGross + daldaFen.sumDepositCash
                + daldaFen.sumChangeCash + daldaFen.sumTransitItemsCashNet + daldaFen.sumTipCash;
        counterRecords.add(c);

        // Receipts without a payment method are left out, because their money is part of the cash
        // row.
        String where = daldaFen.receiptFilter
                + (userId != -1L ? CommonUtils.concatWithLong(userId, " AND r.ChangedUserID=") : "")
                + " AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
                + " AND r.PaymentMethod<>''";

        // The amount per method is the sum of AmountGiven, so any tip given with that method is
        // included.
        String[] projection = new String[] {"MAX(r.PaymentMethod)", "COUNT(DISTINCT r.ReceiptID)", "SUM(AmountGiven)"};

        Cursor cursor = CashboxDbHelper.getDatabase(false).query("Receipts AS r", projection,
                where, null, "r.PaymentMethod", null, "r.PaymentMethod ASC");

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                c = new CounterRecord();
                c.paymentMethod = cursor.isNull(0) ? "" : cursor.getString(0);
                c.count = cursor.isNull(1) ? 0 : cursor.getInt(1);
                c.amount = cursor.isNull(2) ? 0.0 : cursor.getDouble(2);
                counterRecords.add(c);
                cursor.moveToNext();
            }
        }

        cursor.close();
        if (counterRecords.isEmpty()) {
            return;
        }

        sb.append("<bold>");
        sb.append(DbUtility.getResourceStringFor(context, R.string.lbl_closingStatPaymentMethods));
        // The title gets "(deposit)", "(tip)" or "(deposit, tip)" to show which extras the amounts
        // contain.
        boolean tipExists = Utility.compareDoubles(daldaFen.sumTip, 0.0) != 0;
        if (depositExists || tipExists) {
            sb.append(" (");
            if (depositExists) {
                sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingWithDeposit));
            }
            if (depositExists && tipExists) {
                sb.append(", ");
            }
            if (tipExists) {
                sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingWithTip));
            }
            sb.append(")");
        }
        sb.append("</bold>");
        sb.append("<br>");

        t = DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashGross);
        sb.append(ColumnFormatter.formatColumns("", t, alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        double total = 0.0;
        // The cash row has count 0 and prints without a count prefix.
        for (CounterRecord current : counterRecords) {
            total += current.amount;
            t = (current.count != 0 ? new StringBuilder().append(current.count).append("x ").toString() : "")
                    + current.paymentMethod;

            sb.append(ColumnFormatter.formatColumns(t, Utility.formatRounded(current.amount, 2, Utility.AMOUNT_FORMAT),
                    alignLeftFieldLength, 1, true, false));
            sb.append("<br>");
        }

        sb.append(ColumnFormatter.formatColumns("", "_____________", alignLeftFieldLength, 1, true, false));
        sb.append("<br>");

        // The total is the sum of all printed rows, cash included.
        t = Utility.formatRounded(total, 2, Utility.AMOUNT_FORMAT);
        sb.append(ColumnFormatter.formatColumns("", t, alignLeftFieldLength, 1, true, false));
        sb.append("<br>");
        sb.append("<br>");
        sb.append("<br>");
    }

    /**
     * Appends one text block per entry of the "endOfDay" array in contextData, each after a rule
     * and wrapped to the line width.
     */
    public static void appendEndOfDay(DaldaFen daldaFen, StringBuilder sb, int alignLeftFieldLength) {
        try {
            // contextData is parsed first, and a parse failure is handled by the outer catch.
            JSONObject jsonData = AppUtils.newJsonObjectLogged(daldaFen.contextData);
            JSONArray endOfDayArray = null;
            try {
                // A missing or non-array "endOfDay" key is ignored, and nothing is appended.
                endOfDayArray = jsonData.getJSONArray("endOfDay");
            } catch (Exception e) {
            }

            if (endOfDayArray != null) {
                for (int i = 0; i < endOfDayArray.length(); i++) {
                    JSONObject obj = AppUtils.getJsonObjectAt(endOfDayArray, i);
                    // The payment provider is chosen from each entry's JSON, and its driver turns
                    // that same entry into printable text.
                    String text = PaymentProvider.fromJson(obj).driver.getPrintableEodText(obj);
                    sb.append("<hr>");
                    // The text is wrapped to the line width before it is appended.
                    sb.append(ColumnFormatter.wrap(alignLeftFieldLength, text));
                    sb.append("<br>");
                }
            }
        } catch (Exception e) {
            // Any failure is logged and printing goes on. Blocks appended before the failure stay
            // in the output.
            AppLogger.errorException("PrintForm_DaldaFen.appendPaymentEndOfDay: Printing End-Of-Day failed.", e);
        }
    }

    /**
     * mode is kept for appendDaldaFen.
     */
    public PrintFormDaldaFen(int mode) {
        this.mode = mode;
    }

    /**
     * Builds the whole closing printout for the DaldaFen stored under OBJECT_CLOSING_RUN. It
     * returns an empty string, without replacing any variables, when none is present.
     */
    @Override
    public String print(Printer2 printer, ByteArrayMap input, String varData) {
        // The start time is used only for the timing log at the end.
        long currentTime = System.currentTimeMillis();

        DaldaFen daldaFen = (DaldaFen) input.get(PrintDataKey.OBJECT_CLOSING_RUN);
        if (daldaFen == null) {
            return "";
        }
        long userId = daldaFen.userId;
        // The paper width is the full line width, and all column ends are derived from it.
        int lineWidth = printer.paperWidth;
        int columnWidth;
        // Paper of 48 characters or more gets 13-character value columns, narrower paper gets 9.
        // 48 gives ends 48, 35 and 22, and 32 gives 32, 23 and 14.
        if (lineWidth >= 48) {
            columnWidth = 13;
        } else {
            columnWidth = 9;
        }

        int alignRightFieldLength = lineWidth - columnWidth;
        int alignTaxesFieldLength = alignRightFieldLength - columnWidth;
        // A run with a user ID covers one user. Such a run gets a user header and skips the
        // balance sections.
        boolean multiUser = userId != -1L;
        // These flags decide which optional blocks and label suffixes appendDaldaFen prints.
        // Deposits are detected from net amounts through compareDoubles; coupons and credit are
        // detected from booking counts.
        boolean depositExists = (Utility.compareDoubles(daldaFen.sumDepositInvoicedNet, 0.0) != 0)
                || (Utility.compareDoubles(daldaFen.sumDepositReturnedNet, 0.0) != 0);
        boolean couponsExists = daldaFen.countCouponReturns != 0 || daldaFen.countCouponSales != 0;
        boolean creditExists = daldaFen.countCustomerCreditReturns != 0 || daldaFen.countCustomerCreditSales != 0;
        Context context = DbUtility.requireContext();

        // The logo and header placeholders are left as text and filled in by replaceVariables at
        // the end.
        StringBuilder sb = StringUtils.newBuilder("<center><opt>");

        sb.append("$Logo$");
        sb.append("<br>");
        sb.append("</opt>");
        sb.append("<opt>");

        sb.append("$HeaderText$");
        sb.append("<br>");
        sb.append("</opt>");
        sb.append("</center>");
        sb.append("<br>");

        // A run with a number gets the numbered header. The multi-user, collection and unnumbered
        // headers apply only when the number is empty.
        if (!daldaFen.number.isEmpty()) {
            sb.append("<bold><center><size21>");
            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closing));
            sb.append(" ");
            sb.append(daldaFen.number);
            sb.append("<br>(");
            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closing3));
            sb.append(")");
            sb.append("<br>");
            sb.append("</size21>");

            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingCreatedOn));
            sb.append("<br>");
            SettingKey businessDayShift = SettingKey.BUSINESS_DAY_SHIFT_HOURS;
            // With a business-day shift, the header shows the business day as a date, and a
            // separate line below gives the real creation time.
            if (businessDayShift.getIntValue() != 0) {
                DateTime dt = daldaFen.getBusinessDay();

                sb.append(Utility.getDayOfWeekName(dt));
                sb.append(" ");
                StringHelper.appendFormatted(dt, Utility.DATE_FORMAT, sb, "<br>");
            } else {
                sb.append(Utility.getDayOfWeekName(daldaFen.currentDay));
                sb.append(" ");
                StringHelper.appendFormatted(daldaFen.currentDay, Utility.DATE_TIME_FORMAT, sb, "<br>");
            }
            sb.append("</center></bold>");
            sb.append("<br>");
            sb.append("<br>");

            if (businessDayShift.getIntValue() != 0) {
                sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_createdOn)
                        .replace("$1", daldaFen.currentDay.format(Utility.DATE_TIME_FORMAT)));
                sb.append("<br>");
            }

        } else if (multiUser && daldaFen.isTipOnly) {
            // The tip-only run of one user gets its own title before the user's name.
            sb.append("<bold><center><size21>");
            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingSimUserTip));
            sb.append("<br>");

            // A user ID that resolves to an id of -1 prints a placeholder instead of a name.
            User user = User.getById(userId);
            if (user.id != -1L) {
                sb.append(user.getName());
                sb.append("<br>");
            } else {
                sb.append("?? User ??");
                sb.append("<br>");
            }
            sb.append("</size21>");
            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingCreatedOn));
            sb.append("<br>");
            sb.append(Utility.getDayOfWeekName(daldaFen.currentDay));
            sb.append(" ");
            StringHelper.appendFormatted(daldaFen.currentDay, Utility.DATE_TIME_FORMAT, sb,
                    "<br></center></bold><br><br>");
        } else if (multiUser) {
            // Other single-user runs use the general user title in the same layout.
            sb.append("<bold><center><size21>");
            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingSimUser));
            sb.append("<br>");

            User user = User.getById(userId);
            if (user.id != -1L) {
                sb.append(user.getName());
                sb.append("<br>");
            } else {
                sb.append("?? User ??");
                sb.append("<br>");
            }
            sb.append("</size21>");
            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingCreatedOn));
            sb.append("<br>");
            sb.append(Utility.getDayOfWeekName(daldaFen.currentDay));
            sb.append(" ");
            StringHelper.appendFormatted(daldaFen.currentDay, Utility.DATE_TIME_FORMAT, sb,
                    "<br></center></bold><br><br>");
        } else if (daldaFen.collection) {
            // A collection header adds the selection interval under the creation date.
            sb.append("<bold><center><size21>");
            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingCollection));
            sb.append("<br>");
            sb.append("</size21>");
            StringHelper.appendResource(context.getResources(), R.string.lbl_closingCreatedOn, sb, "<br>");
            sb.append(Utility.getDayOfWeekName(daldaFen.currentDay));
            sb.append(" ");
            sb.append(daldaFen.currentDay.format(Utility.DATE_TIME_FORMAT));
            sb.append("<br>");
            StringHelper.appendResource(context.getResources(), R.string.lbl_closingSelectionInterval, sb, "<br>");
            sb.append(daldaFen.selectionInterval);
            sb.append("<br>");
            sb.append("</center></bold>");
            sb.append("<br>");
            sb.append("<br>");
        } else {
            // Any other run, unnumbered and for all users, gets its own title.
            sb.append("<bold><center><size21>");
            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_closingSim2));
            sb.append("<br>");
            sb.append("</size21>");
            StringHelper.appendResource(context.getResources(), R.string.lbl_closingCreatedOn, sb, "<br>");
            sb.append(Utility.getDayOfWeekName(daldaFen.currentDay));
            sb.append(" ");
            StringHelper.appendFormatted(daldaFen.currentDay, Utility.DATE_TIME_FORMAT, sb,
                    "<br></center></bold><br><br>");
        }

        // Collections span several cashboxes, so the single cashbox line is left out here;
        // appendDaldaFen lists each cashbox instead.
        if (!daldaFen.collection) {
            // Single runs name their cashbox. Collections list their cashboxes inside
            // appendDaldaFen.
            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.lbl_cashbox));
            sb.append("  ");
            sb.append(daldaFen.getCashboxName());
            sb.append("<br>");
        }

        // The run ID is used only in the consistency log messages.
        long closingID = daldaFen.id;
        ArrayList receipts = daldaFen.getReceipts();

        // the first and the last receipt of the closing run must be among its receipts
        boolean consistent = true;
        // An empty receipt list leaves consistent true, so a run without receipts prints normally.
        if (!receipts.isEmpty()) {
            Iterator iterator = receipts.iterator();
            boolean firstReceiptFound = false;
            while (iterator.hasNext()) {
                Receipt r = (Receipt) iterator.next();
                // The first receipt has to be found before the search for the last one starts.
                if (r.id == daldaFen.receiptIdFrom) {
                    firstReceiptFound = true;
                    break;
                }
            }
            if (!firstReceiptFound) {
                consistent = false;
                AppLogger.warnTagged("Speedy", StringUtils.buildLogMessage(closingID, "DaldaFen ID ", "(number ")
                        .append(daldaFen.number).append(") is not consistent. First receiptID ")
                        .append(daldaFen.receiptIdFrom).append(" missing!").toString());
            } else {
                boolean lastReceiptFound = false;
                // A fresh iterator is needed, because the first search may have stopped partway
                // through the list.
                iterator = receipts.iterator();
                while (iterator.hasNext()) {
                    Receipt r = (Receipt) iterator.next();
                    if (r.id == daldaFen.receiptIdTo) {
                        lastReceiptFound = true;
                        break;
                    }
                }
                if (!lastReceiptFound) {
                    consistent = false;
                    AppLogger.warnTagged("Speedy", StringUtils.buildLogMessage(closingID, "DaldaFen ID ", "(number ")
                            .append(daldaFen.number).append(") is not consistent. Last receiptID ")
                            .append(daldaFen.receiptIdTo).append(" missing!").toString());
                }
            }
        }
        // An inconsistent run prints only the warning after the header. The body sections are not
        // printed on this path.
        if (!consistent) {
            sb.append("<br>");
            sb.append("<br>");
            sb.append("<bold>");
            sb.append(DbUtility.resolveResourceString(context.getResources(), R.string.txt_closingNotConsistent));
            sb.append("</bold>");
            sb.append("<br>");
            sb.append("<br>");
        } else if (multiUser && User.currentUser().id != -1L
                && User.currentUser().checkPermission(PermissionKey.CLOSING_RUN, PermissionAction.READ_ONLY_TIP)) {
            // users who may only see tips get the tip section only
            sb.append("<hr>");

            // The tip-only view uses lineWidth as the value column end, the same value
            // appendDaldaFen receives as alignLeftFieldLength, so its tip table lines up like
            // the full printout.
            if (LicenseManager.isDemoActive()) {
                appendDemoWatermark(context, sb, lineWidth);
            }

            // The tip-only body has only the headline and the tip table, each aligned to the full
            // width.
            sb.append("<br>");
            sb.append("<bold>");
            sb.append(alignRight(daldaFen.headline, lineWidth, 1));
            sb.append("</bold>");
            sb.append("<br>");

            // This prints nothing below the headline when the run's tip sum is zero.
            appendTipsByPaymentMethod(context, daldaFen, sb, lineWidth);

            sb.append("<hr>");
            sb.append("<br>");
            sb.append("<center>");
            sb.append("<opt>");
            sb.append("$FooterText$");
            sb.append("<br>");
            sb.append("</opt>");
            sb.append("</center>");
            sb.append("<br>");
            sb.append("<cut>");
        } else {
            // The full body gets lineWidth as the rightmost column end together with the two
            // derived ends and the flags computed above.
            appendDaldaFen(context, daldaFen, sb, mode, lineWidth, alignRightFieldLength,
                    alignTaxesFieldLength, multiUser, depositExists, couponsExists, creditExists);
        }

        // The text is complete here, and only variable replacement remains.
        String printDriverString = sb.toString();

        // The elapsed time covers building the text but not the variable replacement.
        AppLogger.info("timer", "closing run took " + (System.currentTimeMillis() - currentTime) + " ms.");

        // replaceVariablesInit runs right before replaceVariables, so the replacement starts from
        // a freshly initialised state for this printout.
        replaceVariablesInit();
        return replaceVariables(printer, input, printDriverString);
    }
}
