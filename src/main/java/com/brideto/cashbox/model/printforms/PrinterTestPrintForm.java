/*
 * Builds its own test layout inside print, ignoring the template it is passed, and resolves
 * placeholders through the base class.
 */
package com.brideto.cashbox.model.printforms;

import com.pepperm.cashbox.demo.R;

import com.brideto.devicedriverlib.printer.ByteArrayMap;
import app.cashbox.data.Printer2;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import format.ColumnFormatter;
import app.helper.DbUtility;

public final class PrinterTestPrintForm extends PrintForm {

    @Override
    public String print(Printer2 printer, ByteArrayMap printerExternalData, String template) {
        int printWidth = printer.paperWidth;
        String testString = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_printerTestData);
        // The test text is repeated a whole number of times to fit the paper width; width 48 and a
        // 10-character text give 4 copies.
        String dataString = ColumnFormatter.repeatText(printWidth / testString.length(), testString);
        StringBuilder sb = new StringBuilder();
        // The same data line, prefixed with a bar, is emitted three times between two rules.
        sb.append("<center>$Logo$<opt>$HeaderText$<br></opt></center><hr>")
                .append(ColumnFormatter.formatColumn("|" + dataString, "|", printWidth, 1, true, false)).append("<br>")
                .append(ColumnFormatter.formatColumn("|" + dataString, "|", printWidth, 1, true, false)).append("<br>")
                .append(ColumnFormatter.formatColumn("|" + dataString, "|", printWidth, 1, true, false)).append("<br>")
                .append("<hr>");

        // A QR code of the data line is added only with a licensed count of 2 and a country
        // setting of "AT".
        if (LicenseManager.getLicensedCount() == 2 && SettingKey.COUNTRY.getValue().equals("AT")) {
            sb.append("<center><qrcode>").append(dataString).append("</qrcode></center>");
        }
        sb.append("<center>");
        sb.append("<opt>$FooterText$<br></opt>");
        sb.append("</center>");
        sb.append("<br>");
        sb.append("<cut>");

        // The incoming template is overwritten, so a configured layout has no effect on the test
        // print.
        template = sb.toString();

        replaceVariablesInit();
        return replaceVariables(printer, printerExternalData, template);
    }
}
