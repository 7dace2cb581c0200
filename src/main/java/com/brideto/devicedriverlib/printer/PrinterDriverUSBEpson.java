/*
 * Drives an Epson printer over USB. writeData waits out the configured pause and formats the text
 * with a new EpsonFormatHelper. It then sends the bytes directly, or, in bidirectional mode,
 * surrounds the send with DLE_EOT status queries and prints only if the first query reports no
 * error. checkDLEEOTStatusResponse maps each reply onto deviceStatus, and writeData then reads
 * that status.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;
import com.pepperm.cashbox.demo.R;
import app.cashbox.data.Printer2;
import app.files2.Utility;
import appcontext.AppContext;

import java.io.ByteArrayOutputStream;

public class PrinterDriverUSBEpson extends DeviceDriverUSB implements PrinterDevice
{
  private final static byte[] DLE_EOT = new byte[]{0x10, 0x04, 0x01};

  private long lastWriteMillis = 0;

  public PrinterDriverUSBEpson(String deviceName)
  {
    super(deviceName);
  }

  private void checkDLEEOTStatusResponse(byte[] response)
  {
    // Ready only if the first byte masked with 0x93 equals 0x12 and bit 0x08 is clear. 0x16 passes
    // and 0x1E fails; an empty reply sets error.
    if (response.length > 0 && (response[0] & 0x93) == 0x12 && (response[0] & 0x08) == 0)
    {
      deviceStatus.setInfo();
      deviceStatus.setResource(R.string.txt_printerDeviceStatusReady);
    }
    else
    {
      deviceStatus.setError();
      deviceStatus.setResource(R.string.txt_printerDeviceStatusOffline);
    }
  }

  public FormatHelper getFormatHelper()
  {
    // Each call builds a new helper, so every writeData call formats with its own instance.
    return new EpsonFormatHelper();
  }

  @Override
  public boolean isDrawerOpen(PrinterConnection printer)
  {
    ByteArrayOutputStream response = writeReadData(DLE_EOT, 1, true);
    byte[] responseByteArray = response.toByteArray();
    // Any reply that fails the 0x93/0x12 check, including an empty one, reports the drawer as
    // open.
    if (responseByteArray.length > 0 && (responseByteArray[0] & 0x93) == 0x12)
    {
      // Open when bit 0x04 is clear: 0x12 gives true and 0x16 gives false.
      return (responseByteArray[0] & 0x04) != 0x04;
    }
    return true;
  }

  @Override
  public void kickoutDrawer(PrinterConnection printer)
  {
    // writeData returns at once for a null printer, so in that case nothing is sent.
    writeData(printer, null, "<kickdrawer>", false);
  }

  @Override
  public void writeData(PrinterConnection printer, ByteArrayMap b, String s, boolean allowPause)
  {
    // Empty text or a missing printer ends the call before any pause, formatting or status query.
    if (s == null || s.length() == 0 || printer == null) return;


    // pause between two print jobs (if enabled)?
    Printer2 printerInfo = (Printer2) printer;
    if (printerInfo.printPause > 0 && allowPause)
    {
      long timeMillis = (System.currentTimeMillis() - lastWriteMillis);
      long sleepMillis = printerInfo.printPause * 1000 - timeMillis;
      if (sleepMillis > 0) Utility.sleepMillis(sleepMillis);
      lastWriteMillis = System.currentTimeMillis();
    }

    // print data...
    ByteArrayOutputStream data = getFormatHelper().format(printer, s);
    // In this branch printing leaves deviceStatus unchanged.
    if (!printerInfo.bidirectionalEnabled)
    {
      writeReadData(data.toByteArray(), 0, true);
    }
    else
    {
      // Statusabfrage vor dem eigentlichen Drucken
      ByteArrayOutputStream response = writeReadData(DLE_EOT, 1, true);
      byte[] responseByteArray = response.toByteArray();
      checkDLEEOTStatusResponse(responseByteArray);
      // If the first query reports an error, the formatted data is not sent.
      if (!deviceStatus.isError())
      {
        writeReadData(data.toByteArray(), 0, true);
        // Statusabfrage zur Bestätigung
        response = writeReadData(DLE_EOT, 1, true);
        responseByteArray = response.toByteArray();
        checkDLEEOTStatusResponse(responseByteArray);
        // A failure after printing adds two line breaks and the hint text after the status
        // message.
        if (deviceStatus.isError())
        {
          deviceStatus.appendNewline();
          deviceStatus.appendNewline();
          deviceStatus.appendText(AppContext.context.getContext().getString(R.string.txt_printerDeviceStatusHint));
        }
      }
    }
  }

  @Override
  public void checkDeviceStatus(PrinterConnection printer)
  {
    ByteArrayOutputStream response = writeReadData(DLE_EOT, 1, true);
    byte[] responseByteArray = response.toByteArray();
    checkDLEEOTStatusResponse(responseByteArray);
  }

}
