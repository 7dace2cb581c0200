/*
 * Chooses printers and sends receipt invoices, payment slips, vouchers, add-on text, reports,
 * closing runs and PDF exports to their drivers. Each print method builds a ByteArrayMap of print
 * data, picks a PrintForm and template text from the printer and the licence count, renders it
 * with the form's print method and hands the result to the printer driver's writeData. Most
 * receipt prints first require receipt.getDeviceStatus(callerID) to return 3 and otherwise refuse
 * with a lock-denied warning. Every public entry method except printVouchersInternal resets the
 * shared static lastStatus, and the per-printer driver results are then collected into it for the
 * caller to read afterwards.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;
import android.content.Intent;

import com.brideto.cashbox.model.printforms.PrintForm;
import com.brideto.cashbox.model.printforms.PrintFormType;
import com.brideto.cashbox.model.printforms.PrintForm_Multipurpose;
import com.brideto.cashbox.view.main.PrinterSelectionActivity;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;
import app.async.ReceiptStatus;
import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;
import app.database.DBManager;
import app.files2.Message2;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.Receipt;
import app.receipts.DigitalReceiptService;
import app.report.timerecords.ReportDefinition;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import app.receipt.DaldaFen;

import java.util.ArrayList;
import java.util.List;

/**
 * Declared abstract and holds only static members, so it is used through the class and all state
 * lives in lastStatus.
 */
public abstract class PrintManager2 {
    /**
     * Result of the most recent print call, shared by every method here; callers read it after a
     * call returns, and a later call overwrites it.
     */
    public static Message2 lastStatus = Message2.newInfo();

    /**
     * Returns every active printer that prints invoices or invoice copies for the given payment
     * method, in listActivePrinters order; an empty list is logged as an error but still returned.
     */
    public static ArrayList<Printer2> getInvoicePrinters(String defaultPaymentMethod){
        ArrayList<Printer2> invoicePrinters = new ArrayList<Printer2>();
        // Only null or "" fall back to the cash label here; a whitespace-only value such as "  "
        // is compared literally and matches only a method with that exact label.
        if(defaultPaymentMethod == null || defaultPaymentMethod.isEmpty()){
            defaultPaymentMethod = PaymentMethod.CASH.getLabel();
        }

        for(Printer2 p: Printer2.listActivePrinters()) {
            if(p.invoicePrintEnabled || p.invoiceCopyPrintEnabled) {
                ArrayList<PaymentMethod> paymentMethods = p.getPaymentMethods();
                // A printer with no payment methods configured accepts every method. For the cash
                // label, a printer limited to a card method is skipped while an unrestricted one
                // is added.
                if(paymentMethods.size() > 0){
                    boolean match = false;
                    for(PaymentMethod pm : paymentMethods){
                        if(pm.getLabel().equals(defaultPaymentMethod)){
                            match = true;
                        }
                    }

                    if(match){
                        invoicePrinters.add(p);
                    }
                } else {
                    invoicePrinters.add(p);
                }
            }
        }

        if(invoicePrinters.isEmpty()){
            AppLogger.errorTagged("Speedy", "PrintManager.getInvoicePrinters: no printer found for paymentMethod '" + defaultPaymentMethod + "'");
        }
        return invoicePrinters;
    }



    /**
     * Returns the first active printer with invoicePrintEnabled that accepts the payment method,
     * or null if none does; copy-only printers are never chosen.
     */
    public static Printer2 findDefaultPrinter(String defaultPaymentMethod){
        boolean paymentMethodBlank = true;
        if(defaultPaymentMethod != null){
            // Walks code points rather than chars, so a method made only of whitespace counts as
            // blank and falls back to the cash label.
            for (int i = 0; i < defaultPaymentMethod.length(); i += Character.charCount(defaultPaymentMethod.codePointAt(i))) {
                if (!Character.isWhitespace(defaultPaymentMethod.codePointAt(i))) {
                    paymentMethodBlank = false;
                    break;
                }
            }
        }
        if(paymentMethodBlank){
            defaultPaymentMethod = PaymentMethod.CASH.getLabel();
        }

        Printer2 defaultPrinter = null;
        for(Printer2 p: Printer2.listActivePrinters()){
            if(p.invoicePrintEnabled) {
                ArrayList<PaymentMethod> paymentMethods = p.getPaymentMethods();
                if(paymentMethods.size() > 0){
                    boolean match = false;
                    for(PaymentMethod pm : paymentMethods){
                        if(pm.getLabel().equals(defaultPaymentMethod)){
                            match = true;
                        }
                    }

                    if(match){
                        // The break keeps the earliest matching printer in listActivePrinters
                        // order.
                        defaultPrinter = p;
                        break;
                    }
                } else {
                    defaultPrinter = p;
                    break;
                }
            }
        }

        return defaultPrinter;
    }

    /**
     * Entry point from the UI: either hands the choice of printer to PrinterSelectionActivity or
     * prints at once on all matching invoice printers.
     */
    public static void startInvoicePrint(Context context, Receipt receipt, boolean isPreview, boolean printAddonText){
        lastStatus = Message2.newInfo();
        // This list also holds copy-only printers; they are counted out below but still passed to
        // printInvoice in the automatic branch.
        ArrayList<Printer2> invoicePrinters = getInvoicePrinters(receipt.getPaymentMethod(false));
        ArrayList<Printer2> invoicePrintPrinters = new ArrayList<Printer2>();
        for(Printer2 p : invoicePrinters) {
            if(p.invoicePrintEnabled){
                invoicePrintPrinters.add(p);
            }
        }
        // The selection screen opens only when at least two printers print originals, the licensed
        // count is exactly 2 and the licence version is at least 3.5. With one original printer
        // plus any number of copy-only printers, it prints directly.
        if(invoicePrintPrinters.size() > 1 && LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5)){
            // mehr als einen Drucker für Rechnungen eingerichtet

            Intent printerSelectionIntent = new Intent(context, PrinterSelectionActivity.class);
            // The activity receives only the receipt id and flags, not the printer list, so it has
            // to resolve the receipt and printers itself.
            printerSelectionIntent.putExtra("receiptID", receipt.receiptId);
            printerSelectionIntent.putExtra("isPreview", isPreview);
            printerSelectionIntent.putExtra("printInvoice", true);
            printerSelectionIntent.putExtra("printAddonText", printAddonText);
            context.startActivity(printerSelectionIntent);
        } else {
            // Vorgänge an mehr Druckern automatisch ausführen.
            PrintManager2.printInvoice(receipt, "req_ui", isPreview, printAddonText, invoicePrinters, true);
        }
    }

    /**
     * Prints the invoice, and optionally a copy, on each given printer. A null receipt or a
     * receipt id of -1 does nothing beyond resetting lastStatus. With needLockCheck false, the
     * device status check is skipped.
     */
    public static void printInvoice(Receipt receipt, String callerID, boolean isPreview, boolean printAddonText, List<Printer2> printers, boolean needLockCheck){
        lastStatus = Message2.newInfo();
        if(receipt != null && receipt.receiptId != -1) {
            if(!needLockCheck || receipt.getDeviceStatus(callerID) == 3) {
                // Escape sequences are used only at licensed count 2, while the printer's own form
                // is also used at count 3.
                boolean useEscapeSequences = (LicenseManager.getLicensedCount() == 2);
                for (Printer2 p : printers) {
                    String printForm;
                    PrintForm invoicePrintForm;
                    if (LicenseManager.getLicensedCount() == 2 || LicenseManager.getLicensedCount() == 3) {
                        invoicePrintForm = p.getEffectiveInvoicePrintForm().getForm();
                        printForm = p.invoicePrintFormCustom;
                    } else {
                        invoicePrintForm = PrintFormType.INVOICE_SHORT_TEXTS.getForm();
                        printForm = "";
                    }
                    // A null or empty custom text falls back to the form's template; unlike the
                    // other methods, whitespace-only custom text is kept as it is.
                    if (printForm == null || printForm.length() == 0) {
                        printForm = invoicePrintForm.getTemplate();
                    }
                    // Line breaks are stripped before rendering, so layout has to come from markup
                    // in the template, not from raw newlines.
                    printForm = printForm.replace("\n", "");
                    // The placeholder is filled only for cancelled receipts or previews; otherwise
                    // it stays in printForm for the copy step below to fill.
                    if (receipt.status == ReceiptStatus.CANCELED) {
                        printForm = printForm.replace("$IsCopyPrint$", DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCancelUpperCase));
                    } else if (isPreview) {
                        printForm = printForm.replace("$IsCopyPrint$", DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_printPreview));
                    }

                    ByteArrayMap printData = new ByteArrayMap();
                    printData.put(PrintDataKey.OBJECT_RECEIPT, receipt);
                    // The same printData map is reused for the copy print, so both renders see the
                    // same receipt and add-on flag.
                    printData.put(PrintDataKey.BOOL_PRINT_ADDONTEXT1, printAddonText);

                    if (p.invoicePrintEnabled) {
                        p.getPrinterDriver().writeData(p, printData, invoicePrintForm.print(p, printData, printForm), useEscapeSequences);
                        // The print counter and digital-receipt mark change only after a write the
                        // driver does not report as an error, and never for a preview.
                        if (!p.getPrinterDriver().getDeviceStatus().isError()) {
                            // Die Anzahl der Ausdrucke erhöhen (nicht bei Vorschau)
                            if (!isPreview) {
                                if (receipt.invoicePrintedQuantity != receipt.invoicePrintedQuantity + 1) {
                                    receipt.invoicePrintedQuantity = receipt.invoicePrintedQuantity + 1;
                                    // The new count is saved to the receipt straight away, once
                                    // per printer that printed an original.
                                    receipt.save();
                                }
                                DigitalReceiptService.instance.markPushedReceiptAsPrinted(receipt);
                            }
                        } else {
                            // print failed
                            AppLogger.wtfTagged("Speedy", "PrintManager.printInvoice: print error: " + p.getPrinterDriver().getDeviceStatus().text);
                        }
                    }

                    // The copy uses the already-substituted printForm, so for a cancelled receipt
                    // the placeholder is already gone and the copy carries the cancel label
                    // instead of the copy label.
                    if (p.invoiceCopyPrintEnabled && !isPreview) {
                        printForm = printForm.replace("$IsCopyPrint$", DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_printCopy));
                        p.getPrinterDriver().writeData(p, printData, invoicePrintForm.print(p, printData, printForm), useEscapeSequences);
                        if (p.getPrinterDriver().getDeviceStatus().isError()) {
                            AppLogger.wtfTagged("Speedy", "PrintManager.printInvoice: copy print error: " + p.getPrinterDriver().getDeviceStatus().text);
                        }
                    }

                    lastStatus.appendNewline();
                    lastStatus.appendNewline();
                    // The driver status appended here is from its last write on this printer,
                    // which is the copy when one was printed.
                    lastStatus.appendIf(p.name + "\n", p.getPrinterDriver().getDeviceStatus(), true, true);
                }
                // Runs once after all printers, only when the lock check passed.
                DBManager.cleanupCaches();
            } else {
                lastStatus = Message2.newWarning();
                lastStatus.setResource(R.string.lbl_lockDenied);
                AppLogger.errorTagged("Speedy", "PrintManager.printInvoice: receipt " + receipt.receiptId + " not locked. Refuse printing");
            }
        }
    }

    /**
     * Prints a payment slip with the invoice form on every active printer that has
     * paymentsPrintEnabled; the lock is always checked with caller id "req_ui".
     */
    public static void printPayment(Receipt receipt){
        lastStatus = Message2.newInfo();
        if(receipt.receiptId != -1){
            if(receipt.getDeviceStatus("req_ui") == 3) {
                boolean useEscapeSequences = (LicenseManager.getLicensedCount() == 2);
                // the form text is kept across printers
                String printForm = "";
                for (Printer2 p : Printer2.listActivePrinters()) {
                    if (p.paymentsPrintEnabled) {
                        PrintForm invoicePrintForm;
                        if (LicenseManager.getLicensedCount() == 2 || LicenseManager.getLicensedCount() == 3) {
                            invoicePrintForm = p.getEffectiveInvoicePrintForm().getForm();
                            // At licensed count 2 or 3 the printer's custom invoice text is used
                            // directly, so the loop below reads its length.
                            printForm = p.invoicePrintFormCustom;
                        } else {
                            invoicePrintForm = PrintFormType.INVOICE_SHORT_TEXTS.getForm();
                        }
                        boolean printFormEmpty = true;
                        // The template is used when printForm has no non-whitespace code point.
                        for (int i = 0; i < printForm.length(); i += Character.charCount(printForm.codePointAt(i))) {
                            if (!Character.isWhitespace(printForm.codePointAt(i))) {
                                printFormEmpty = false;
                                break;
                            }
                        }
                        // Without licence count 2 or 3, printForm keeps whatever an earlier
                        // printer in the loop left, so only the first such printer, or one whose
                        // text is blank, starts from the template.
                        if (printFormEmpty) {
                            printForm = invoicePrintForm.getTemplate();
                        }

                      // No $IsCopyPrint$ substitution happens here, so the placeholder goes to the
                      // form's print method unchanged.
                      printForm = printForm.replace("\n", "");

                        ByteArrayMap printData = new ByteArrayMap();
                        printData.put(PrintDataKey.OBJECT_RECEIPT, receipt);
                        p.getPrinterDriver().writeData(p, printData, invoicePrintForm.print(p, printData, printForm), useEscapeSequences);
                        lastStatus.appendNewline();
                        lastStatus.appendNewline();
                        lastStatus.appendIf(p.name + "\n", p.getPrinterDriver().getDeviceStatus(), true, true);
                    }
                }
            } else {
                lastStatus = Message2.newWarning();
                lastStatus.setResource(R.string.lbl_lockDenied);
                AppLogger.errorTagged("Speedy", "PrintManager.printPayment: receipt " + receipt.receiptId + " not locked. Refuse printing");
            }
        }
    }

    /**
     * Prints ordinary and deposit vouchers for one receipt on one printer, either as originals or
     * as copies. It does not reset lastStatus and appends to it only when a write fails.
     */
    public static void printVouchersInternal(Receipt receipt, Printer2 p, boolean isReprint){
        ByteArrayMap printData = new ByteArrayMap();
        printData.put(PrintDataKey.OBJECT_RECEIPT, receipt);

        if (p.voucherPrintEnabled || p.voucherCopyPrintEnabled) {
            PrintForm voucherPrintForm;
            String printForm;
            boolean useEscapeSequences;
            // Licensed count 1 uses the printer's voucher form but ignores its custom text. Counts
            // 2 and 3 use the custom text and escape sequences. Any other count uses the
            // voucher-as-booked form.
            int mode = LicenseManager.getLicensedCount();
            if (mode == 1) {
                voucherPrintForm = p.getEffectiveVoucherPrintForm().getForm();
                printForm = "";
                useEscapeSequences = false;
            } else if (mode == 2 || mode == 3) {
                voucherPrintForm = p.getEffectiveVoucherPrintForm().getForm();
                printForm = p.voucherPrintFormCustom;
                useEscapeSequences = true;
            } else {
                voucherPrintForm = PrintFormType.VOUCHER_AS_BOOKED.getForm();
                printForm = "";
                useEscapeSequences = false;
            }
            boolean printFormEmpty = true;
            for (int i = 0; i < printForm.length(); i += Character.charCount(printForm.codePointAt(i))) {
                if (!Character.isWhitespace(printForm.codePointAt(i))) {
                    printFormEmpty = false;
                    break;
                }
            }
            if (printFormEmpty) {
                printForm = voucherPrintForm.getTemplate();
            }
            printForm = printForm.replace("\n", "");

            if(isReprint) {
                printForm = printForm.replace("$IsCopyPrint$", DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_printCopy));
            }
            // The rendered text replaces the template in printForm, and an empty or null result
            // means nothing to print, so nothing is written.
            printForm = voucherPrintForm.print(p, printData, printForm);

            if (printForm != null && printForm.length() > 0) {
                AppLogger.warn("PrintManager.printVouchersInternal: print vouchers for receipt " + receipt.receiptId + " on printer " + p.id + " (" + p.name + ").");
                p.getPrinterDriver().writeData(p, printData, printForm, useEscapeSequences);
                if (p.getPrinterDriver().getDeviceStatus().isError()) {
                    // Änderungen rückgängig machen
                    if(!isReprint)
                        voucherPrintForm.rollbackPrinting();
                    lastStatus.appendNewline();
                    lastStatus.appendNewline();
                    lastStatus.appendIf(p.name + "\n", p.getPrinterDriver().getDeviceStatus(), true, true);
                } else {
                    // Änderungen bestätigen
                    if(!isReprint)
                        voucherPrintForm.commitPrinting();
                }
            }
        }

        // Deposit vouchers depend only on the licence, the setting and the printer's deposit flag,
        // not on the voucher flags tested above.
        if(LicenseManager.getLicensedCount() != 0 && SettingKey.ENABLE_DEPOSIT_HANDLING.getBoolean()) {
            if (p.depositVoucherPrintEnabled) {
                PrintForm voucherPrintForm = PrintFormType.DEPOSIT_VOUCHER.getForm();
                // Deposit vouchers always use the fixed DEPOSIT_VOUCHER template; no custom text
                // applies.
                String printForm = voucherPrintForm.getTemplate().replace("\n", "");

                if(isReprint) {
                    printForm = printForm.replace("$IsCopyPrint$", DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_printCopy));
                }

                printForm = voucherPrintForm.print(p, printData, printForm);

                if (printForm != null && printForm.length() > 0) {
                    AppLogger.warn("PrintManager.printVouchersInternal: print deposit vouchers for receipt " + receipt.receiptId + " on printer " + p.id + " (" + p.name + ").");
                    // Unlike the voucher block above, escape sequences here follow the
                    // count-2-only rule used by the other print methods.
                    boolean useEscapeSequences = (LicenseManager.getLicensedCount() == 2);
                    p.getPrinterDriver().writeData(p, printData, printForm, useEscapeSequences);
                    if (p.getPrinterDriver().getDeviceStatus().isError()) {
                        // Änderungen rückgängig machen
                        if(!isReprint)
                            voucherPrintForm.rollbackPrinting();
                        lastStatus.appendNewline();
                        lastStatus.appendNewline();
                        lastStatus.appendIf(p.name + "\n", p.getPrinterDriver().getDeviceStatus(), true, true);
                    } else {
                        // Änderungen bestätigen
                        if(!isReprint)
                            voucherPrintForm.commitPrinting();
                    }
                }
            }
        }
    }

    /**
     * Synchronized on the class, so two voucher runs never interleave. Only receipts with
     * receiptType 0 print; any other type returns with lastStatus left as the fresh info message.
     */
    public static synchronized void printVouchers(String callerID, Receipt receipt, boolean needLockCheck){
        lastStatus = Message2.newInfo();
        if(receipt != null && receipt.receiptId != -1) {
            if(receipt.receiptType != 0){
                return;
            }
            if(!needLockCheck || receipt.getDeviceStatus(callerID) == 3){
                for (Printer2 p : Printer2.listActivePrinters()) {
                    // Copies print first, in their own pass. A printer that also has
                    // depositVoucherPrintEnabled runs the deposit block in this pass too, marked
                    // as a copy.
                    if(p.voucherCopyPrintEnabled) {
                        printVouchersInternal(receipt, p, true);
                    }
                }
                // A printer with both copy and original voucher flags goes through
                // printVouchersInternal twice: once with isReprint true, then once with false.
                for (Printer2 p : Printer2.listActivePrinters()) {
                    if(p.voucherPrintEnabled || p.depositVoucherPrintEnabled) {
                        printVouchersInternal(receipt, p, false);
                    }
                }
            } else {
                lastStatus = Message2.newWarning();
                lastStatus.setResource(R.string.lbl_lockDenied);
                AppLogger.errorTagged("Speedy", "PrintManager.printVouchers: receipt " + receipt.receiptId + " not locked. Refuse printing");
            }
        }
    }

    /**
     * Prints the configured add-on text on each given printer without checking any printer flag,
     * so the caller picks the printers. The lock is checked with caller id "req_ui".
     */
    public static void printAddonText(Receipt receipt, ArrayList<Printer2> printers){
        lastStatus = Message2.newInfo();
        if(receipt.receiptId != -1){
            if(receipt.getDeviceStatus("req_ui") == 3) {
                String addonText = SettingKey.ADDON_TEXT.getString();
                boolean printAddonText = false;
                if (addonText != null) {
                    // A null, empty or whitespace-only setting leaves printAddonText false, so
                    // nothing prints, lastStatus stays info and caches are not cleaned.
                    for (int i = 0; i < addonText.length(); i += Character.charCount(addonText.codePointAt(i))) {
                        if (!Character.isWhitespace(addonText.codePointAt(i))) {
                            printAddonText = true;
                            break;
                        }
                    }
                }
                if (printAddonText) {
                    // The literal marker "<default>" is replaced by the localized default add-on
                    // text from resources.
                    if(addonText.equals("<default>")){
                        Context ctx = DbUtility.requireContext();
                        addonText = ctx.getString(R.string.txt_addonText1Default);
                    }
                    // A break is added only when the text has none, and a cut always follows. For
                    // example, "Thanks" becomes "Thanks<br><cut>", while "A<br>B" becomes
                    // "A<br>B<cut>".
                    if (addonText.contains("<br>") == false) {
                        addonText += "<br>";
                    }
                    addonText += "<cut>";
                    addonText = addonText.replace("\n", "");

                    boolean useEscapeSequences = (LicenseManager.getLicensedCount() == 2);
                    for (Printer2 p : printers) {
                        ByteArrayMap printData = new ByteArrayMap();
                        printData.put(PrintDataKey.OBJECT_RECEIPT, receipt);
                        printData.put(PrintDataKey.BOOL_PRINT_ADDONTEXT1, true);
                        // A new multipurpose form is built for each printer, so no form state
                        // carries from one printer to the next.
                        PrintForm_Multipurpose multipurposeOnlyText = new PrintForm_Multipurpose();
                        p.getPrinterDriver().writeData(p, printData, multipurposeOnlyText.print(p, printData, addonText), useEscapeSequences);
                        lastStatus.appendNewline();
                        lastStatus.appendNewline();
                        lastStatus.appendIf(p.name + "\n", p.getPrinterDriver().getDeviceStatus(), true, true);

                    }
                    DBManager.cleanupCaches();
                }
            } else {
                lastStatus = Message2.newWarning();
                lastStatus.setResource(R.string.lbl_lockDenied);
                AppLogger.errorTagged("Speedy", "PrintManager.printAddonText: receipt " + receipt.receiptId + " not locked. Refuse printing");
            }
        }
    }

    /**
     * This has no lock check. Only listed printers with daldaFenPrintEnabled print. If none
     * qualifies, lastStatus becomes an error with the no-suitable-printer text.
     */
    public static void printReport(ReportDefinition reportDefinition, ByteArrayMap parameters, List<Printer2> printerList){
        lastStatus = Message2.newInfo();
        PrintForm printForm = reportDefinition.createPrintForm();
        ByteArrayMap printData = new ByteArrayMap();

        if(parameters != null){
            // The caller's parameters go in first, and OBJECT_REPORT is set after them, so it wins
            // over any parameter with the same key.
            printData.putAll(parameters);
        }
        printData.put(PrintDataKey.OBJECT_REPORT, reportDefinition);

        boolean useEscapeSequences = (LicenseManager.getLicensedCount() == 2);
        boolean printed = false;
        for (Printer2 p : printerList) {
            if(p.daldaFenPrintEnabled){
                // An empty template string is passed, so the report's form has to produce its
                // output without template text.
                p.getPrinterDriver().writeData(p, printData, printForm.print(p, printData, ""), useEscapeSequences);
                lastStatus.appendNewline();
                lastStatus.appendNewline();
                lastStatus.appendIf(p.name + "\n", p.getPrinterDriver().getDeviceStatus(), false, false);
                printed = true;
            }
        }
        if(!printed) {
            lastStatus.setError();
            lastStatus.setResource(R.string.txt_noSuitablePrinterDefined);
        }
    }

    /**
     * Renders the invoice to PDF through a fresh PrinterDriverPDF built from the given
     * configuration, whatever driver the chosen printer has. There is no lock check, and the print
     * count is not changed.
     */
    public static void printToPdf(Receipt receipt, boolean isPreview, PdfPrinterConfig configuration, boolean printAddonText){
        lastStatus = Message2.newInfo();
        if(receipt != null && receipt.receiptId != -1) {
            ArrayList<Printer2> invoicePrinters = getInvoicePrinters(receipt.getPaymentMethod(false));
            Printer2 pdfPrinter = null;
            // Among the matching invoice printers, one with a PDF driver wins; otherwise the first
            // match supplies the layout settings.
            for(Printer2 p : invoicePrinters){
                if(p.getPrinterDriver() instanceof PrinterDriverPDF){
                    pdfPrinter = p;
                    break;
                }
            }
            if(pdfPrinter == null){
                if(invoicePrinters.size() > 0) {
                    pdfPrinter = invoicePrinters.get(0);
                } else {
                    // temporary printer with default settings
                    ProtocolEntry.disableLogging();
                    // A temporary printer that is only configured here; its setters run between
                    // disableLogging and enableLogging.
                    pdfPrinter = new Printer2(9999999L);
                    pdfPrinter.setPaperWidth(60);
                    pdfPrinter.setHeaderTextPrintEnabled(true);
                    pdfPrinter.setFooterTextPrintEnabled(true);
                    pdfPrinter.setCustomerPrintEnabled(true);
                    if(SettingKey.PRINTER_LOGO_FILEPATH.getString().length() > 0){
                        // The logo is enabled only when a logo file path is set, so an empty
                        // setting keeps the temporary printer from printing a logo.
                        pdfPrinter.setLogoPrintEnabled(true);
                    }
                    ProtocolEntry.enableLogging();
                }
            }
            PrintForm invoicePrintForm;
            String printForm;
            if (LicenseManager.getLicensedCount() == 2 || LicenseManager.getLicensedCount() == 3) {
                invoicePrintForm = pdfPrinter.getEffectiveInvoicePrintForm().getForm();
                printForm = pdfPrinter.invoicePrintFormCustom;
            } else {
                invoicePrintForm = PrintFormType.INVOICE_SHORT_TEXTS.getForm();
                printForm = "";
            }
            boolean printFormEmpty = true;
            // Same blank test and template fallback as the payment and voucher methods; a null
            // custom text is not tested for before length() is called.
            for (int i = 0; i < printForm.length(); i += Character.charCount(printForm.codePointAt(i))) {
                if (!Character.isWhitespace(printForm.codePointAt(i))) {
                    printFormEmpty = false;
                    break;
                }
            }
            if (printFormEmpty) {
                printForm = invoicePrintForm.getTemplate();
            }
            printForm = printForm.replace("\n", "");
            if (receipt.status == ReceiptStatus.CANCELED) {
                printForm = printForm.replace("$IsCopyPrint$", DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCancelUpperCase));
            } else if (isPreview) {
                printForm = printForm.replace("$IsCopyPrint$", DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_printPreview));
            }

            ByteArrayMap printData = new ByteArrayMap();
            printData.put(PrintDataKey.OBJECT_RECEIPT, receipt);
            printData.put(PrintDataKey.BOOL_PRINT_ADDONTEXT1, printAddonText);

            PrinterDriverPDF tempPrinterDriver = new PrinterDriverPDF(configuration.toJson());
            // Escape sequences are always off for PDF output.
            tempPrinterDriver.writeData(pdfPrinter, printData, invoicePrintForm.print(pdfPrinter, printData, printForm), false);
            // The PDF driver's status replaces lastStatus instead of being appended, so it
            // reflects only this one write.
            lastStatus = tempPrinterDriver.getDeviceStatus();
        }
    }

    /**
     * Prints a closing run on every active printer with daldaFenPrintEnabled. A null object or an
     * id of -1 gives a not-allowed warning.
     */
    public static void printDaldaFen(DaldaFen daldaFen){
        lastStatus = Message2.newInfo();
        if(daldaFen == null || daldaFen.id == -1){
            lastStatus = Message2.newWarning();
            lastStatus.setResource(R.string.lbl_notAllowed);
            return;
        }
        boolean useEscapeSequences = (LicenseManager.getLicensedCount() == 2);
        for(Printer2 p : Printer2.listActivePrinters()) {
            if(p.daldaFenPrintEnabled) {
                ByteArrayMap printData = new ByteArrayMap();
                // The closing run travels under OBJECT_CLOSING_RUN, and the form it supplies
                // renders from an empty template.
                printData.put(PrintDataKey.OBJECT_CLOSING_RUN, daldaFen);
                p.getPrinterDriver().writeData(p, printData, daldaFen.getPrintForm().print(p, printData, ""), useEscapeSequences);
                lastStatus.appendNewline();
                lastStatus.appendNewline();
                // If no printer has the flag, lastStatus stays the fresh info message, unlike
                // printReport, which sets an error in that case.
                lastStatus.appendIf(p.name + "\n", p.getPrinterDriver().getDeviceStatus(), false, false);
            }
        }
    }

}
