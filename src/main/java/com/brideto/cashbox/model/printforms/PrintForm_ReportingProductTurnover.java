/*
 * Prints a product turnover statistic from a ProductTurnoverReport in cmdMap, with a title picked
 * by the INT_REPORT_MODE entry. Rows are grouped by consecutive equal ids: each new id prints its
 * code as a heading, and the previous group closes with an underlined net and gross subtotal.
 * Every row also goes to addToTaxList after initTaxInfo has been called. printTaxInfo then prints
 * the tax lines between the net and gross grand totals, before the footer and the base-class
 * placeholder step.
 */
package com.brideto.cashbox.model.printforms;

import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.cashbox.data.Printer2;
import app.helper.DbUtility;
import format.ColumnFormatter;
import logging.ExceptionLogger;
import app.async.DateIntervalEnum;
import app.report.timerecords.ProductTurnoverReport;
import app.report.timerecords.ReportRecord;
import app.settings3.SettingKey;
import app.files2.Utility;

@SuppressWarnings("WeakerAccess")
public class PrintForm_ReportingProductTurnover extends PrintForm {
    /**
     * Underline drawn above each group subtotal.
     */
    private static final String SUM_LINE = "__________________";

    @Override
    public String print(Printer2 printer, ByteArrayMap cmdMap, String labelText) {
        final Object reportObject = cmdMap.get(PrintDataKey.OBJECT_REPORT);
        if (!(reportObject instanceof ProductTurnoverReport)) {
            return "";
        }
        // Defaults to mode 0, the plain turnover title with the date-interval placeholder, when
        // the entry is missing or not an Integer.
        int reportMode = 0;
        final Object reportModeObject = cmdMap.get(PrintDataKey.INT_REPORT_MODE);
        if (reportModeObject instanceof Integer) {
            reportMode = (Integer) reportModeObject;
        }

        final ProductTurnoverReport report = (ProductTurnoverReport) reportObject;
        final DateIntervalEnum periodEnum = report.period;

        int colWidth = printer.paperWidth;
        // Description and net amount share totalCol0Width, and that pair is combined with the
        // gross amount over the full width; on 42-column paper the inner pair gets 31 columns.
        int totalCol0Width = colWidth - 11;
        boolean isSmallReceipt = colWidth < 40;

        initTaxInfo();

        String result = "<center><opt>$Logo$<br></opt><opt>$HeaderText$<br></opt></center><br><bold><center>";
        // Mode 2 titles with the year of the period start, mode 1 with its month and year joined
        // by " / ", and mode 0 with the $ReportDateInterval$ placeholder; any other value adds no
        // title.
        switch (reportMode) {
            case 2:
                result = aavax.xml.stream.a_2.o(ExceptionLogger.appendStringAndGet(DbUtility.resources, R.string.lbl_statisticsProductTurnoverYearly,
                        aavax.xml.stream.a_2.o(result, "<size22>"), "</size22><br>"), "<size22>")
                        .append(periodEnum.getInterval().getStart().getYear()).append("</size22><br>").toString();
                break;
            case 1:
                result = aavax.xml.stream.a_2.o(ExceptionLogger.appendStringAndGet(DbUtility.resources, R.string.lbl_statisticsProductTurnoverMonthly,
                        aavax.xml.stream.a_2.o(result, "<size22>"), "</size22><br>"), "<size22>")
                        .append(periodEnum.getInterval().getStart().getMonth())
                        .append(" / ").append(periodEnum.getInterval().getStart().getYear()).append("</size22><br>").toString();
                break;
            case 0:
                result = aavax.xml.stream.a_2.h(ExceptionLogger.appendStringAndGet(DbUtility.resources, R.string.lbl_statisticsProductTurnover,
                        aavax.xml.stream.a_2.o(result, "<size22>"), "</size22><br>"), "<size21>$ReportDateInterval$</size21><br>");
                break;
            default:
                break;
        }
        StringBuilder header = aavax.xml.stream.a_2.n(aavax.xml.stream.a_2.h(result, "<br>"));
        StringBuilder printedLine = aavax.xml.stream.a_2.n(ExceptionLogger.appendStringAndGet(DbUtility.resources, R.string.lbl_printed, header, " $CurrentDateTime$<br>"));
        ExceptionLogger.appendString(DbUtility.resources, R.string.lbl_on, printedLine, " ");
        StringBuilder criteria = aavax.xml.stream.a_2.o(aavax.xml.stream.a_2.h(aavax.xml.stream.a_2.h(aavax.xml.stream.a_2.h(
                ExceptionLogger.appendSettingAndGet(SettingKey.CASHBOX_NAME, printedLine, "<br>"), "</center></bold>"), "<br>"), "<opt>"), "<bold>");
        result = aavax.xml.stream.a_2.h(aavax.xml.stream.a_2.h(ExceptionLogger.appendStringAndGet(DbUtility.resources, R.string.lbl_selectionCriteria,
                criteria, "</bold><br>"), "$ReportFilter$"), "</opt>");

        // Extra info text is printed only when the entry is a non-empty String.
        final Object infoTextObject = cmdMap.get(PrintDataKey.STRING_INFO_TEXT);
        if (infoTextObject instanceof String) {
            final String infoText = (String) infoTextObject;
            if (infoText.length() > 0) {
                result = ExceptionLogger.concat(result, "<br>", infoText, "<br>");
            }
        }
        // Unlike the other report forms, this heading is only the currency setting, right-aligned
        // over the full width.
        result = aavax.xml.stream.a_2.h(aavax.xml.stream.a_2.o(aavax.xml.stream.a_2.h(result, "<hr>"), "<bold>")
                .append(PrintForm.alignRight(SettingKey.CURRENCY.getValue(), colWidth, 1)).append("</bold><br>").toString(), "<bold>");

        // The column heading is built in the same two steps as each data row: an empty column and
        // the net label within totalCol0Width, then the gross label across the full width.
        String row = ColumnFormatter.formatColumns("", DbUtility.getString(DbUtility.resources, R.string.lbl_cashNet), totalCol0Width, 1, false, true);
        result = aavax.xml.stream.a_2.h(eu.elnerex.mapi.opi.ch.a_2.i(aavax.xml.stream.a_2.n(result),
                ColumnFormatter.formatColumns(row, DbUtility.getString(DbUtility.resources, R.string.lbl_cashGross), colWidth, 1, true, false), "<br>"), "</bold>");

        // -1 marks that no group has started yet, so a real id of -1 would not be told apart from
        // that state. An id that reappears after other ids starts a second group with its own
        // heading.
        long lastRootProductId = -1;
        // Group sums are cleared after each subtotal, while the grand totals below keep
        // accumulating across all rows.
        double cashNetProduct = 0;
        double cashGrossProduct = 0;

        double cashNetTotal = 0;
        double cashGrossTotal = 0;

        for (final ReportRecord itemAmount : (ArrayList<ReportRecord>) report.rows) {
            // Example with ids A, A, B: heading A, two rows, subtotal A on the change to B,
            // heading B, its row, and subtotal B after the loop.
            if (itemAmount.id != lastRootProductId) {
                if (lastRootProductId != -1) {
                    String sumLine = eu.elnerex.mapi.opi.ch.a_2.i(aavax.xml.stream.a_2.n(result),
                            ColumnFormatter.formatColumns("", SUM_LINE, colWidth, 1, true, false), "<br>");
                    DecimalFormat twoDecimals = Utility.twoDecimalFormat;
                    row = ColumnFormatter.formatColumns("", Utility.formatRounded(cashNetProduct, 2, twoDecimals), totalCol0Width, 1, false, true);
                    // The gross subtotal is followed by two spaces so it lines up with the row
                    // gross values, which end in a space and the tax character.
                    result = eu.elnerex.mapi.opi.ch.a_2.i(aavax.xml.stream.a_2.n(sumLine),
                            ColumnFormatter.formatColumns(row, eu.elnerex.mapi.opi.ch.a_2.i(new StringBuilder(), Utility.formatRounded(cashGrossProduct, 2, twoDecimals), "  "),
                                    colWidth, 1, true, false), "<br>");
                    cashNetProduct = 0;
                    cashGrossProduct = 0;
                }
                result = eu.elnerex.mapi.opi.ch.a_2.i(aavax.xml.stream.a_2.o(result, "<br><size21>"), itemAmount.code, "</size21><br>");
                lastRootProductId = itemAmount.id;
            }
            // The character returned for this row's tax, net and total amounts is printed after
            // the row's gross amount.
            char id = addToTaxList(itemAmount.taxAmount, itemAmount.netAmount, itemAmount.totalAmount);

            // Quantity with up to six decimals, then description and label, with the label's
            // newlines turned into spaces.
            String s = Utility.formatRounded(itemAmount.quantity, 6, Utility.upToSixDecimalsFormat) + " " + itemAmount.description + " " + itemAmount.label.replace("\n", " ");
            final String s1;
            if (isSmallReceipt) {
                s1 = aavax.xml.stream.a_2.e(itemAmount.netAmount, 2, Utility.twoDecimalFormat, new StringBuilder(" "));
            } else {
                s1 = aavax.xml.stream.a_2.e(itemAmount.netAmount, 2, Utility.twoDecimalFormat, new StringBuilder(" "));
            }
            final String s2 = " " + Utility.formatRounded(itemAmount.grossAmount, 2, Utility.twoDecimalFormat) + " " + id;

            row = ColumnFormatter.formatColumns(s, s1, totalCol0Width, 1, true, false);
            result = eu.elnerex.mapi.opi.ch.a_2.i(aavax.xml.stream.a_2.n(result), ColumnFormatter.formatColumns(row, s2, colWidth, 1, true, false), "<br>");

            // Raw doubles are summed into both the grand totals and the current group's sums;
            // rounding happens only when printing.
            cashNetTotal += itemAmount.netAmount;
            cashGrossTotal += itemAmount.grossAmount;

            cashNetProduct += itemAmount.netAmount;
            cashGrossProduct += itemAmount.grossAmount;
        }
        // The last group has no later id change to trigger its subtotal, so it is written here; a
        // report with no rows skips this.
        if (lastRootProductId != -1) {
            String sumLine = eu.elnerex.mapi.opi.ch.a_2.i(aavax.xml.stream.a_2.n(result),
                    ColumnFormatter.formatColumns("", SUM_LINE, colWidth, 1, true, false), "<br>");
            DecimalFormat twoDecimals = Utility.twoDecimalFormat;
            row = ColumnFormatter.formatColumns("", Utility.formatRounded(cashNetProduct, 2, twoDecimals), totalCol0Width, 1, false, true);
            result = eu.elnerex.mapi.opi.ch.a_2.i(aavax.xml.stream.a_2.n(sumLine),
                    ColumnFormatter.formatColumns(row, eu.elnerex.mapi.opi.ch.a_2.i(new StringBuilder(), Utility.formatRounded(cashGrossProduct, 2, twoDecimals), "  "),
                            colWidth, 1, true, false), "<br>");
        }
        StringBuilder footer = aavax.xml.stream.a_2.o(aavax.xml.stream.a_2.h(result, "<br>"), "<size21>");
        String turnoverNetLabel = DbUtility.getString(DbUtility.resources, R.string.lbl_turnoverNet);
        DecimalFormat twoDecimals = Utility.twoDecimalFormat;
        String totals = eu.elnerex.mapi.opi.ch.a_2.i(footer,
                ColumnFormatter.formatColumns(turnoverNetLabel, Utility.formatRounded(cashNetTotal, 2, twoDecimals), colWidth, 1, true, false), "</size21><br>");
        // The tax summary sits between the net and gross grand totals.
        totals = aavax.xml.stream.a_2.n(totals).append(printTaxInfo(printer, false)).toString();
        totals = eu.elnerex.mapi.opi.ch.a_2.i(aavax.xml.stream.a_2.o(totals, "<size21>"),
                ColumnFormatter.formatColumns(DbUtility.getString(DbUtility.resources, R.string.lbl_turnoverGross), Utility.formatRounded(cashGrossTotal, 2, twoDecimals), colWidth, 1, true, false),
                "</size21><br>");
        result = aavax.xml.stream.a_2.h(aavax.xml.stream.a_2.h(aavax.xml.stream.a_2.h(aavax.xml.stream.a_2.h(aavax.xml.stream.a_2.h(totals,
                "<hr>"), "<center>"), "<opt>$FooterText$<br></opt>"), "</center>"), "<br>") + "<cut>";

        // $Logo$, $HeaderText$, $ReportFilter$, $ReportDateInterval$ and the other placeholders
        // written above are handed to the base class here with the printer and cmdMap.
        replaceVariablesInit();
        return replaceVariables(printer, cmdMap, result);
    }
}
