/*
 * Its print returns empty text, whatever printer, data or template it receives.
 */
package com.brideto.cashbox.model.printforms;

import com.brideto.devicedriverlib.printer.ByteArrayMap;

import app.cashbox.data.Printer2;

public final class EmptyPrintForm extends PrintForm {

    @Override
    public String print(Printer2 printer, ByteArrayMap printerExternalData, String template) {
        return "";
    }
}
