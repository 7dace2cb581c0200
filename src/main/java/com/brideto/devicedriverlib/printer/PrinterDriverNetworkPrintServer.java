/*
 * Hands print work to a background NetworkPrintWorker thread instead of talking to the device
 * directly. connect() starts a daemon worker for the address whenever none is alive, and the
 * status, drawer and write methods call it first so workerThread is set. Jobs are formatted into
 * PrintJob objects and put on the worker's queue, while drawer and device status are read from
 * values the worker keeps. shutdown() stops the worker and drops queued jobs; a later call starts
 * a fresh one.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.cashbox.data.Printer2;
import app.log.AppLogger;
import app.files2.Message2;
import app.files2.Utility;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class PrinterDriverNetworkPrintServer extends DeviceDriver implements PrinterDevice {
    
    NetworkPrintWorker workerThread = null;
    
    public PrinterDriverNetworkPrintServer(String address) {
        super(address);
    }
    
    private void connect() {
        // A worker that has ended is replaced too, so the next call restarts it.
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new NetworkPrintWorker(getDeviceAddress());
            workerThread.setDaemon(true);
            workerThread.setName("PrintServerEscDaemon");
            workerThread.start();
        }
    }
    
    @Override
    public void checkDeviceStatus(PrinterConnection printer) {
        connect();
        
        // Empty content marks this job as a status request rather than a print.
        PrintJob job = new PrintJob(UUID.randomUUID().toString(), "", ((Printer2) printer).name);
        boolean added;
        // Holding queueLock keeps the emptiness check and enqueue together, so shutdown cannot
        // clear the queue between them.
        synchronized (workerThread.queueLock) {
            // a status request is only queued when no other job is waiting
            if (workerThread.printQueue.isEmpty()) {
                added = workerThread.enqueue(job);
            } else {
                // A waiting job counts as success, so no queue-full warning is logged.
                added = true;
            }
        }
        if (!added) {
            AppLogger.wtfTagged("Speedy",
                    "PrinterDriverNetworkPrintServer.checkDeviceStatus: Could not add print job to queue, queue full.");
        }
    }
    
    /**
     * Overridden by subclasses that need another command set.
     */
    public FormatHelper getFormatHelper() {
        return EpsonFormatHelper.getInstance();
    }
    
    @Override
    public boolean isDrawerOpen(PrinterConnection printer) {
        connect();
        return workerThread.drawerOpen.get();
    }
    
    @Override
    public void kickoutDrawer(PrinterConnection printer) {
        connect();
        writeData(printer, null, "<kickdrawer>", false);
    }
    
    @Override
    public Message2 getDeviceStatus() {
        connect();
        // Copies the worker's latest status into the inherited field before returning it.
        deviceStatus = workerThread.deviceStatus.get();
        return deviceStatus;
    }
    
    @Override
    public void writeData(PrinterConnection printer, ByteArrayMap byteMap, String content, boolean throttle) {
        connect();
        if (content.length() == 0) {
            return;
        }
        
        FormatHelper formatHelper = getFormatHelper();
        ByteArrayOutputStream bytes = formatHelper.format(printer, content);
        
        PrintJob job = new PrintJob(UUID.randomUUID().toString(),
                Utility.decompressString(bytes.toByteArray(), false), ((Printer2) printer).name);
        if (!workerThread.enqueue(job)) {
            AppLogger.wtfTagged("Speedy",
                    "PrinterDriverNetworkPrintServer.writeData: Could not add print job to queue, queue full.");
        }
    }
    
    @Override
    public void disconnect() {
    }
    
    @Override
    public void shutdown() {
        if (workerThread != null) {
            // Cleared before notifyAll and interrupt, so the woken worker sees that it should
            // stop.
            workerThread.running.set(false);
            
            int jobsCount;
            synchronized (workerThread.queueLock) {
                jobsCount = workerThread.printQueue.size();
                workerThread.printQueue.clear();
                workerThread.queueLock.notifyAll();
            }
            AppLogger.debugSpeedy("PrinterDriverNetworkPrintServer for " + workerThread.serverAddress
                    + ": shutdown driver, clear print queue (containing " + jobsCount + " waiting requests)");
            workerThread.interrupt();
            // Dropping the reference lets connect() create a new worker later.
            workerThread = null;
        }
    }
    
    private static final int SERVER_POLL_PERIOD_SHORT_MS = 1000;
    private static final int SERVER_POLL_PERIOD_DEFAULT_MS = 2000;

}
