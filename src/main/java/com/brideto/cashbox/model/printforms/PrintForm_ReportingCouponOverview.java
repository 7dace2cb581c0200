/*
 * Turns a CouponOverviewReport taken from cmdMap into receipt markup. The output has a header with
 * title, print time, cashbox name and selection criteria, then a heading row, then one line per
 * coupon with its number, validity date and amount plus an optional memo line. The summed amount,
 * the row count and the footer close it. The text carries $…$ placeholders that the base-class
 * replaceVariablesInit and replaceVariables calls fill in at the end, using the same printer and
 * cmdMap.
 */
package com.brideto.cashbox.model.printforms;

import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

import app.cashbox.data.Printer2;
import app.helper.DbUtility;
import format.ColumnFormatter;
import logging.ExceptionLogger;
import app.report.timerecords.CouponOverviewReport;
import app.report.timerecords.ItemAmount;
import app.settings3.SettingKey;
import app.files2.Utility;

public final class PrintForm_ReportingCouponOverview extends PrintForm {

    @Override
    public String print(Printer2 printer, ByteArrayMap cmdMap, String labelText) {
        StringBuilder result;
        int colWidth;
        double total;

        final Object reportObject = cmdMap.get(PrintDataKey.OBJECT_REPORT);
        // A missing entry or any other report type yields an empty string, so nothing is printed.
        if (!(reportObject instanceof CouponOverviewReport)) {
            return "";
        }

        ArrayList<ItemAmount> rows = ((CouponOverviewReport) reportObject).rows;
        colWidth = printer.paperWidth;
        // Coupon number and validity are first laid out within colWidth2, and that pair is then
        // combined with the amount across the full width; on 42-column paper the inner pair gets
        // 33 columns.
        int colWidth2 = colWidth - 9;

        result = new StringBuilder("<center><opt>$Logo$<br></opt><opt>$HeaderText$<br></opt></center><br><bold><center><size22>");
        ExceptionLogger.appendString(DbUtility.resources, R.string.lbl_couponOverview, result, "</size22><br><br>");
        ExceptionLogger.appendString(DbUtility.resources, R.string.lbl_printed, result, " $CurrentDateTime$<br>");
        ExceptionLogger.appendString(DbUtility.resources, R.string.lbl_on, result, " ");
        ExceptionLogger.appendSetting(SettingKey.CASHBOX_NAME, result, "<br></center></bold><br><opt><bold>");
        result.append(DbUtility.getString(DbUtility.resources, R.string.lbl_selectionCriteria));
        result.append("</bold><br>$ReportFilter$<br></opt><hr><bold>");

        StringBuilder currency = new StringBuilder();
        // The heading text is assembled in a separate builder from the currency setting, " (", the
        // lower-case net label and ")", in that call order, before being right-aligned over the
        // full width.
        ExceptionLogger.appendSetting(SettingKey.CURRENCY, currency, " (");
        result.append(PrintForm.alignRight(ExceptionLogger.appendStringAndGet(DbUtility.resources, R.string.lbl_cashNetLowerCase, currency, ")"), colWidth, 1));
        result.append("</bold><br><bold>");

        result.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(DbUtility.getString(DbUtility.resources, R.string.lbl_couponNumber),
                DbUtility.getString(DbUtility.resources, R.string.lbl_validity), colWidth2, 1, true, false),
                DbUtility.getString(DbUtility.resources, R.string.lbl_amount), colWidth, 1, false, true));
        result.append("</bold><br>");

        // Sums the raw double amounts; rounding to two decimals happens only when the total is
        // printed, so it can differ slightly from the sum of the rounded row values.
        total = 0;
        for (final ItemAmount itemAmount : rows) {
            // A fresh builder per row keeps one coupon's label text from carrying into the next
            // row.
            StringBuilder row = new StringBuilder();
            ExceptionLogger.appendString(DbUtility.resources, R.string.lbl_coupon, row, " ");
            String couponStr = row.append(Utility.replaceNewlinesWithSpace(itemAmount.item.number)).toString();

            String dateTimeStr = " " + Utility.formatDateTimeOrNull(itemAmount.item.validTo, Utility.dotDate, false);

            StringBuilder s = new StringBuilder(" ");
            String amountStr = aavax.xml.stream.a_2.e(itemAmount.amount, 2, Utility.twoDecimalFormat, s);

            result.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(couponStr, dateTimeStr, colWidth2, 1, true, false), amountStr, colWidth, 1, false, true));
            result.append("<br>");

            String memoText = itemAmount.item.memoText;
            // Null and empty memos print nothing; others are cut to colWidth - 2 characters,
            // leaving room for the two-space string passed with them, e.g. at most 40 characters
            // on 42-column paper.
            if (memoText != null && !memoText.isEmpty()) {
                aavax.xml.stream.a_2.v(result, "  ", memoText.substring(0, Math.min(memoText.length(), colWidth - 2)), "<br>");
            }
            total += itemAmount.amount;
        }
        result.append("<br>");
        result.append("<size21>");
        result.append(ColumnFormatter.formatColumns(DbUtility.getString(DbUtility.resources, R.string.lbl_amount), Utility.formatRounded(total, 2, Utility.twoDecimalFormat), colWidth, 1, true, false));
        result.append("</size21><br>");
        result.append("<size21>");
        // The count is the number of report rows, including rows whose amount is zero.
        result.append(ColumnFormatter.formatColumns(DbUtility.getString(DbUtility.resources, R.string.lbl_numberOf), Integer.toString(rows.size()), colWidth, 1, true, false));
        result.append("</size21><br>");
        result.append("<hr><center><opt>$FooterText$<br></opt></center><br>");
        result.append("<cut>");

        replaceVariablesInit();
        return replaceVariables(printer, cmdMap, result.toString());
    }
}
