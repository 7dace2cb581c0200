/*
 * Binding callback for the Sunmi K2 external printer service. On connect, it stores the service,
 * clears the binding flag and writes every queued job. The status of each write replaces the
 * driver's device status. On disconnect, a dead binding or a null binding, it clears the service
 * reference and the binding flag. The last two also unbind and set an internal-error status.
 * Exceptions are turned into the device status by the driver's exception handler.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pepperm.cashbox.demo.R;
import com.sunmi.extprinterservice.ExtPrinterService;

import app.files2.Message2;
import app.log.AppLogger;

public final class SunmiK2ServiceConnection implements ServiceConnection {

  public final PrinterDriverNativeSunmiK2 driver;

  public SunmiK2ServiceConnection(PrinterDriverNativeSunmiK2 driver) {
    this.driver = driver;
  }


  @Override
  public final void onServiceConnected(ComponentName cn, IBinder binder) {
    try {
      ExtPrinterService service = ExtPrinterService.Stub.asInterface(binder);
      driver.printerService.set(service);
      driver.isBinding.set(false);

      // write all queued jobs to the printer
      AppLogger.warnTagged("Speedy_K2Debug",
          "PrinterDriverNativeSunmiK2.ServiceConnection.onServiceConnected: " +
              driver.printQueue.size() + " jobs in queue");
      byte[] nextJob = driver.printQueue.poll();
      // Jobs are written in poll order until the queue is empty; each write overwrites the device
      // status, so only the last job's result remains.
      while(nextJob != null) {
        driver.deviceStatus = PrinterDriverNativeSunmiK2.writeToPrinter(service, nextJob);
        nextJob = driver.printQueue.poll();
      }
    } catch(Exception ex) {
      driver.deviceStatus =
          PrinterDriverNativeSunmiK2.handleException("ServiceConnection.onServiceConnected", ex);
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName componentName) {
    driver.isBinding.set(false);
    driver.printerService.set(null);
  }

  @Override
  public final void onBindingDied(ComponentName name) {
    AppLogger.wtfTagged("Speedy",
        "PrinterDriverNativeSunmiK2.ServiceConnection.onBindingDied: binding to " + name +
            " died");
    driver.isBinding.set(false);
    driver.printerService.set(null);
    try {
      // If unbinding throws, the handler's status is stored and the internal-error message is not
      // set.
      driver.context.unbindService(this);
      Message2 message = Message2.newError();
      message.setResource(R.string.txt_internalError);
      driver.deviceStatus = message;
    } catch(Exception ex) {
      driver.deviceStatus =
          PrinterDriverNativeSunmiK2.handleException("ServiceConnection.onBindingDied", ex);
    }
  }

  @Override
  public final void onNullBinding(ComponentName name) {
    AppLogger.wtfTagged("Speedy",
        "PrinterDriverNativeSunmiK2.ServiceConnection.onNullBinding: could not bind to " + name);
    driver.isBinding.set(false);
    driver.printerService.set(null);
    try {
      driver.context.unbindService(this);
      Message2 message = Message2.newError();
      message.setResource(R.string.txt_internalError);
      driver.deviceStatus = message;
    } catch(Exception ex) {
      driver.deviceStatus =
          PrinterDriverNativeSunmiK2.handleException("ServiceConnection.onNullBinding", ex);
    }
  }
}
