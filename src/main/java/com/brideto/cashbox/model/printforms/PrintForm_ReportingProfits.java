/*
 * Prints a profit statistic from a ProfitsReport in cmdMap with four columns: product text,
 * revenue, expenses and profit. An item that has an entry in report.productTotals starts a new
 * group with a group-text heading. It also closes the previous group through printSummaryLine,
 * using the totals stored in that map rather than sums of the printed rows. Items without an entry
 * belong to the current group, and the closing revenue, expense and profit lines come from the
 * report's own total fields.
 */
package com.brideto.cashbox.model.printforms;

import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;

import java.text.DecimalFormat;

import dateformat.DateFormatter;
import app.cashbox.data.Printer2;
import app.helper.DbUtility;
import format.ColumnFormatter;
import logging.ExceptionLogger;
import app.report.timerecords.ProfitItem;
import app.report.timerecords.ProfitTotals;
import app.report.timerecords.ProfitsReport;
import app.settings3.SettingKey;
import app.files2.Utility;

@SuppressWarnings("WeakerAccess")
public final class PrintForm_ReportingProfits extends PrintForm {
    /**
     * Underline printed above each group summary row.
     */
    private static final String SUM_LINE = "___________________________";

    @Override
    public String print(Printer2 printer, ByteArrayMap cmdMap, String labelText) {
        StringBuilder result;
        int colWidth, col0Width, col1Width;
        ProfitTotals productTotals;

        final Object reportObject = cmdMap.get(PrintDataKey.OBJECT_REPORT);
        if (!(reportObject instanceof ProfitsReport)) {
            return "";
        }

        final ProfitsReport report = (ProfitsReport) reportObject;
        ProfitItem actItem;
        // Stays null until the first item with a productTotals entry, so items before any such
        // entry print without a heading or summary.
        ProfitTotals lastProductTotals = null;

        colWidth = printer.paperWidth;
        // The three nested formatColumns calls widen each line in 9-column steps: label and
        // revenue within col1Width, expenses up to col0Width, profit up to colWidth. On 42-column
        // paper that is 24, 33 and 42.
        col0Width = colWidth - 9;
        col1Width = colWidth - 18;

        result = aavax.xml.stream.a_2.n("<center><opt>$Logo$<br></opt><opt>$HeaderText$<br></opt></center><br><bold><center><size22>");
        ExceptionLogger.appendString(DbUtility.resources, R.string.lbl_statisticsProfit, result, "</size22><br><size21>$ReportDateInterval$</size21><br><br>");
        ExceptionLogger.appendString(DbUtility.resources, R.string.lbl_printed, result, " $CurrentDateTime$<br>");
        ExceptionLogger.appendString(DbUtility.resources, R.string.lbl_on, result, " ");
        // The cashbox name is appended directly from the setting here, not through
        // ExceptionLogger.appendSetting as in the other report forms.
        result.append(SettingKey.CASHBOX_NAME.getValue());
        result.append("<br></center></bold><br><hr><bold>");

        StringBuilder currency = new StringBuilder();
        ExceptionLogger.appendSetting(SettingKey.CURRENCY, currency, " (");
        result.append(PrintForm.alignRight(ExceptionLogger.appendStringAndGet(DbUtility.resources, R.string.lbl_cashNetLowerCase, currency, ")"), colWidth, 1));
        result.append("</bold><br><bold>");
        result.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("", DbUtility.getString(DbUtility.resources, R.string.lbl_revenue), col1Width, 1, true, false),
                DbUtility.getString(DbUtility.resources, R.string.lbl_expenses), col0Width, 1, false, true), DbUtility.getString(DbUtility.resources, R.string.lbl_profit),
                colWidth, 1, false, true));
        result.append("</bold><br>");

        for (final Object itemAmountObject : report.rows) {
            actItem = (ProfitItem) itemAmountObject;
            // The item itself is the map key, so the lookup relies on ProfitItem's equals and
            // hashCode.
            productTotals = (ProfitTotals) report.productTotals.get(actItem);
            if (productTotals != null) {
                // The previous group's summary is printed before the new heading, so each summary
                // follows its own group's rows.
                if (lastProductTotals != null) {
                    printSummaryLine(result, colWidth, col1Width, col0Width, lastProductTotals.revenue, lastProductTotals.expense, lastProductTotals.profit);
                }
                result.append("<br>");
                result.append("<size21>");
                aavax.xml.stream.a_2.v(result, actItem.groupText, "</size21>", "<br>");
            } else {
                // Carrying the previous totals forward keeps lastProductTotals pointing at the
                // open group's entry.
                productTotals = lastProductTotals;
            }
            String label = actItem.productText;
            // Null product text prints as an empty label; newlines are replaced by spaces to keep
            // one line per item.
            if (label == null) {
                label = "";
            }
            DateFormatter dateFormatter = Utility.dateFormatter;
            label = label.replace('\n', ' ');

            DecimalFormat twoDecimals = Utility.twoDecimalFormat;
            String revenueStr = aavax.xml.stream.a_2.e(actItem.revenue, 2, twoDecimals, new StringBuilder(" "));
            String expensesStr = aavax.xml.stream.a_2.e(actItem.expense, 2, twoDecimals, new StringBuilder(" "));
            String profitStr = aavax.xml.stream.a_2.e(actItem.profit, 2, twoDecimals, new StringBuilder(" "));
            result.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(label, revenueStr, col1Width, 1, true, false),
                    expensesStr, col0Width, 1, false, true), profitStr, colWidth, 1, false, true));
            result.append("<br>");

            lastProductTotals = productTotals;
        }
        // Closes the last group, which no later group start would close; skipped when no item had
        // a productTotals entry.
        if (lastProductTotals != null) {
            printSummaryLine(result, colWidth, col1Width, col0Width, lastProductTotals.revenue, lastProductTotals.expense, lastProductTotals.profit);
        }
        result.append("<br>");
        // Grand totals come from the report's revenueTotal, expenseTotal and profitTotal fields,
        // not from the rows printed above.
        eu.elnerex.mapi.opi.ch.a_2.m(result,
                "<size21>",
                ColumnFormatter.formatColumns(DbUtility.getString(DbUtility.resources, R.string.lbl_revenue), Utility.formatRounded(report.revenueTotal, 2, Utility.twoDecimalFormat), colWidth, 1, true, false),
                "</size21>",
                "<br>");
        eu.elnerex.mapi.opi.ch.a_2.m(result,
                "<size21>",
                ColumnFormatter.formatColumns(DbUtility.getString(DbUtility.resources, R.string.lbl_expenses), Utility.formatRounded(report.expenseTotal, 2, Utility.twoDecimalFormat), colWidth, 1, true, false),
                "</size21>",
                "<br>");
        eu.elnerex.mapi.opi.ch.a_2.m(result,
                "<size21>",
                ColumnFormatter.formatColumns(DbUtility.getString(DbUtility.resources, R.string.lbl_profit), Utility.formatRounded(report.profitTotal, 2, Utility.twoDecimalFormat), colWidth, 1, true, false),
                "</size21>",
                "<br>");
        eu.elnerex.mapi.opi.ch.a_2.m(result,
                "<hr>", "<center>", "<opt>", "$FooterText$");
        eu.elnerex.mapi.opi.ch.a_2.m(result,
                "<br>", "</opt>", "</center>", "<br>");

        result.append("<cut>");

        // The $…$ placeholders written above, such as $ReportDateInterval$, $CurrentDateTime$ and
        // $FooterText$, are handed to the base class here together with the printer and cmdMap.
        replaceVariablesInit();
        return replaceVariables(printer, cmdMap, result.toString());
    }

    /**
     * Writes a full-width underline, then a row with an empty label column and the given revenue,
     * expenses and profit. The row is nested in the same col1Width, col0Width and colWidth steps
     * as the item rows, so the figures line up under theirs.
     */
    private static void printSummaryLine(StringBuilder result, int colWidth, int col1Width, int col0Width, double revenue, double expenses, double profit) {
        result.append(ColumnFormatter.formatColumns("", SUM_LINE, colWidth, 1, true, false));
        result.append("<br>");
        DecimalFormat twoDecimals = Utility.twoDecimalFormat;
        result.append(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns(ColumnFormatter.formatColumns("", Utility.formatRounded(revenue, 2, twoDecimals), col1Width, 1, true, false),
                aavax.xml.stream.a_2.e(expenses, 2, twoDecimals, new StringBuilder(" ")), col0Width, 1, false, true),
                aavax.xml.stream.a_2.e(profit, 2, twoDecimals, new StringBuilder(" ")), colWidth, 1, false, true));
        result.append("<br>");
    }
}
