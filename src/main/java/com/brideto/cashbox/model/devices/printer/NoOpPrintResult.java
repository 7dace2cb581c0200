/*
 * Print result callback that ignores every result code and message.
 */
package com.brideto.cashbox.model.devices.printer;

import com.sunmi.printerx.api.PrintResult;

public final class NoOpPrintResult extends PrintResult {
  @Override
  public final void onResult(int code, String msg) {
  }
}
