/*
 * Names two image printing modes, mode 0 and mode 1.
 */
package com.brideto.devicedriverlib.printer;

public enum PrinterImageMode
{
  /**
   * Mode 0.
   */
  NO_LINEFEED_AFTER_EACH_IMAGE_LINE,
  /**
   * Mode 1.
   */
  IMAGE_PRINTING_VIA_GSV0
}
