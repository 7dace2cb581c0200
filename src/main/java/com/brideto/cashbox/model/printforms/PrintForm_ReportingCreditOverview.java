/*
 * Turns a CreditOverviewReport from cmdMap into receipt markup with the same header, total and
 * footer layout as the coupon overview. It uses two columns: the customer name, looked up by each
 * row's customerId, and the amount. A non-empty memo follows its row as a separate line, and the
 * raw amounts are summed for the closing total and row count before the base class handles the $…$
 * placeholders.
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
import app.customer.Customer;
import app.report.timerecords.CreditOverviewReport;
import app.report.timerecords.ItemAmount2;
import app.settings3.SettingKey;
import app.files2.Utility;

@SuppressWarnings("WeakerAccess")
public final class PrintForm_ReportingCreditOverview extends PrintForm {

    @Override
    public String print(Printer2 printer, ByteArrayMap cmdMap, String labelText) {
        StringBuilder result;
        int colWidth;
        double total;

        final Object reportObject = cmdMap.get(PrintDataKey.OBJECT_REPORT);
        // Returns an empty string when the map holds no credit report, so nothing is printed.
        if (!(reportObject instanceof CreditOverviewReport)) {
            return "";
        }

        ArrayList<ItemAmount2> rows = ((CreditOverviewReport) reportObject).rows;
        colWidth = printer.paperWidth;

        result = new StringBuilder("<center><opt>$Logo$<br></opt><opt>$HeaderText$<br></opt></center><br><bold><center><size22>");
        ExceptionLogger.appendString(DbUtility.resources, R.string.lbl_credit, result, "</size22><br><br>");
        ExceptionLogger.appendString(DbUtility.resources, R.string.lbl_printed, result, " $CurrentDateTime$<br>");
        ExceptionLogger.appendString(DbUtility.resources, R.string.lbl_on, result, " ");
        ExceptionLogger.appendSetting(SettingKey.CASHBOX_NAME, result, "<br></center></bold><br><opt><bold>");
        result.append(DbUtility.getString(DbUtility.resources, R.string.lbl_selectionCriteria));
        result.append("</bold><br>$ReportFilter$<br></opt><hr><bold>");

        StringBuilder currency = new StringBuilder();
        ExceptionLogger.appendSetting(SettingKey.CURRENCY, currency, " (");
        result.append(PrintForm.alignRight(ExceptionLogger.appendStringAndGet(DbUtility.resources, R.string.lbl_cashNetLowerCase, currency, ")"), colWidth, 1));
        result.append("</bold><br><bold>");
        // The heading passes false, true as the last two formatColumns arguments, while each data
        // row passes true, false; keep both in step when changing the column alignment.
        result.append(ColumnFormatter.formatColumns(DbUtility.getString(DbUtility.resources, R.string.lbl_customer), DbUtility.getString(DbUtility.resources, R.string.lbl_amount), colWidth, 1, false, true));
        result.append("</bold><br>");

        total = 0;
        for (final ItemAmount2 itemAmount : rows) {
            // One Customer lookup per row; newlines in the name are flattened to spaces so each
            // entry stays on one printed line.
            final String partnerName = Utility.replaceNewlinesWithSpace(Customer.getById(itemAmount.item.customerId).getName());

            StringBuilder s = new StringBuilder(" ");
            result.append(ColumnFormatter.formatColumns(partnerName, aavax.xml.stream.a_2.e(itemAmount.amount, 2, Utility.twoDecimalFormat, s), colWidth, 1, true, false));
            result.append("<br>");

            String memoText = itemAmount.item.memoText;
            // Only non-empty memos produce an extra line, laid out over the full paper width by
            // alignLeft.
            if (!memoText.isEmpty()) {
                result.append(PrintForm.alignLeft(memoText, colWidth));
                result.append("<br>");
            }
            // Raw amounts are summed; the total is rounded to two decimals only when it is printed
            // below.
            total += itemAmount.amount;
        }
        result.append("<br>");
        result.append("<size21>");
        result.append(ColumnFormatter.formatColumns(DbUtility.getString(DbUtility.resources, R.string.lbl_amount), Utility.formatRounded(total, 2, Utility.twoDecimalFormat), colWidth, 1, true, false));
        result.append("</size21><br>");
        result.append("<size21>");
        result.append(ColumnFormatter.formatColumns(DbUtility.getString(DbUtility.resources, R.string.lbl_numberOf), Integer.toString(rows.size()), colWidth, 1, true, false));
        result.append("</size21><br>");
        result.append("<hr><center><opt>$FooterText$<br></opt></center><br>");
        result.append("<cut>");

        // Placeholders such as $Logo$, $HeaderText$ and $ReportFilter$ stay literal until these
        // two base-class calls, which receive the printer and cmdMap.
        replaceVariablesInit();
        return replaceVariables(printer, cmdMap, result.toString());
    }
}
