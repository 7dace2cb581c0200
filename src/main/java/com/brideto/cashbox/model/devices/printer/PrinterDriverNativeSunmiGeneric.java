/*
 * Drives a SUNMI printer and cash drawer through the PrinterX SDK. checkDeviceStatus,
 * isDrawerOpen, kickoutDrawer and writeData first call connect, which asks the SDK for a printer
 * handle and passes printerListener as the callback. Each of them then reads the handle from
 * currentPrinter; while it is null, print jobs are queued in printQueue and drawer kicks are
 * recorded in the kickout fields instead of being executed. Text is turned into ESC/POS bytes by a
 * configured EpsonFormatHelper, and results are reported by assigning a Message2 to the inherited
 * deviceStatus. SDK exceptions become error messages through handleException, and in the drawer
 * and write paths they also drop the cached handle.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrinterImageMode;
import com.pepperm.cashbox.demo.R;
import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.enums.Status;

import app.cashbox.data.Printer2;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.files2.Message2;
import app.files2.Utility;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Generic printer driver for SUNMI devices using the PrinterX SDK.
 */
public class PrinterDriverNativeSunmiGeneric extends DeviceDriver implements PrinterDevice {

  /**
   * Printer handle used by the operations; null means not connected. It is reset to null after a
   * failed drawer or write call, so later calls treat the printer as gone.
   */
  protected final AtomicReference<PrinterSdk.Printer> currentPrinter = new AtomicReference<>( null );
  /**
   * Set by connect when it starts a getPrinter request; while it is true, connect starts no
   * further request.
   */
  protected final AtomicBoolean isBinding = new AtomicBoolean( false );
  /**
   * Formatted jobs that arrived while no handle was available; shutdown discards them.
   */
  protected final ConcurrentLinkedQueue<byte[]> printQueue = new ConcurrentLinkedQueue<>();
  /**
   * Set by kickoutDrawer when a drawer kick is requested without a handle, together with the
   * connection the kick was meant for.
   */
  protected boolean kickoutQueued = false;
  protected PrinterConnection kickoutQueuedPrinter = null;

  /**
   * Arrival time of the previous paused write, which writeData uses to space jobs by the printer's
   * printPause; it starts at 0, so the first write never waits.
   */
  private final AtomicLong lastWriteMillis = new AtomicLong( 0 );
  private final EpsonFormatHelper formatter = new EpsonFormatHelper();

  /**
   * Listener handed to the SDK in connect; it is constructed with this driver instance.
   */
  protected final PrinterSdk.PrinterListen printerListener = new SunmiPrinterListener( this );
  protected final Context context;

  public PrinterDriverNativeSunmiGeneric( String pDeviceAddress ) {
    super( pDeviceAddress );

    // Application context kept for the SDK's getPrinter call.
    context = DbUtility.appContext;

    // configure formatter
    formatter.prefixBytes = new byte[]{ + 0x1b, '@', 0x1c, '&', 0x1c, 'C', ( byte ) 0xff};
    formatter.charsetName = "UTF-8";
    // Removes the <dbcs> tags and clears charCodes, so the formatter applies no DBCS tags or
    // character-code entries beyond the UTF-8 charset.
    formatter.tagCodes.remove( "<dbcs>" );
    formatter.tagCodes.remove( "</dbcs>" );
    formatter.charCodes.clear();

    // Selects GS v 0 raster image printing without a line feed after each image line.
    formatter.lineBuffer.add( PrinterImageMode.IMAGE_PRINTING_VIA_GSV0 );
    formatter.lineBuffer.add( PrinterImageMode.NO_LINEFEED_AFTER_EACH_IMAGE_LINE );
  }

  private void connect( boolean pForceReconnect ) {
    // A request is made when no handle is cached or a reconnect is forced, and compareAndSet lets
    // only one caller start it. The handle is not set here, because getPrinter receives only the
    // listener.
    if( currentPrinter.get() == null || pForceReconnect ) {
      if( isBinding.compareAndSet( false, true ) ) {
        try {
          PrinterSdk.getInstance().getPrinter( context, printerListener );
        }
        catch( Exception e ) {
          deviceStatus = handleException( "connect", e );
        }
      }
    }
  }

  public static Message2 handleException( String pMethod, Exception pException ) {
    String shortexception = "see exception.";
    // DeadObjectException is tested before RemoteException because it is a subclass and would
    // otherwise get the generic remote text; any other exception type keeps "see exception.".
    if( pException instanceof DeadObjectException ) {
      shortexception = "service connection broken.";
    }
    else if( pException instanceof RemoteException ) {
      shortexception = "remote method not accessible.";
    }
    else if( pException instanceof SecurityException ) {
      shortexception = "conficting AIDL definitons with remote service.";
    }
    AppLogger.wtfException( "PrinterDriverNativeSunmiGeneric." + pMethod + ": " + shortexception, pException );
    final Message2 message = Message2.newError();
    // The caller sees a generic internal error with the short reason appended, while the full
    // exception goes to the log.
    message.setResource( R.string.txt_internalError );
    message.appendText( shortexception );
    return message;
  }

  @Override
  public void checkDeviceStatus( PrinterConnection pPrinterConnection ) {
    connect( false );
    try {
      PrinterSdk.Printer printer = currentPrinter.get();
      if( printer == null ) {
        final Message2 message = Message2.newError();
        message.setResource( R.string.txt_noPrinterConnected );
        deviceStatus = message;
        return;
      }
      // The status is queried synchronously. READY sets the shared frozen instance; OFFLINE, paper
      // out and overheating get their own messages; any other status is reported as unknown.
      Status paperStatus = printer.queryApi().getStatus();

      switch( paperStatus ) {
        case READY:
          deviceStatus = Message2.frozenInstance;
          return;
        case OFFLINE: {
          final Message2 message = Message2.newError();
          message.setResource( R.string.txt_printerDeviceStatusOffline );
          deviceStatus = message;
          return;
        }
        case ERR_PAPER_OUT: {
          final Message2 message = Message2.newError();
          message.setResource( R.string.txt_printerDeviceStatusPaperEnd );
          deviceStatus = message;
          return;
        }
        case ERR_PRINTER_HOT: {
          final Message2 message = Message2.newError();
          message.setResource( R.string.txt_printerDeviceStatusOverheating );
          deviceStatus = message;
          return;
        }
        default: {
          final Message2 message = Message2.newError();
          message.setResource( R.string.txt_printerDeviceStatusUnknown );
          deviceStatus = message;
        }
      }
    }
    catch( Exception e ) {
      // Unlike the drawer and write paths, a failed status query keeps the cached handle.
      deviceStatus = handleException( "checkDeviceStatus", e );
    }
  }

  @Override
  public void disconnect() {
    try {
      // If destroy throws, currentPrinter is not cleared and the error becomes the device status.
      PrinterSdk.getInstance().destroy();
      currentPrinter.set( null );
    }
    catch( Exception e ) {
      deviceStatus = handleException( "disconnect", e );
    }
  }

  @Override
  public boolean isDrawerOpen( PrinterConnection pPrinterConnection ) {
    connect( false );
    PrinterSdk.Printer printer = currentPrinter.get();
    // Without a handle the drawer is reported closed. A failed query also returns false, after
    // dropping the handle, so callers cannot tell a closed drawer from an unknown state.
    if( printer == null ) {
      return false;
    }
    try {
      return printer.cashDrawerApi().isOpen();
    }
    catch( Exception e ) {
      currentPrinter.set( null );
      deviceStatus = handleException( "isDrawerOpen", e );
    }
    return false;
  }

  @Override
  public boolean isLocalAccess() {
    return true;
  }

  @Override
  public void kickoutDrawer( PrinterConnection pPrinterConnection ) {
    connect( false );
    PrinterSdk.Printer printer = currentPrinter.get();
    if( printer == null ) {
      // Without a handle the kick is not sent; the request and its connection are stored in the
      // kickout fields.
      kickoutQueued = true;
      kickoutQueuedPrinter = pPrinterConnection;
      return;
    }
    try {
      // deviceStatus changes here only if the open call throws.
      printer.cashDrawerApi().open( new NoOpPrintResult() );
    }
    catch( Exception e ) {
      currentPrinter.set( null );
      deviceStatus = handleException( "kickoutDrawer", e );
    }
  }

  @Override
  public void shutdown() {
    // Queued jobs are dropped before the SDK is destroyed, so nothing waiting for a connection is
    // printed after shutdown.
    printQueue.clear();
    disconnect();
  }

  @Override
  public void writeData( PrinterConnection pPrinterConnection, ByteArrayMap pBuffers, String pData,
      boolean pUsePrintPause ) {
    // make sure we are connected
    connect( false );

    // A null connection skips the whole job. Otherwise the connection must be a Printer2, because
    // its printPause is read through a cast.
    if( pPrinterConnection != null ) {
      // delay execution, if necessary
      Printer2 printer2 = ( Printer2 ) pPrinterConnection;
      if( printer2.printPause > 0 && pUsePrintPause ) {
        long currentTimeMillis = System.currentTimeMillis();
        // getAndSet stores the arrival time before any sleep. With printPause 2 the pause is 2000
        // ms; if the previous paused job came 500 ms ago, the thread sleeps 1500 ms. A printPause
        // of 0, or pUsePrintPause false, skips both the wait and the timestamp update.
        long lastWriteDelta = currentTimeMillis - lastWriteMillis.getAndSet( currentTimeMillis );
        long printPauseMillis = printer2.printPause * 1000L;
        if( lastWriteDelta < printPauseMillis ) {
          // last write is too close -> sleep
          Utility.sleepMillis( printPauseMillis - lastWriteDelta );
        }
      }

      // prepare data
      pData = pData.replace( "</qrcode>", "</qrcode>" + "<br>" );
      // An added <br> follows every </qrcode>, so a line break comes after each QR code; the
      // formatted buffer is then sent as raw ESC/POS bytes.
      byte[] data = formatter.format( pPrinterConnection, pData ).toByteArray();

      // try to print data immediately
      PrinterSdk.Printer printer = currentPrinter.get();
      if( printer == null ) {
        // Without a handle the bytes wait in printQueue, another connection request is tried, and
        // deviceStatus is left unchanged.
        printQueue.add( data );
        connect( false );
      }
      else {
        // With a handle the job is sent at once, and its result becomes the device status.
        deviceStatus = writeToPrinter( printer, data );
      }
    }
  }

  public Message2 writeToPrinter( final PrinterSdk.Printer pPrinter, final byte[] pData ) {
    // A null printer is treated as success without sending anything. An exception drops the cached
    // handle and returns the error message.
    try {
      if( pPrinter != null ) {
        pPrinter.commandApi().sendEscCommand( pData );
      }
    }
    catch( Exception e ) {
      currentPrinter.set( null );
      return handleException( "writeToPrinter", e );
    }
    return Message2.frozenInstance;
  }

}
