/*
 * Queues print jobs for a network kitchen display instead of writing them directly. writeData
 * rewrites receipt markup into HTML and wraps it in a PrintRequest with a random request id, the
 * receipt id and the printer name. The request is appended to printQueue, and a daemon worker
 * thread running a BackgroundTask built on this driver is triggered. Static locks shared by all
 * instances guard the queue and the running flag, and static accessors expose the queue, its lock,
 * the server-side count and the flag. getDeviceStatus reports both counts.
 */
package com.brideto.cashbox.model.devices.printer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import app.cashbox.data.Printer2;
import format.ColumnFormatter;
import app.handlers.BackgroundTask;
import app.log.AppLogger;
import app.receipt.Receipt;
import app.files2.Message2;
import app.files2.Utility;

/**
 * Treiber für Küchendisplays, an die Druckaufträge gesendet werden können.
 * Enthält die Adresse keinen Port, wird 8082 verwendet.
 * */
public class PrinterDriverNetworkKitchenDisplay extends DeviceDriver implements PrinterDevice{
    private static final int DEFAULT_HTTP_PORT = 8082;
    private static final int WORKER_THREAD_SLEEP_MILLIS = 1000;
    /**
     * Static, so one lock serializes queue access for every instance even though each instance has
     * its own list.
     */
    private static final Object PRINT_QUEUE_LOCK_OBJECT = new Object();          // Lock Object für die PrintQueue
    private static final Object WORKER_THREAD_RUNNING_LOCK_OBJECT = new Object();

    private int printServerQueueSize;                                            // Anzahl von ausstehenden Druckaufträgen des Druckservers
    private final List<PrintRequest> printQueue = new ArrayList<PrintRequest>();  // Liste aus in Arbeit befindlichen und liegen gebliebenen Druckaufträgen
    private boolean workerThreadRunning;
    private Thread workerThread;                                                 // Arbeits-Thread für Druckaufträge
    private Runnable workerThreadRunnable;                                       // Arbeits-Thread Runnable

    public PrinterDriverNetworkKitchenDisplay(String deviceAddress) {
        super(deviceAddress.contains(":") ? deviceAddress : deviceAddress + ":" + DEFAULT_HTTP_PORT);
        printServerQueueSize = 0;
        workerThreadRunning = false;
        // One Runnable is created per driver and reused for each new worker thread.
        workerThreadRunnable = new BackgroundTask(this);
    }

    private boolean isWorkerThreadRunning() {
        synchronized (WORKER_THREAD_RUNNING_LOCK_OBJECT) {
            return workerThreadRunning;
        }
    }
    private void setWorkerThreadRunning(boolean running) {
        synchronized (WORKER_THREAD_RUNNING_LOCK_OBJECT) {
            workerThreadRunning = running;
        }
    }

    /**
     * Waits once for 50 ms if a worker is still marked running, then starts a new daemon thread
     * only if the flag is clear; the flag is set before start, so the new thread counts as running
     * from the outset.
     */
    private void triggerWorkerThread() {
        AppLogger.debugSpeedy("PrinterDriverNetworkKitchenDisplay: triggerWorkerThread() called.");
        if(isWorkerThreadRunning()) {
            AppLogger.debugSpeedy("PrinterDriverNetworkKitchenDisplay: worker thread is running. Wait a bit and check again...");
            Utility.sleepMillis(50);
        }
        if(isWorkerThreadRunning()) {
            AppLogger.debugSpeedy("PrinterDriverNetworkKitchenDisplay: worker thread is still running. Do not start another worker thread.");
        } else {
            AppLogger.debugSpeedy("PrinterDriverNetworkKitchenDisplay: worker thread is NOT running. Start new thread...");
            setWorkerThreadRunning(true);
            workerThread = new Thread(workerThreadRunnable);
            workerThread.setDaemon(true);
            workerThread.start();
        }
    }

    @Override
    public void checkDeviceStatus(PrinterConnection printer) {
        // A status check only triggers the worker.
        triggerWorkerThread();
    }

    @Override
    public Message2 getDeviceStatus() {
        // Example: 2 local requests and a server count of 5 append "2/5 Druckaufträge." to the
        // status text.
        int queueSize;
        synchronized (PRINT_QUEUE_LOCK_OBJECT) {
            queueSize = printQueue.size();
        }
        final String queueInfo = queueSize + "/" + printServerQueueSize + " Druckaufträge.";

        // A copy is changed, so the stored status is left untouched, and an error is reported as a
        // warning.
        Message2 copy = super.getDeviceStatus().copy();
        copy.appendText(queueInfo);
        if (copy.isError()) {
            copy.setWarning();
            return copy;
        } else {
            return copy;
        }
    }


    @Override
    public void shutdown() {
        // Only drops waiting requests; the worker flag and thread are left as they are.
        synchronized (PRINT_QUEUE_LOCK_OBJECT) {
            AppLogger.debugSpeedy("PrinterDriverNetworkKitchenDisplay for " + getDeviceAddress() + ": shutdown driver, clear print queue (containing " + printQueue.size() + " waiting requests)");
            printQueue.clear();
        }
    }

    @Override
    public void writeData(PrinterConnection printConnection, ByteArrayMap printData, String receiptHtml, boolean calledFromDocumentTransfer) {
        // An empty receipt is not queued.
        if(receiptHtml.length() == 0) {
            // Leere Bestellung
            return;
        }

        Map<String, String> parameters = new HashMap<String, String>();
        Map<String, File> binaryParameters = new HashMap<String, File>();
        Map<String, String> headers = new HashMap<String, String>();

        List<String[]> replacements = new ArrayList<String[]>();
        final Printer2 kdsPrinter = (Printer2) printConnection;
        final int paperWidth = kdsPrinter.paperWidth;

        // Schriftgrößen auf 22 und 33 abbilden
        receiptHtml = receiptHtml.replace("<size12>", "<size22>");
        // Sizes 12, 21 and 31 become 22, and 13, 23 and 32 become 33; this must come before the
        // replacement list, which only handles sizes 22, 33 and 11.
        receiptHtml = receiptHtml.replace("</size12>", "</size22>");
        receiptHtml = receiptHtml.replace("<size13>", "<size33>");
        receiptHtml = receiptHtml.replace("</size13>", "</size33>");
        receiptHtml = receiptHtml.replace("<size21>", "<size22>");
        receiptHtml = receiptHtml.replace("</size21>", "</size22>");
        receiptHtml = receiptHtml.replace("<size23>", "<size33>");
        receiptHtml = receiptHtml.replace("</size23>", "</size33>");
        receiptHtml = receiptHtml.replace("<size31>", "<size22>");
        receiptHtml = receiptHtml.replace("</size31>", "</size22>");
        receiptHtml = receiptHtml.replace("<size32>", "<size33>");
        receiptHtml = receiptHtml.replace("</size32>", "</size33>");

        // Replacements run in list order over the whole string: cut tags are removed, newlines
        // become br, and hr becomes a dash line as wide as the paper.
        replacements.add(new String[]{"<br>", "<br>"});
        replacements.add(new String[]{"<cut>", ""});
        replacements.add(new String[]{"\n", "<br>"});

        replacements.add(new String[]{"<hr>", ColumnFormatter.fillLine(paperWidth, "-") });
        replacements.add(new String[]{"<bold>", "<b>"});
        replacements.add(new String[]{"</bold>", "</b>"});
        replacements.add(new String[]{"<left>", "<div style=\"text-align:start;\">"});
        replacements.add(new String[]{"</left>", "</div>"});
        replacements.add(new String[]{"<center>", "<div style=\"text-align:center;\">"});
        replacements.add(new String[]{"</center>", "</div>"});
        replacements.add(new String[]{"<right>", "<div style=\"text-align:end;\">"});
        replacements.add(new String[]{"</right>", "</div>"});

        // Size 33 becomes h2, size 22 becomes h3, and size 11 tags are dropped while their text
        // stays.
        replacements.add(new String[]{"<size33>", "<h2>"});
        replacements.add(new String[]{"</size33>", "</h2>"});
        replacements.add(new String[]{"<size22>", "<h3>"});
        replacements.add(new String[]{"</size22>", "</h3>"});
        replacements.add(new String[]{"<size11>", ""});
        replacements.add(new String[]{"</size11>", ""});

        // Inline JPEG data becomes a data URI image, and a qrcode tag becomes an img pointing at
        // misc/qrcode.jpg with its inner text left in place.
        replacements.add(new String[]{"<imagedata-jpg>", "<img src='data:image/jpg;base64,"} );
        replacements.add(new String[]{"</imagedata-jpg>", "' />"} );
        replacements.add(new String[]{"<qrcode>", "<img src=\"misc/qrcode.jpg\" />"} );
        replacements.add(new String[]{"</qrcode>", ""} );

        for(String[] r : replacements) {
            receiptHtml = receiptHtml.replace(r[0], r[1]);
        }
        // getBytes uses the platform default charset; the bytes go through
        // Utility.decompressString with false, and the result becomes the request's receipt data.
        byte[] rawCompressedHtml = receiptHtml.getBytes();
        String receiptId = null;
        // The receipt id stays null when printData is null or holds no receipt.
        final Receipt receipt = printData != null ? (Receipt) printData.get(PrintDataKey.OBJECT_RECEIPT) : null;
        if(receipt != null) {
            receiptId = Long.toString(receipt.receiptId);
        }
        // Request:
        String printRequestId = UUID.randomUUID().toString();
        String uncompressedReceiptData = Utility.decompressString(rawCompressedHtml, false);
        PrintRequest printRequest = new PrintRequest(kdsPrinter.paperWidth, printRequestId, receiptId, uncompressedReceiptData, kdsPrinter.name);
        // The worker is triggered while the lock is held, so other threads waiting on the queue
        // lock also wait through its possible 50 ms pause.
        synchronized (PRINT_QUEUE_LOCK_OBJECT) {
            printQueue.add(printRequest);
            AppLogger.debugSpeedy("PrinterDriverNetworkKitchenDisplay: print request added to queue. Now " + printQueue.size() + " queue entries.");
            triggerWorkerThread();
        }
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isDrawerOpen(PrinterConnection printer) {
        return false;
    }

    @Override
    public void kickoutDrawer(PrinterConnection printer) {
    }

    /**
     * Returns the live list, so callers synchronize on getPrintQueueLock while using it, as this
     * class does.
     */
    public static List getPrintQueue(PrinterDriverNetworkKitchenDisplay instance) {
        return instance.printQueue;
    }

    public static Object getPrintQueueLock() {
        return PRINT_QUEUE_LOCK_OBJECT;
    }

    /**
     * This count is set from outside the class and only shown by getDeviceStatus.
     */
    public static int getPrintServerQueueSize(PrinterDriverNetworkKitchenDisplay instance) {
        return instance.printServerQueueSize;
    }

    public static void setPrintServerQueueSize(PrinterDriverNetworkKitchenDisplay instance, int printServerQueueSize) {
        instance.printServerQueueSize = printServerQueueSize;
    }

    /**
     * Only clears the flag, so the next trigger may start a new worker; a running thread is not
     * interrupted.
     */
    public static void stopWorkerThread(PrinterDriverNetworkKitchenDisplay instance) {
        instance.setWorkerThreadRunning(false);
    }
}
