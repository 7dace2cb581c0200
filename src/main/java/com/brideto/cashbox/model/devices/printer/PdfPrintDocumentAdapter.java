/*
 * Feeds a PDF built by PdfFileHelper into the Android print framework. onLayout generates the
 * document with a translated page label, counts its pages from the PDF page tree and reports the
 * count to the framework. onWrite then saves that same document into the descriptor the framework
 * supplies. onFinish closes the writer and finishes the helper activity. The pdfWriter field
 * carries the document from onLayout to onWrite, so onWrite depends on a layout having set it.
 */
package com.brideto.cashbox.model.devices.printer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.pepperm.cashbox.demo.R;

import app.files.PdfFileHelper;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import app.log.AppLogger;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;

public final class PdfPrintDocumentAdapter extends PrintDocumentAdapter {
    public final String title;

    public final int copies;

    public PdfFileHelper pdfWriter;

    /**
     * Held weakly so that the adapter does not keep the activity alive. A cleared reference makes
     * onLayout report cancellation and makes onFinish skip finishing.
     */
    public final WeakReference activityRef;

    public PdfPrintDocumentAdapter(String title, int copies, PrinterDriverAndroidAPI.HelperActivity activity) {
        this.title = title;
        this.copies = copies;
        this.activityRef = new WeakReference(activity);
    }

    @Override
    public final void onFinish() {
        super.onFinish();
        if (this.pdfWriter != null) {
            this.pdfWriter.close2();
            this.pdfWriter = null;
        }
        Activity activity = (Activity)this.activityRef.get();
        if (activity != null) {
            activity.finish();
        }

    }

    @Override
    public final void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        Context activity = (Activity)this.activityRef.get();
        // Layout proceeds only when not cancelled and while the activity still exists; otherwise
        // the framework is told the layout was cancelled.
        if (!cancellationSignal.isCanceled() && activity != null) {
            // Each layout pass creates a new writer, so a re-layout replaces the document built by
            // the previous pass.
            this.pdfWriter = new PdfFileHelper(activity.getApplicationContext(), false);
            // $CurrPageNumber$ and $TotalPageNumber$ stay as literal markers in the label handed
            // to writePdf, between the translated words for page and of.
            String pageLabel = activity.getString(R.string.lbl_page) + " $CurrPageNumber$ " + activity.getString(R.string.lbl_of) + " $TotalPageNumber$";
            try {
                this.pdfWriter.writePdf(null, this.title, pageLabel, this.copies);
            } catch (Exception e) {
                AppLogger.wtfException("PrinterDriverAndroidAPI.PdfPrintDocumentAdapter.onLayout: writePdf failed.", e);
                callback.onLayoutFailed("PDF generation failed");
                return;
            }

            int pageNumber = 0;
            PDDocument document = this.pdfWriter.document;
            if (document != null) {
                // The page count comes from the /Count entry of the catalog's /Pages dictionary. A
                // missing dictionary throws IllegalArgumentException out of onLayout.
                COSDictionary pagesRoot = (COSDictionary) document.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.PAGES);
                new HashSet<>();
                if (pagesRoot == null) {
                    throw new IllegalArgumentException("page tree root cannot be null");
                }
                // Einzelne Seite statt Seitenbaum: in einen Baum mit genau einem Kind einbetten
                if (COSName.PAGE.equals(pagesRoot.getDictionaryObject(COSName.TYPE))) {
                    COSArray kids = new COSArray();
                    kids.add(pagesRoot);
                    pagesRoot = new COSDictionary();
                    pagesRoot.setItem(COSName.KIDS, kids);
                    pagesRoot.setInt(COSName.COUNT, 1);
                }
                // getInt returns 0 when /Count is absent, which leads to the failure branch below.
                pageNumber = pagesRoot.getInt(COSName.COUNT, null, 0);
            }

            if (pageNumber > 0) {
                PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder("output.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT);
                // The count is computed a second time in the same way, so for the unchanged
                // document it equals pageNumber.
                int computedPageCount = 0;
                document = this.pdfWriter.document;
                if (document != null) {
                    COSDictionary pagesRoot = (COSDictionary) document.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.PAGES);
                    new HashSet<>();
                    if (pagesRoot == null) {
                        throw new IllegalArgumentException("page tree root cannot be null");
                    }
                    if (COSName.PAGE.equals(pagesRoot.getDictionaryObject(COSName.TYPE))) {
                        COSArray kids = new COSArray();
                        kids.add(pagesRoot);
                        pagesRoot = new COSDictionary();
                        pagesRoot.setItem(COSName.KIDS, kids);
                        pagesRoot.setInt(COSName.COUNT, 1);
                    }
                    computedPageCount = pagesRoot.getInt(COSName.COUNT, null, 0);
                }

                PrintDocumentInfo info = builder
                        .setPageCount(computedPageCount)
                        .build();
                // Passing true tells the framework the content changed, so it requests a fresh
                // onWrite.
                callback.onLayoutFinished(info, true);
            } else {
                AppLogger.error("PrinterDriverAndroidAPI.PdfPrintDocumentAdapter.onLayout: page number is 0!");
                callback.onLayoutFailed("Page count is zero.");
            }
        } else {
            callback.onLayoutCancelled();
        }
    }

    @Override
    public final void onWrite(PageRange[] pageRange, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // The whole document is written whatever pages were requested, and the requested ranges
        // are reported back as written. Try-with-resources closes the stream on both paths.
        FileDescriptor fd = destination.getFileDescriptor();
        try (FileOutputStream os = new FileOutputStream(fd)) {
            this.pdfWriter.save(os);
            callback.onWriteFinished(pageRange);
        } catch (IOException e) {
            AppLogger.errorException("PrinterDriverAndroidAPI.PdfPrintDocumentAdapter.onWrite: writing file failed.", e);
            callback.onWriteFailed("Could not write document to file.");
        }
    }
}
