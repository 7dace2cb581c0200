/*
 * Renders a stored receipt as HTML in the background for display on screen. It uses the first
 * invoice printer for the receipt's payment method or, when there is none, a printer built in
 * memory. The paper width is narrowed to the view width while the print form fills its template,
 * then restored. A static lock serializes every task, since they may change the same printer
 * object.
 */
package app.cashbox.ui;

import app.async.BaseAsyncTask;
import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;
import app.log.AppLogger;
import app.receipt.Receipt;

import com.brideto.cashbox.model.devices.printer.PrintManager2;
import com.brideto.cashbox.model.printforms.PrintForm;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.FormatHelperHTML;
import com.brideto.devicedriverlib.printer.PrintDataKey;

import java.util.ArrayList;

public final class ReceiptPrintTask extends BaseAsyncTask {
    public static final Object lock = new Object();
    public final FormatHelperHTML printService = new FormatHelperHTML();
    public final float width;
    public final long receiptId;

    public ReceiptPrintTask(float width, long receiptId) {
        this.width = width;
        this.receiptId = receiptId;
    }

    @Override
    public final Object doInBackground() {
        String resultHtml = "";
        synchronized (lock) {
            Receipt receiptObj = Receipt.getById(this.receiptId);
            ArrayList printers = PrintManager2.getInvoicePrinters(receiptObj.getPaymentMethod(false));
            Printer2 printer;
            // With no invoice printer, a printer with id 9999999 is built with a paper width of 40
            // and header and footer text enabled. Logging is paused while these settings are
            // applied.
            if (printers.size() == 0) {
                ProtocolEntry.disableLogging();
                printer = new Printer2(9999999L);
                printer.setPaperWidth(40);
                printer.setHeaderTextPrintEnabled(true);
                printer.setFooterTextPrintEnabled(true);
                ProtocolEntry.enableLogging();
            } else {
                printer = (Printer2) printers.get(0);
            }
            int origPaperWidth = printer.paperWidth;
            // An id of -1 on either the receipt or the printer returns an empty string without
            // rendering anything.
            if (receiptObj.receiptId == -1 || printer.id == -1) {
                return "";
            }
            try {
                PrintForm printForm = printer.getEffectiveInvoicePrintForm().getForm();
                String txt;
                // temporarily fit the paper width (in characters) to the view width
                ProtocolEntry.disableLogging();
                // The cast happens before the division, so at 11 dp per character minus one, a 450
                // dp view gives 450 / 11 = 40, minus 1, for 39 characters.
                printer.setPaperWidth((int) this.width / 11 - 1);
                ProtocolEntry.enableLogging();
                String customTemplate = printer.invoicePrintFormCustom;
                // A non-empty custom template on the printer overrides the print form's own
                // template.
                if (customTemplate == null || customTemplate.length() == 0) {
                    txt = printForm.getTemplate();
                } else {
                    txt = customTemplate;
                }
                // Newlines are stripped, and every $IsCopyPrint$ placeholder is replaced by
                // nothing before the template is filled.
                txt = txt.replace("\n", "");
                String template = txt.replace("$IsCopyPrint$", "");
                ByteArrayMap args = new ByteArrayMap();
                args.put(PrintDataKey.OBJECT_RECEIPT, receiptObj);
                args.put(PrintDataKey.BOOL_PRINT_ADDONTEXT1, Boolean.FALSE);
                String formattedTxt = printForm.print(printer, args, template);
                this.printService.getClass();
                resultHtml = FormatHelperHTML.convertToHTML(printer, formattedTxt, false, true, 0, null, null);
            } catch (Exception e) {
                AppLogger.errorTagged("Speedy", "ReceiptDisplayInvoiceActivity.doInBackground failed with: " + String.valueOf(e.getClass()) + " " + e.getMessage());
            }
            // Restoring the original width inside the lock means later tasks never see the
            // narrowed width.
            ProtocolEntry.disableLogging();
            printer.setPaperWidth(origPaperWidth);
            ProtocolEntry.enableLogging();
        }
        return resultHtml;
    }
}
