package com.brideto.cashbox.model.printforms;

import com.brideto.devicedriverlib.printer.ByteArrayMap;

import printers.Printer;

/**
 * Prints nothing: print() always returns an empty string.
 */
public final class EmptyPrintForm extends PrintForm {

    @Override
    public String print(Printer printer, ByteArrayMap printerExternalData, String template) {
        return "";
    }
}
