/*
 * Finishes printer setup for the iMin V2 driver. When the printer service returns the model
 * string, the model is stored, the connection is marked ready and the jobs queued during binding
 * are handed to the main thread. The exception callback only logs and clears the binding flag,
 * without setting the connected flag.
 */
package com.brideto.cashbox.model.devices.printer;

import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;

import app.settings3.LicenseManager;
import app.cashbox.data.Printer2;
import app.log.AppLogger;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import printer.aidl.PrinterCallbackStub;

public final class PrinterInitListener extends PrinterCallbackStub {
  public final PrinterConnection target;
  public final PrinterDriverNativeIminV2 driver;

  public PrinterInitListener(PrinterDriverNativeIminV2 driver, PrinterConnection printerConnection) {
    this.driver = driver;
    this.target = printerConnection;
  }

  @Override
  public final void onRunResult(boolean isSuccess) {
  }

  @Override
  public final void onReturnString(String printerModel) {
    // A null model is stored as an empty string.
    PrinterDriverNativeIminV2.getPrinterModel(driver).set(printerModel != null ? printerModel : "");
    // The paper width reaches the connection only when the licensed count is exactly 3 and the
    // driver reports a width other than -1; the cast requires the connection to be a Printer2.
    if(target != null && LicenseManager.getLicensedCount() == 3) {
      int w = PrinterDriverNativeIminV2.getPrinterWidth(driver);
      if(w != -1)
        ((Printer2) target).setPaperWidth(w);
    }
    PrinterDriverNativeIminV2.getConnectedFlag(driver).set(true);
    PrinterDriverNativeIminV2.getBindingFlag(driver).set(false);
    // if there are open jobs in the queue, process them on the UI thread
    Handler handler = new Handler(Looper.getMainLooper());
    // The queue's lock is held while draining; each job is removed before it is posted, so a job
    // is posted once.
    synchronized(PrinterDriverNativeIminV2.getJobQueue(driver)) {
      Iterator<Runnable> iterator = PrinterDriverNativeIminV2.getJobQueue(driver).iterator();
      while(iterator.hasNext()) {
        Runnable job = iterator.next();
        iterator.remove();
        handler.post(job);
      }
    }
  }

  @Override
  public final void onRaiseException(int code, String msg) {
    AppLogger.wtf(
        "PrinterDriverNativeIminV2.determinePrinterModelAndFinishInit: error " + code + " (" + msg +
            ").");
    PrinterDriverNativeIminV2.getBindingFlag(driver).set(false);
  }

  @Override
  public final void onPrintResult(int code, String msg) {
  }
}
