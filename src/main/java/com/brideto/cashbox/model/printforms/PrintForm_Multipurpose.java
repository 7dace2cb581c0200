/*
 * Adds no layout of its own; print hands the printer, parameters and form XML straight to
 * PrintForm.print.
 */
package com.brideto.cashbox.model.printforms;

import app.cashbox.data.Printer2;

import com.brideto.devicedriverlib.printer.ByteArrayMap;

public final class PrintForm_Multipurpose extends PrintForm {

    @Override
    public String print(Printer2 printer, ByteArrayMap parameters, String printFormXML) {
        return super.print(printer, parameters, printFormXML);
    }



}
