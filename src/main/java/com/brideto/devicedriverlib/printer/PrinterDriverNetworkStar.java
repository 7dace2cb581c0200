/*
 * Drives a Star printer over the network. writeData formats markup text with the shared
 * StarFormatHelper and sends it, and kickoutDrawer reuses writeData with the drawer tag. The
 * status and drawer queries send REQUEST_STATUS and read the reply, which checkStatusResponse maps
 * onto deviceStatus. lastWriteMillis carries the time of the last paused write from one call to
 * the next.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriverNetwork;
import com.pepperm.cashbox.demo.R;
import app.cashbox.data.Printer2;
import app.files2.Utility;

import java.io.ByteArrayOutputStream;

public class PrinterDriverNetworkStar extends DeviceDriverNetwork implements PrinterDevice
{
  private final static byte[] REQUEST_STATUS = new byte[]{0x1b, 0x06, 0x01};

  private long lastWriteMillis = 0;

  public PrinterDriverNetworkStar(String deviceName)
  {
    super(deviceName);
  }

  private void checkStatusResponse(byte[] response)
  {
    // A reply shorter than 3 bytes is reported as offline, at warning level.
    if (response.length < 3)
    {
      deviceStatus.setWarning();
      deviceStatus.setResource(R.string.txt_printerDeviceStatusOffline);
    }
    else
    {
      byte status = response[2];
      // Bits are tested in this order, so the 0x20 bit of the third byte wins over 0x08; a third
      // byte of 0x28 reports cover open.
      if ((status & 0x20) > 0)
      {
        deviceStatus.setWarning();
        deviceStatus.setResource(R.string.txt_printerDeviceStatusCoverOpen);
      }
      else if ((status & 0x08) > 0)
      {
        // When bit 0x08 is set, a nonzero sixth byte selects paper end, and a reply of 3 to 5
        // bytes gives offline.
        if (response.length >= 6 && (response[5] & 0xFF) > 0)
        {
          deviceStatus.setWarning();
          deviceStatus.setResource(R.string.txt_printerDeviceStatusPaperEnd);
        }
        else
        {
          deviceStatus.setWarning();
          deviceStatus.setResource(R.string.txt_printerDeviceStatusOffline);
        }
      }
      else
      {
        deviceStatus.setInfo();
        deviceStatus.setResource(R.string.txt_printerDeviceStatusReady);
      }
    }
  }

  @Override
  public boolean isDrawerOpen(PrinterConnection printer)
  {
    ByteArrayOutputStream response = writeReadData(REQUEST_STATUS, 1, true);
    byte[] responseByteArray = response.toByteArray();
    // A short reply counts as open; otherwise bit 0x04 of the third byte decides, so 0x04 gives
    // true and 0x00 gives false.
    return responseByteArray.length < 3 || (responseByteArray[2] & 0x04) != 0x00;
  }

  @Override
  public void kickoutDrawer(PrinterConnection printer)
  {
    // Passes allowPause false so the drawer opens without waiting. If the helper has no
    // "<kickdrawer>" key, the tag text prints as plain characters.
    writeData(printer, null, "<kickdrawer>", false);
  }

  @Override
  public void writeData(PrinterConnection printer, ByteArrayMap b, String s, boolean allowPause)
  {
    // pause between two print jobs (if enabled)?
    if (printer != null)
    {
      Printer2 printerInfo = (Printer2) printer;
      if (printerInfo.printPause > 0 && allowPause)
      {
        // Sleeps only for the rest of the pause: with printPause 3 and the last write 1200 ms ago,
        // it waits 1800 ms. lastWriteMillis starts at 0, so the first job does not wait.
        long timeMillis = (System.currentTimeMillis() - lastWriteMillis);
        long sleepMillis = printerInfo.printPause * 1000 - timeMillis;
        if (sleepMillis > 0) Utility.sleepMillis(sleepMillis);
        lastWriteMillis = System.currentTimeMillis();
      }
    }
    // Runs even when printer is null; s must not be null, since format calls replace on it.
    writeReadData(StarFormatHelper.getInstance().format(printer, s).toByteArray(), 0, true);
  }

  @Override
  public void checkDeviceStatus(PrinterConnection printer)
  {
    ByteArrayOutputStream response = writeReadData(REQUEST_STATUS, 1, true);
    byte[] responseByteArray = response.toByteArray();
    checkStatusResponse(responseByteArray);
  }

}
