package com.brideto.devicedriverlib.printer;

/**
 * The printer settings a driver suggests when it is chosen for a printer, with the capabilities it
 * declares. A setting value of 1 switches the option on, any other value off; a paperWidth of -1
 * keeps the printer's width.
 */
public final class PrinterDriverInfo extends DriverCapabilities {
    public final int logoEnabled;
    public final int headerTextEnabled;
    public final int footerTextEnabled;
    public final int invoiceEnabled;
    public final int voucherEnabled;
    public final int voucherCancelationEnabled;
    public final int invoiceFormEnabled;
    public final int paperWidth;

    public PrinterDriverInfo(boolean c0, boolean c1, boolean c2, boolean c3, boolean c4, boolean c5, boolean c6,
            boolean c7, boolean c8, boolean c9, boolean c10, boolean c11, boolean c12, boolean c13, boolean c14,
            boolean c15, int logoEnabled, int headerTextEnabled, int footerTextEnabled, int invoiceEnabled,
            int voucherEnabled, int voucherCancelationEnabled, int invoiceFormEnabled, int paperWidth) {
        super(c0, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12, c13, c14, c15);
        this.logoEnabled = logoEnabled;
        this.headerTextEnabled = headerTextEnabled;
        this.footerTextEnabled = footerTextEnabled;
        this.invoiceEnabled = invoiceEnabled;
        this.voucherEnabled = voucherEnabled;
        this.voucherCancelationEnabled = voucherCancelationEnabled;
        this.invoiceFormEnabled = invoiceFormEnabled;
        this.paperWidth = paperWidth;
    }
}
