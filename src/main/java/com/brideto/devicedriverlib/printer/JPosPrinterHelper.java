/*
 * Drives a printer and two cash drawers through BaseJposControl objects on behalf of a
 * PrinterDriverNativeJPos. connect() opens the printer, then both drawers, marks the parent
 * CONNECTED with an info status and flushes any print data that arrived earlier. printData()
 * queues its input while no printer control exists and otherwise sends the text to the printer
 * service. disconnect() closes every control and clears them, so printData() queues again until
 * the next connect().
 */
package com.brideto.devicedriverlib.printer;

import android.os.RemoteException;

import app.files2.Message2;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.pos.proxy.IPosPrinter;
import app.pos.proxy.PosPrinterProxy;
import jaldaza.control.BaseJposControl;
import jaldaza.control.JposException;

import java.util.ArrayList;

public final class JPosPrinterHelper {
    public final PrinterDriverNativeJPos nativePrinter;
    /**
     * Null means printData() queues. connect() assigns it before open(), so it stays non-null even
     * when open() throws.
     */
    public BaseJposControl printerConnection;
    public BaseJposControl cashDrawerPrinter;
    public BaseJposControl dockingCashDrawer;
    /**
     * Print data received while printerConnection is null; connect() flushes it at its end, in
     * arrival order.
     */
    public final ArrayList<String> pendingPrintData;

    public JPosPrinterHelper(PrinterDriverNativeJPos parent) {
        this.nativePrinter = parent;
        this.printerConnection = null;
        this.cashDrawerPrinter = null;
        this.dockingCashDrawer = null;
        this.pendingPrintData = new ArrayList<>();
    }

    public final void connect() {
        AppLogger.warnTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: onComplete...");

        BaseJposControl printer;
        JposException ex;
        try {
            printer = new BaseJposControl(1);
            // lazily create the shared connector instance
            if (LegacyClipData.instance == null) {
                LegacyClipData inst = new LegacyClipData(1);
                inst.entries = new ArrayList();
                inst.owner = null;
                inst.label = null;
                LegacyClipData.instance = inst;
            }

            // Every printer control created by connect() uses the same static connector, which is
            // built on the first connect and reused afterwards.
            printer.connector = LegacyClipData.instance;
            this.printerConnection = printer;
            this.printerConnection.open("HPEngageOnePrimePrinter");
            this.printerConnection.setOption(1000);
            this.printerConnection.setFreeze(true);
        } catch (JposException ex1) {
            ex = ex1;
            AppLogger.warnTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: printer connect exception: " + ex.errorCode + " " + JposException.class.toString() + " " + ex.getMessage());
        }

        // The drawers are opened in a separate try, so a printer failure does not stop them. If
        // the first drawer fails, the docking drawer is not opened and keeps its previous value,
        // null at first.
        try {
            this.cashDrawerPrinter = new BaseJposControl(0);
            this.cashDrawerPrinter.open("CashDrawerHPEngageOnePrimePrinter-1");
            this.cashDrawerPrinter.setOption(1000);
            this.cashDrawerPrinter.setFreeze(true);
            this.dockingCashDrawer = new BaseJposControl(0);
            this.dockingCashDrawer.open("HP_CashDrawerPort-1");
            this.dockingCashDrawer.setOption(1000);
            this.dockingCashDrawer.setFreeze(true);
        } catch (JposException ex1) {
            ex = ex1;
            AppLogger.warnTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: cashdrawerOnDockingStation connect exception: " + ex.errorCode + " " + JposException.class.toString() + " " + ex.getMessage());
        }

        // This is reached whichever opens failed, so the parent is marked CONNECTED and given an
        // info status even after logged exceptions.
        nativePrinter.state = ConnectionState.CONNECTED;
        nativePrinter.deviceStatus = Message2.newInfo();
        AppLogger.warnTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: connected!");

        // Replays queued data in order; the queue is cleared only after every entry has been
        // passed to printData().
        for (int i = 0; i < this.pendingPrintData.size(); i++) {
            printData(this.pendingPrintData.get(i));
        }
        this.pendingPrintData.clear();
    }

    public final void printData(String data) {
        try {
            if (this.printerConnection == null) {
                AppLogger.debugSpeedy("PrinterDriverNativeHPEngage.JPosHelper: printer not connected yet. Put print data to queue");
                this.pendingPrintData.add(data);
            } else {

                // The text sent is ESC, '|', the decimal length of data, 'E' and then data, so
                // "ABC" becomes ESC|3EABC. The length counts Java chars.
                String text = "\u001b|" + data.length() + "E" + data;
                // Both service calls need the control to be connected. connected is checked again
                // before the second call, and a closed control raises the not-opened error.
                if (this.printerConnection.connected) {
                    try {
                        ((PosPrinterProxy) (IPosPrinter) printerConnection.getService()).setText(printerConnection.handle, text);
                    } catch (RemoteException | SecurityException e) {
                        // Remote and security failures are converted by DbUtility.toErrorResult;
                        // any other exception becomes a device-service error.
                        throw DbUtility.toErrorResult(e);
                    } catch (Exception e) {
                        throw DbUtility.deviceServiceError();
                    }

                    if (this.printerConnection.connected) {
                        try {
                            ((PosPrinterProxy) (IPosPrinter) printerConnection.getService()).setTimeout(printerConnection.handle);
                        } catch (RemoteException | SecurityException e) {
                            throw DbUtility.toErrorResult(e);
                        } catch (Exception e) {
                            throw DbUtility.deviceServiceError();
                        }
                    } else {
                        throw DbUtility.controlNotOpenedError();
                    }
                } else {
                    throw DbUtility.controlNotOpenedError();
                }
            }
        } catch (JposException e) {
            // JposException errors from either path end here and are only logged. Callers of
            // printData() get no signal of a failed print, and the data is not requeued.
            AppLogger.errorTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: print exception: " + e.errorCode + " " + JposException.class.toString() + " " + e.getMessage());
        }
    }

    /**
     * Closes the printer and both drawer controls. A control that fails to close is logged and
     * dropped all the same, so print data after this call is queued until the next connect().
     */
    public final void disconnect() {
        BaseJposControl[] controls = {this.printerConnection, this.cashDrawerPrinter, this.dockingCashDrawer};
        for (BaseJposControl control : controls) {
            if (control != null) {
                try {
                    control.close();
                } catch (JposException ex) {
                    AppLogger.warnTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: disconnect exception: " + ex.errorCode + " " + ex.getMessage());
                }
            }
        }
        this.printerConnection = null;
        this.cashDrawerPrinter = null;
        this.dockingCashDrawer = null;
    }
}
