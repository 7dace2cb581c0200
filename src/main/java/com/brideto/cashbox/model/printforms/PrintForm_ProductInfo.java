/*
 * Builds a fixed markup template for a product information slip and leaves printing to the base
 * PrintForm. The $…$ placeholders are left in place for later substitution; $ProductNumber$
 * appears both inside a Code 39 barcode tag and as plain text.
 */
package com.brideto.cashbox.model.printforms;

import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.pepperm.cashbox.demo.R;

import app.cashbox.data.Printer2;
import app.helper.DbUtility;
import logging.ExceptionLogger;

@SuppressWarnings("WeakerAccess")
public final class PrintForm_ProductInfo extends PrintForm {

    @Override
    public String getTemplate() {
        // Tag pairs span the separate calls. The sales-price suffix opens the <opt> that the
        // deposit-price suffix closes, and the deposit-price suffix opens the <opt> that the
        // variants suffix closes, so reordering these steps breaks the nesting. The last call's
        // return value is the finished template.
        StringBuilder format = new StringBuilder();

        format.append("<center>\n\n");
        format.append("<opt>\n");
        format.append("<barcode-c39>$ProductNumber$</barcode-c39>\n");
        format.append("$ProductNumber$<br>\n");
        format.append("</opt>\n");
        format.append("\n");
        format.append("<bold><size21>$ProductTextLong$</size21></bold><br>\n");
        format.append("$ProductGroupText$<br>\n");
        // Verkaufspreis
        ExceptionLogger.appendString(DbUtility.resources, R.string.lbl_productSalesPrice, format,
                " $ProductSalesPrice$ $Currency$/$ProductQuantityUnit$<br>\n<opt>");
        // Pfandpreis
        ExceptionLogger.appendString(DbUtility.resources, R.string.lbl_productDepositPrice, format,
                " $ProductDepositPrice$ $Currency$/$ProductQuantityUnit$<br></opt>\n\n<opt><br>$ProductMemoText$<br></opt>\n\n</center>\n\n<opt>\n<br>");
        // Produktvarianten
        return ExceptionLogger.appendStringAndGet(DbUtility.resources, R.string.lbl_productVariants, format,
                ":<br>\n$ProductVariants$<br>\n</opt>\n\n<hr3>\n<cut>");
    }

    @Override
    public String print(Printer2 printer, ByteArrayMap cmdMap, String labelText) {
        return super.print(printer, cmdMap, labelText);
    }
}
