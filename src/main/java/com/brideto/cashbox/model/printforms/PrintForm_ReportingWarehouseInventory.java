/*
 * Builds printer markup for a warehouse stock report: a title block, a right-aligned currency
 * label, a bold header over three columns, then one line per row, grouped under titled sections
 * with per-group sum lines, followed by two report totals and a footer. print walks report.rows in
 * order and looks each row up in report.productTotals. A hit starts a new group, and its
 * DoubleRange is carried across the following rows so its sums can be printed when that group
 * ends. The finished string goes through the inherited variable replacement.
 */
package com.brideto.cashbox.model.printforms;

import com.pepperm.cashbox.demo.R;

import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;

import app.cashbox.data.Printer2;
import app.helper.DbUtility;
import format.ColumnFormatter;
import app.report.timerecords.DoubleRange;
import app.report.timerecords.ReportTotals;
import app.report.timerecords.WarehouseInventoryReport;
import app.settings3.SettingKey;
import app.files2.Utility;

public final class PrintForm_ReportingWarehouseInventory extends PrintForm {
    private static final String SUM_LINE = "__________________";

    /**
     * Writes a rule line, then the group's quantity sum fitted within firstLineWidth and its value
     * sum filling out to the full width, the same stops the rows use for their quantity and value.
     * print passes DoubleRange.high as the quantity and low as the value.
     */
    private static void printSummaryLine(final StringBuilder builder, final int printerCharWidth,
                                         final int firstLineWidth, final double numberSum, final double valueSum) {
        builder.append(ColumnFormatter.alignColumns("", SUM_LINE, printerCharWidth, 1, true, false));
        builder.append("<br>");

        String leftText = "";
        String rightText;
        leftText = ColumnFormatter.alignColumns(leftText, Utility.formatNumber(numberSum, 6, Utility.quantityFormat),
                firstLineWidth, 1, true, false);
        rightText = " " + Utility.formatNumber(valueSum, 2, Utility.amountFormat);
        leftText = ColumnFormatter.alignColumns(leftText, rightText, printerCharWidth, 1, false, true);
        builder.append(leftText);
        builder.append("<br>");
    }

    @Override
    public String print(final Printer2 printer2, final ByteArrayMap printData, final String data) {
        final StringBuilder builder;
        Object reportOrArray = printData.get(PrintDataKey.OBJECT_REPORT);
        if (!(reportOrArray instanceof WarehouseInventoryReport)) {
            return "";
        }
        WarehouseInventoryReport report = (WarehouseInventoryReport) reportOrArray;
        final int printerCharWidth = printer2.paperWidth;
        // These stops are shared by the header, the rows and the summary lines. With 42
        // characters, the price is fitted within 22, the quantity within 31, and the value fills
        // out to 42.
        final int firstLineCountWidth = printerCharWidth - 11;
        final int firstLineArticleNameWidth = printerCharWidth - 20;
        builder = new StringBuilder();
        builder.append("<center><opt>$Logo$<br></opt><opt>$HeaderText$<br></opt></center><br><bold><center><size22>");
        builder.append(DbUtility.getString(DbUtility.context, R.string.lbl_warehouseCurrentStock));
        builder.append("</size22><br><br>");
        builder.append(DbUtility.getString(DbUtility.context, R.string.lbl_printed));
        builder.append(" $CurrentDateTime$<br>");
        builder.append(DbUtility.getString(DbUtility.context, R.string.lbl_on));
        builder.append(" ");
        builder.append(SettingKey.CASHBOX_NAME.getValue());
        builder.append("<br></center></bold><br><opt><bold>");
        builder.append(DbUtility.getString(DbUtility.context, R.string.lbl_selectionCriteria));
        builder.append("</bold><br>$ReportFilter$<br></opt><hr>");


        builder.append("<bold>");
        // The CURRENCY setting followed by the net label in parentheses, right-aligned across the
        // whole line.
        String currencyTitle = SettingKey.CURRENCY.getValue();
        currencyTitle += " (" + DbUtility.getString(DbUtility.context, R.string.lbl_cashNetLowerCase) + ")";
        builder.append(PrintForm.alignRight(currencyTitle, printerCharWidth, 1));
        builder.append("</bold><br><bold>");
        // The header leaves the name column blank and labels the three right-hand columns, using
        // the same stops as each row below.
        String line = ColumnFormatter.alignColumns("", DbUtility.getString(DbUtility.context, R.string.lbl_productPurchasePriceShort),
                firstLineArticleNameWidth, 1, true, false);
        line = ColumnFormatter.alignColumns(line, DbUtility.getString(DbUtility.context, R.string.lbl_quantity), firstLineCountWidth,
                1, false, true);
        line = ColumnFormatter.alignColumns(line, DbUtility.getString(DbUtility.context, R.string.lbl_valueTotalShort),
                printerCharWidth, 1, false, true);
        builder.append(line);
        builder.append("</bold><br>");

        // Carries the current group's totals across rows that have no entry of their own in
        // productTotals.
        DoubleRange prevProductTotalValue = null;
        for (ReportTotals reportTotals : (java.util.List<ReportTotals>) report.rows) {
            DoubleRange productTotalValue = (DoubleRange) report.productTotals.get(reportTotals);
            // a new group closes the previous one with its sums and prints its own title
            if (productTotalValue != null) {
                if (prevProductTotalValue != null) {
                    // The previous group's sums come before the new title, so each summary closes
                    // its own rows.
                    printSummaryLine(builder, printerCharWidth, firstLineCountWidth, prevProductTotalValue.high,
                            prevProductTotalValue.low);
                }
                builder.append("<br>");
                builder.append("<size21>");
                // The first row of a group supplies the title through its comment field, appended
                // without toPrintableText, unlike the row text.
                builder.append(reportTotals.comment);
                builder.append("</size21>");
                builder.append("<br>");
            } else {
                // Keeping the previous range here lets the assignment at the end of the loop carry
                // the open group forward instead of dropping it.
                productTotalValue = prevProductTotalValue;
            }

            String leftText = "";
            String rightText;
            leftText += Utility.toPrintableText(reportTotals.text);
            rightText = " " + Utility.formatNumber(reportTotals.amount, 2, Utility.amountFormat);
            leftText = ColumnFormatter.alignColumns(leftText, rightText, firstLineArticleNameWidth, 1, true, false);

            // The row's note follows the quantity inside the quantity column.
            rightText = " " + Utility.formatNumber(reportTotals.total, 6, Utility.quantityFormat) + " " + reportTotals.note;
            leftText = ColumnFormatter.alignColumns(leftText, rightText, firstLineCountWidth, 1, false, true);

            rightText = " " + Utility.formatNumber(reportTotals.rate, 2, Utility.amountFormat);
            leftText = ColumnFormatter.alignColumns(leftText, rightText, printerCharWidth, 1, false, true);
            builder.append(leftText);
            builder.append("<br>");

            prevProductTotalValue = productTotalValue;
        }
        // Closes the last group; if no row had a productTotals entry, neither titles nor summary
        // lines appear.
        if (prevProductTotalValue != null) {
            printSummaryLine(builder, printerCharWidth, firstLineCountWidth, prevProductTotalValue.high,
                    prevProductTotalValue.low);
        }
        builder.append("<br>");
        // Grand totals: the net value followed by the currency name, then the total quantity, each
        // on a size21 line.
        String leftText = DbUtility.getString(DbUtility.context, R.string.lbl_valueTotal);
        String rightText = Utility.formatNumber(report.totalValueNet, 2, Utility.amountFormat);
        rightText += " " + SettingKey.CURRENCY.getValue();
        builder.append("<size21>");
        builder.append(ColumnFormatter.alignColumns(leftText, rightText, printerCharWidth, 1, true, false));
        builder.append("</size21>");
        builder.append("<br>");

        leftText = DbUtility.getString(DbUtility.context, R.string.lbl_quantity);
        rightText = Utility.formatNumber(report.totalQuantity, 6, Utility.quantityFormat);
        builder.append("<size21>");
        builder.append(ColumnFormatter.alignColumns(leftText, rightText, printerCharWidth, 1, true, false));
        builder.append("</size21>");
        builder.append("<br>");

        builder.append("<hr>");
        builder.append("<center>");
        builder.append("<opt>");
        builder.append("$FooterText$");
        builder.append("<br>");
        builder.append("</opt>");
        builder.append("</center>");
        builder.append("<br>");
        builder.append("<cut>");

        // The substitution state is initialised before the markup and its $...$ tokens are passed
        // to replaceVariables, whose result print returns.
        replaceVariablesInit();
        return replaceVariables(printer2, printData, builder.toString());
    }


}
