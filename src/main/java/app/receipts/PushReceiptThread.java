/*
 * Archives a receipt as a PDF document on a background thread. It checks prerequisites, builds a
 * readable file name and creates a public receipt document record. It then renders the receipt to
 * a temporary PDF in the cache directory, copies that file into the document and deletes it. Each
 * path that returns normally makes one onResult call keyed by the receipt UUID.
 */
package app.receipts;

import java.io.File;

import app.async.ReceiptStatus;
import app.cashbox.data.Document2;
import app.files2.FileHelper;
import app.files2.Message2;
import app.files2.Utility;
import app.group.User;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.Receipt;
import app.settings3.EntityType;
import app.settings3.SettingKey;

import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptDriverInternalArchive;
import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import com.brideto.cashbox.model.devices.printer.PdfPrinterConfig;
import com.brideto.cashbox.model.devices.printer.PrintManager2;
import com.pepperm.cashbox.demo.R;

public final class PushReceiptThread extends Thread {

    public final Receipt receipt;
    public final MultiPurposeCallback printer;
    public final boolean printOpen;

    public PushReceiptThread(Receipt receipt, boolean printOpen, MultiPurposeCallback statusCallback) {
        this.receipt = receipt;
        this.printer = statusCallback;
        this.printOpen = printOpen;
    }

    @Override public void run() {
        // A non-null message means the receipt cannot be archived, so it is reported as the result
        // and nothing is created.
        Message2 m = DigitalReceiptDriverInternalArchive.prerequisitesFor(receipt);
        if (m != null) {
            printer.onResult(m, receipt.receiptUuid);
            return;
        }

        final File tmpFile;
        File pdfFile = null;
        {
            // the company name is only put in front of the file name if it is not blank
            String companyName = SettingKey.COMPANY_NAME.getValue();
            String companyPrefix = "";
            // Walks the name by code point, so surrogate pairs are tested as one character. The
            // prefix is added at the first non-whitespace code point, so a name made only of
            // spaces gets no prefix.
            for (int offset = 0; offset < companyName.length(); ) {
                int codePoint = companyName.codePointAt(offset);
                if (!Character.isWhitespace(codePoint)) {
                    companyPrefix = SettingKey.COMPANY_NAME.getValue() + " ";
                    break;
                }
                offset += Character.charCount(codePoint);
            }
            // For company Cafe, cashbox Till 1 and receipt 42, this gives Cafe Till 1, the receipt
            // label, 42, the dated label and the formatted date, separated by spaces.
            String filename = companyPrefix + receipt.getCashboxName() + " " +
                    DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt) + " " + receipt.getReceiptNumber() + " " +
                    DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_dated) + " " + Utility.formatDateTimeOrNull(receipt.receiptDateTime, Utility.dotDate, false);
            filename = Utility.truncateText(100, filename, null); // make sure the file name is not too long

            Document2 doc = Document2.create(1, receipt.receiptId, filename, "pdf", "", EntityType.RECEIPT);
            doc.isPublic = true;
            doc.changedUserId = User.currentUser().userId;
            doc.toggleState();

            // The temp file is named from the receipt id alone, while the readable name is kept on
            // the document.
            tmpFile = new File(DbUtility.appContext.getCacheDir(), FileHelper.sanitizeFileName("receipt_" + receipt.receiptId) + ".pdf");
            PdfPrinterConfig localPrinter = new PdfPrinterConfig();
            localPrinter.type = "file";
            localPrinter.directory = tmpFile.getParent();
            localPrinter.filename = tmpFile.getName();
            // Only a receipt whose status is OPEN is rendered as an open transaction. printOpen is
            // passed through separately.
            boolean transactionOpen = receipt.status == ReceiptStatus.OPEN;
            PrintManager2.printToPdf(receipt, transactionOpen, localPrinter, printOpen);

            // The outcome comes from PrintManager2's shared lastStatus, so it describes this
            // render only when read straight after printToPdf.
            Message2 printerStatus = PrintManager2.lastStatus;
            if (!printerStatus.isInfo()) {
                AppLogger.wtfTagged("Speedy", "DigitalReceiptDriverInternalArchive.createReceiptPdf: Could not create PDF file. " + printerStatus.text);

                // A failed render may leave a partial file. It is removed, pdfFile stays null, and
                // the error result below is sent.
                if (tmpFile.exists()) {
                    if (!tmpFile.delete()) {
                        AppLogger.error("DigitalReceiptDriverInternalArchive.createReceiptPdf: could not delete cached PDF file");
                    }
                }
            } else {
                pdfFile = tmpFile;
            }
            if (pdfFile != null && pdfFile.exists()) {
                // Content is copied into the document before the temp file is deleted. A failed
                // delete is only logged, and OK is still reported.
                doc.setContentFromFile(pdfFile);
                if (!pdfFile.delete()) {
                    AppLogger.error("DigitalReceiptDriverInternalArchive.PushReceiptThread: deletion of temp file " + pdfFile.getAbsolutePath() + " failed");
                }
                AppLogger.warn("DigitalReceiptDriverInternalArchive.PushReceiptThread done");
                printer.onResult(Message2.OK, receipt.receiptUuid);
            } else {
                printer.onResult(Message2.newError(), receipt.receiptUuid);
            }
        }
    }
}
