/*
 * Renders an HTML string to a bitmap in the background and hands it to an external print service.
 * doInBackground waits out the minimum spacing since the last print, renders at a fixed width of
 * 384 pixels and checks the bitmap. It then binds to the service by explicit component, and
 * PrintServiceConnection sends the bitmap once the binding is up. Every path returns null;
 * failures show only in the log and, for a failed bind, in the driver's status code.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.pos.proxy.PrinterHandler;
import app.helper.DbUtility;
import app.files2.Message2;
import app.files2.Utility;
import app.log.AppLogger;

import java.util.ArrayList;

/**
 * Rendert HTML als Bitmap und übergibt es dem Druckdienst des Terminals.
 */
public final class PrintBitmapTask extends AsyncTask {
    public final Context context;

    public final PrinterDriverNativeA920 printer;

    public final String html;

    public final int    bitmapWidth;

    public final int    threshold;

    /** Mindestabstand zwischen zwei Drucken in Sekunden */
    public final int    delaySeconds;

    /** Handler für die Antworten des Druckdienstes. */
    public PrinterHandler replyHandler;

    /** Zeitpunkt des letzten Drucks in Millisekunden. */
    public long         lastPrintTime = 0L;

    public PrintBitmapTask(PrinterDriverNativeA920 driver, Context context, String html, int delaySeconds) {
        this.printer = driver;
        this.context     = context;
        this.html        = html;
        this.bitmapWidth = 384;
        this.threshold   = 127;
        this.replyHandler = null;
        this.delaySeconds = delaySeconds;
    }

    @Override
    public final Object doInBackground(Object[] voids) {
        final PrinterDriverNativeA920 driver = this.printer;
        if (this.html == null || this.html.length() == 0) {
            AppLogger.errorTagged("Speedy", "PrinterDriverNativeA920.writeData: generated html is NULL or empty!");
            return null;
        }
        // Mindestabstand zum letzten Druck einhalten
        if (this.delaySeconds > 0) {
            // Example: delaySeconds 3 and a last print 1200 ms ago give 1200 - 3000 = -1800, so
            // the task sleeps 1800 ms. While lastPrintTime is still 0, the difference is large and
            // positive, and no wait happens.
            long sleep = System.currentTimeMillis() - this.lastPrintTime - this.delaySeconds * 1000;
            if (sleep < 0) {
                Utility.sleepMillis(-sleep);
            }
            // lastPrintTime belongs to this task instance and is set after the wait, before
            // rendering.
            this.lastPrintTime = System.currentTimeMillis();
        }

        Bitmap bitmap;
        try {
            Context appContext = DbUtility.appContext;
            g3.u_2 htmlContent = new g3.u_2(5, false);
            htmlContent.i = new ArrayList<>();
            htmlContent.s = "html2bitmap://android_asset/";
            htmlContent.t = this.html;
            bitmap = new g3.b_2(appContext, htmlContent, this.bitmapWidth, this.threshold).e();
        } catch (Exception ex) {
            AppLogger.wtfTagged("Speedy", "PrinterDriverNativeA920.writeData: " + ex.getClass().toString() + " " + ex.getMessage());
            Message2 currentStatus = driver.deviceStatus;
            Message2 errorStatus = Message2.newError();
            aavax.xml.stream.a_2.t(ex, new StringBuilder(), " ", errorStatus);
            return null;
        }

        // A null or zero-sized bitmap ends the task before any service binding.
        if (bitmap == null) {
            AppLogger.errorTagged("Speedy", "PrinterDriverNativeA920.writeData: generated bitmap is NULL!");
            return null;
        } else if (bitmap.getHeight() == 0 || bitmap.getWidth() == 0) {
            AppLogger.errorTagged("Speedy", "PrinterDriverNativeA920.writeData: generated bitmap is empty!");
            return null;
        }

        Intent intent = new Intent();
        intent.setComponent(new ComponentName ("de.ccv.payment.printservice", "de.ccv.payment.printservice.DirectPrintService"));
        ServiceConnection serviceConnection = new PrintServiceConnection(this, bitmap);
        // If binding fails, the connection is unbound and the driver receives status code 999. If
        // it succeeds, the connection callback sends the bitmap.
        if (!context.bindService(intent, serviceConnection, 1)) {
            AppLogger.wtfTagged("Speedy", "PrinterDriverNativeA920.doInBackground: failed to bind service!!");
            context.unbindService(serviceConnection);
            PrinterDriverNativeA920.applyPrinterStatusCode(driver, 999);
        }
        return null;
    }
}
