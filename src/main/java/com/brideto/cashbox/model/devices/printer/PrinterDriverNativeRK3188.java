/*
 * Drives a receipt printer over a fixed serial device at 9600 baud, writing raw bytes and reading
 * replies that a separate ReadThread collects into a shared byte buffer. Every public operation
 * calls connect(false) first, which opens the port and its streams once and starts the reader
 * thread; later calls reuse them until disconnect or a forced reconnect. Writes go through
 * writeInternal and reads through readData, and both turn exceptions into an error deviceStatus
 * instead of throwing, so checkDeviceStatus and isDrawerOpen check the status after each step.
 * Printing formats text with EpsonFormatHelper and can pause between unbuffered jobs.
 */
package com.brideto.cashbox.model.devices.printer;

import android_serialport_api.SerialPort;

import app.cashbox.data.Printer2;
import app.files2.Message2;
import app.files2.Utility;
import app.log.AppLogger;
import aavax.xml.stream.a_2;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import com.pepperm.cashbox.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterDriverNativeRK3188 extends DeviceDriver implements PrinterDevice {
  private static final int READ_TIMEOUT_SECS = 3;
  private static final byte[] DLE_EOT = {16, 4, 1};

  /**
   * Static, so one lock is shared by every driver instance; readData copies and resets the buffer
   * only while holding it.
   */
  private static final Object dataReceiveBufferLockObject = new Object();

  /**
   * Time of the last paced write in writeData; starting at 0 means the first paced write does not
   * wait.
   */
  private long lastWriteMillis = 0L;

  private final String COM_PORT = "/dev/ttySAC1";
  private final int COM_BAUD_RATE = 9600;
  /**
   * Set only when connect ends with both streams open and cleared by disconnect; while true,
   * connect(false) returns at once.
   */
  private boolean isConnected = false;

  private SerialPort serialPort = null;
  private OutputStream serialOutStream = null;
  private InputStream serialInStream = null;
  private ByteArrayOutputStream dataReceiveBuffer = new ByteArrayOutputStream();

  protected ReadThread readThread = null;


  public PrinterDriverNativeRK3188(String address) {
    super(address);
  }

  /**
   * These static accessors hand the instance's buffer, input stream and lock to other classes;
   * code that fills the buffer must synchronize on the same lock so its writes do not interleave
   * with readData's copy-and-reset.
   */
  public static ByteArrayOutputStream getDataReceiveBuffer(PrinterDriverNativeRK3188 driver) {
    return driver.dataReceiveBuffer;
  }

  public static InputStream getSerialInStream(PrinterDriverNativeRK3188 driver) {
    return driver.serialInStream;
  }

  public static Object getDataReceiveBufferLockObject() {
    return dataReceiveBufferLockObject;
  }

  /**
   * Failures are not rethrown: the exception becomes a new error status, so callers check the
   * device status after writing.
   */
  private void writeInternal(byte[] data) {
    try {
      serialOutStream.write(data);
    } catch (Throwable t) {
      Message2 status = Message2.newError();
      a_2.w(t, new StringBuilder("PrinterDriverNativeRK3188: error when writing data. "), ". ", status);
      deviceStatus = status;
      t.printStackTrace();
    }
  }

  @Override
  public void checkDeviceStatus(PrinterConnection connection) {
    // Starting from an info status means any error seen below comes from this call's connect,
    // write or read, not from an earlier one.
    deviceStatus.setInfo();
    connect(/* forceReconnect = */false);
    AppLogger.debugSpeedy("checkDeviceStatus: DLE_EOT");
    writeInternal(DLE_EOT);
    if (getDeviceStatus().isError()) {
      deviceStatus.setError();
      deviceStatus.setResource(R.string.txt_printerDeviceStatusUnknown);
    } else {
      // A short pause gives the printer time to answer; readData then waits up to about 3 more
      // seconds if nothing has arrived.
      Utility.sleepMillis(50L);
      byte[] arr = readData(1).toByteArray();
      if (getDeviceStatus().isError()) {
        deviceStatus.setError();
        deviceStatus.setResource(R.string.txt_printerDeviceStatusUnknown);
      } else if (arr != null && arr.length > 0 && (arr[0] & 147) == 18 && (arr[0] & 8) == 0) {
        deviceStatus.setInfo();
        deviceStatus.setResource(R.string.txt_printerDeviceStatusReady);
      } else {
        deviceStatus.setError();
        deviceStatus.setResource(R.string.txt_printerDeviceStatusOffline);
      }
    }

  }

  /**
   * Without forceReconnect this does nothing once connected. Otherwise it opens a new SerialPort
   * and its streams, and starts a new ReadThread unless the current one is alive and not
   * interrupted.
   */
  public void connect(boolean forceReconnect) {
    try {
      if(!forceReconnect && this.isConnected) {
        return;
      }
      AppLogger.debugSpeedy("PrinterDriverNativeRK3188: connect...");
      serialPort = new SerialPort(new File(COM_PORT), COM_BAUD_RATE, 0, false);
      serialInStream = serialPort.getInputStream();
      serialOutStream = serialPort.getOutputStream();

      if(readThread == null || !readThread.isAlive() || readThread.isInterrupted()) {
        AppLogger.debugSpeedy("PrinterDriverNativeRK3188: start read thread");
        if(readThread != null) {
          AppLogger.debugSpeedy("PrinterDriverNativeRK3188: interrupt old read thread");
          // The old thread is interrupted before its reference is overwritten, since after that it
          // can no longer be reached.
          readThread.interrupt();
        }
        readThread = new ReadThread(this);
        readThread.start();
      }
    } catch (Throwable t) {
      AppLogger.wtfTagged("Speedy", "PrinterDriverNativeRK3188: error when connecting printer. " + t.getClass().toString() + ". " +t.getMessage());
      Message2 status = Message2.newError();
      a_2.w(t, new StringBuilder("Fehler beim Verbinden mit Drucker: "), ". ", status);
      deviceStatus = status;
      t.printStackTrace();
      return;
    }
    // Both streams must exist before the driver counts as connected; otherwise the next
    // connect(false) tries again.
    if (serialInStream != null && serialOutStream != null) {
      deviceStatus = Message2.newInfo();
      isConnected = true;
    } else {
      Message2 status = Message2.newError();
      status.setText("Fehler beim Verbinden mit Drucker.");
      deviceStatus = status;
    }
  }


  @Override
  public void disconnect() {
    AppLogger.debugSpeedy("PrinterDriverNativeRK3188: disconnect...");
    try {
      if(readThread != null) {
        readThread.interrupt();
      }
      serialOutStream.close();
      serialInStream.close();
      serialPort.close();
    } catch (Throwable t) {
      Message2 status = Message2.newError();
      a_2.w(t, new StringBuilder("Fehler beim Abmelden von Drucker: "), ". ", status);
      deviceStatus = status;
      t.printStackTrace();
      isConnected = false;
      return;
    }
    // isConnected is cleared on both the normal and the failure path, so the next operation
    // reopens the port.
    isConnected = false;
    deviceStatus = Message2.newInfo();
  }

  @Override
  public boolean isDrawerOpen(PrinterConnection connection) {
    connect(/* forceReconnect = */false);

    AppLogger.debugSpeedy("isDrawerOpen: DLE_EOT");
    writeInternal(DLE_EOT);
    if (!getDeviceStatus().isError()) {
      Utility.sleepMillis(50L);
      byte[] arr = readData(1).toByteArray();
      // Same 147/18 check as checkDeviceStatus; the drawer counts as closed only when bit 2 (value
      // 4) is also set. Any write or read error, an empty reply or a failed check falls through to
      // true, meaning open. Example: reply 22 has bit 2 set, so false.
      if (!getDeviceStatus().isError() && arr != null && arr.length > 0 && (arr[0] & 147) == 18 && (arr[0] & 4) == 4) {
        return false;
      }
    }

    return true;
  }

  @Override
  public void kickoutDrawer(PrinterConnection connection) {
    connect(/* forceReconnect = */false);
    byte[] openCommand = {27, 112, 0, 50, 50};
    writeInternal(openCommand);
  }

  @Override
  public void writeData(PrinterConnection connection, ByteArrayMap memoryBuffer, String text, boolean doUnbuffered) {
    if (connection != null) {
      Printer2 printer2 = (Printer2) connection;
      if (printer2.printPause > 0 && doUnbuffered) {
        // Remaining wait is the time since the last write minus printPause seconds. Example:
        // printPause 2 and a last write 500 ms ago give 500 - 2000 = -1500, so it sleeps 1.5 s;
        // lastWriteMillis is stamped after the sleep.
        long timeout = System.currentTimeMillis() - lastWriteMillis - printer2.printPause * 1000;
        if (timeout < 0) {
          Utility.sleepMillis(-timeout);
        }
        lastWriteMillis = System.currentTimeMillis();
      }
    }

    // Formatting happens before connecting; with a null connection no pause is applied above.
    byte[] data2 = EpsonFormatHelper.getInstance().format(connection, text).toByteArray();
    connect(/* forceReconnect = */false);
    writeInternal(data2);
  }

  @Override
  public ByteArrayOutputStream readData(int bytesToRead) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      connect(/* forceReconnect = */false);

      int i;
      // Polls up to 30 times at 100 ms, about 3 seconds at most, and stops as soon as any byte is
      // buffered.
      for (i = 0; i < 30 && dataReceiveBuffer.size() <= 0; ++i) {
        Utility.sleepMillis(100L);
      }

      // Everything buffered is returned and the buffer emptied, whatever bytesToRead asks for; the
      // result is empty if nothing arrived.
      synchronized (dataReceiveBufferLockObject) {
        dataReceiveBuffer.writeTo(out);
        dataReceiveBuffer.reset();
      }

      return out;
    } catch (Throwable t2) {
      Message2 status = Message2.newError();
      a_2.w(t2, new StringBuilder("PrinterDriverNativeRK3188: error when reading data. "), ". ", status);
      this.deviceStatus = status;
      t2.printStackTrace();
    }

    return out;
  }

  @Override
  public boolean isLocalAccess() {
    return true;
  }
}
