/*
 * Printer callback that only logs failures; the string and exception callbacks ignore their input.
 */
package com.brideto.cashbox.model.devices.printer;

import app.log.AppLogger;
import printer.aidl.PrinterCallbackStub;

public final class PrintResultListener extends PrinterCallbackStub {

  @Override
  public final void onRunResult(boolean isSuccess) {
    if(!isSuccess)
      AppLogger.wtf("PrinterDriverNativeIminV2.writeData: printing failed with unknown error.");
  }

  @Override
  public final void onReturnString(String result) {
  }

  @Override
  public final void onRaiseException(int code, String msg) {
  }

  @Override
  public final void onPrintResult(int code, String msg) {
    // Only code 1 counts as success; any other status is logged together with its message.
    if(code != 1)
      AppLogger.wtf(
          "PrinterDriverNativeIminV2.writeData: printing failed with status " + code + " (" + msg +
              ").");
  }
}
