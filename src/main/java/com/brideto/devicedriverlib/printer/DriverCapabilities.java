/*
 * Holds an immutable set of sixteen flags, one for each printer setting a driver supports, all
 * fixed by the constructor. Every field is public and final, so callers read the flags directly
 * and cannot change them.
 */
package com.brideto.devicedriverlib.printer;

/**
 * Which printer settings a driver supports. The printer screen hides the controls of the settings
 * whose flag is false.
 */
public class DriverCapabilities {
    public final boolean barcodeMode;
    public final boolean paperWidth;
    public final boolean logo;
    public final boolean header;
    public final boolean footer;
    public final boolean invoicePrint;
    public final boolean invoiceCopy;
    public final boolean invoiceForm;
    public final boolean invoicePayments;
    public final boolean voucherPrint;
    public final boolean voucherCopy;
    public final boolean voucherForm;
    public final boolean voucherSorting;
    public final boolean voucherGroups;
    public final boolean voucherKeyword;
    public final boolean qrCode;

    /**
     * The parameters are in the same order as the fields. PrinterDriverInfo passes its flags by
     * position as c0 to c15, so reordering these parameters would silently change which setting
     * each flag controls.
     */
    public DriverCapabilities(boolean barcodeMode, boolean paperWidth, boolean logo, boolean header, boolean footer,
            boolean invoicePrint, boolean invoiceCopy, boolean invoiceForm, boolean invoicePayments,
            boolean voucherPrint, boolean voucherCopy, boolean voucherForm, boolean voucherSorting,
            boolean voucherGroups, boolean voucherKeyword, boolean qrCode) {
        this.barcodeMode = barcodeMode;
        this.paperWidth = paperWidth;
        this.logo = logo;
        this.header = header;
        this.footer = footer;
        this.invoicePrint = invoicePrint;
        this.invoiceCopy = invoiceCopy;
        this.invoiceForm = invoiceForm;
        this.invoicePayments = invoicePayments;
        this.voucherPrint = voucherPrint;
        this.voucherCopy = voucherCopy;
        this.voucherForm = voucherForm;
        this.voucherSorting = voucherSorting;
        this.voucherGroups = voucherGroups;
        this.voucherKeyword = voucherKeyword;
        this.qrCode = qrCode;
    }
}
