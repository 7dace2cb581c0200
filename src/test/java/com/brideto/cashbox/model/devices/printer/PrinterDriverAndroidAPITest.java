/*
 * Sends the printer test to the Android print driver through the printers screen, then drives the
 * print adapter as the host would. A shadow of PrintManager stores the adapter given to print. The
 * test first lays the document out on A4 and expects one page. It then writes the document to a
 * temp file and counts its pages with PDFBox.
 */
package com.brideto.cashbox.model.devices.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import app.settings3.SettingKey;
import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.main.AppStarter;
import com.brideto.cashbox.view.printers.PrintersActivity;
import com.brideto.cashbox.view.printers.PrintersActivityTest;
import com.pepperm.cashbox.demo.R;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Printing through Android's print framework: the printer test becomes a one-page PDF. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = PrinterDriverAndroidAPITest.PrintFramework.class)
public class PrinterDriverAndroidAPITest {

    /** The host's print framework, which Robolectric lacks: it takes the job's document adapter. */
    @Implements(PrintManager.class)
    public static class PrintFramework {
        /**
         * Static, so the test method can read what the shadow stored. It stays null until print is
         * called.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            // No PrintJob is returned; the test relies only on the captured adapter.
            return null;
        }
    }

    @Before
    public void startApp() throws Exception {
        AppStarter.start();
    }

    @After
    public void leaveNoUnfinishedStart() {
        // Clears the started flag set by AppStarter.start, so the next test starts the app fresh.
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void printerTestOnTheAndroidPrinterIsAOnePagePdf() throws Exception {
        PrintersActivity printers = Robolectric.buildActivity(PrintersActivity.class).setup().get();
        PrintersActivityTest.pickDriver(printers, PrinterDriverType.ANDROID_API);
        UserTouch.click(printers.findViewById(R.id.printerSendTestDataBtn));

        // The click may start other activities first. The loop skips them until the HelperActivity
        // intent; if the queue runs out, job is null and the assert fails.
        Intent job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (job != null && !PrinterDriverAndroidAPI.HelperActivity.class.getName().equals(job.getComponent().getClassName())) {
            job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(job);
        // The helper must be set up before the adapter is read: the assert below expects print to
        // have run by then.
        Robolectric.buildActivity(PrinterDriverAndroidAPI.HelperActivity.class, job).setup();
        PrintDocumentAdapter adapter = PrintFramework.adapter;
        assertNotNull(adapter);

        PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
        // Lays the document out for A4 with no previous attributes. The callback stores the info,
        // and the assert below requires it to have been called before onLayout returns.
        adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(),
                new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        laidOut[0] = info;
                    }
                }, new Bundle());
        assertNotNull(laidOut[0]);
        assertEquals(1, laidOut[0].getPageCount());

        File pdf = File.createTempFile("print", ".pdf");
        pdf.deleteOnExit();
        // the adapter's stream closes the descriptor (closing it here again needs java.io opened)
        ParcelFileDescriptor out = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE);
        // The empty callback ignores the write result. The written file is checked instead, so
        // onWrite must have finished writing when it returns.
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, out, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                });
        // try-with-resources closes the PDF after the page count is read.
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(1, document.getNumberOfPages());
        }
    }
}
