/*
 * Drives a SUNMI K1/K2-style printer by binding to the external printer service with an explicit
 * intent and sending pre-formatted ESC/POS bytes to it. connect starts the bind and hands the
 * system a connection object constructed with this driver; the bound service is then read from
 * printerService. While the service is null, checkDeviceStatus reports an unknown status and
 * writeData queues jobs in printQueue. Service calls return int codes, which handleReturnValue and
 * the status switch translate into Message2 results stored in deviceStatus, while exceptions go
 * through handleException. The drawer methods report the drawer closed and send nothing.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.pepperm.cashbox.demo.R;
import com.sunmi.extprinterservice.ExtPrinterService;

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
 * Printer driver to print via SUNMI devices like the K1/K2, using the external printer service.
 */
public class PrinterDriverNativeSunmiK2 extends DeviceDriver implements PrinterDevice {

  /**
   * Bound service, or null while unbound; disconnect clears it before unbinding.
   */
  protected final AtomicReference<ExtPrinterService> printerService = new AtomicReference<>( null );
  /**
   * Set by connect while a bind is pending, so no second bindService call is made; a failed bind
   * resets it at once.
   */
  protected final AtomicBoolean isBinding = new AtomicBoolean( false );
  /**
   * Jobs formatted while the service was not yet bound; shutdown clears them.
   */
  protected final ConcurrentLinkedQueue<byte[]> printQueue = new ConcurrentLinkedQueue<>();
  /**
   * Arrival time of the previous paused write; it starts at 0, so the first job never waits.
   */
  private final AtomicLong lastWriteMillis = new AtomicLong( 0 );
  private final EpsonFormatHelper formatter = new EpsonFormatHelper();
  /**
   * Connection object passed to both bindService and unbindService; it is constructed with this
   * driver.
   */
  private final ServiceConnection connection = new SunmiK2ServiceConnection( this );

  protected final Context context;


  public PrinterDriverNativeSunmiK2( String pDeviceAddress ) {
    super( pDeviceAddress );

    context = DbUtility.appContext;

    // configure formatter
    formatter.prefixBytes = new byte[]{
        + 0x1b, '@',
        0x1c, '&',
        0x1d, '(', 'E', 3, 0, 6, 3, 1
    };
    // Text is encoded as UTF-8 with no <dbcs> tags or character-code entries; unlike the generic
    // SUNMI driver, no image modes are set.
    formatter.charsetName = "UTF-8";
    formatter.tagCodes.remove( "<dbcs>" );
    formatter.tagCodes.remove( "</dbcs>" );
    formatter.charCodes.clear();
  }


  private void connect() {
    if( printerService.get() == null ) {
      // The bind is attempted only when no service is cached and no other bind is in progress.
      if( isBinding.compareAndSet( false, true ) ) {
        try {
          final Intent intent = new Intent();
          // Setting both the package and the action makes the intent explicit, so it targets the
          // SUNMI external printer service.
          intent.setPackage( "com.sunmi.extprinterservice" );
          intent.setAction( "com.sunmi.extprinterservice.PrinterService" );
          boolean bindResult = context.bindService( intent, connection, Context.BIND_AUTO_CREATE );
          // When bindService returns false, the connection is unbound and isBinding is cleared so
          // a later call can retry; an internal error becomes the status.
          if( !bindResult ) {
            AppLogger.wtfTagged( "Speedy",
                "PrinterDriverNativeSunmiK2.connect: bindService() failed" );
            context.unbindService( connection );
            isBinding.set( false );
            final Message2 message = Message2.newError();
            message.setResource( R.string.txt_internalError );
            deviceStatus = message;
          }
        }
        catch( Exception e ) {
          deviceStatus = handleException( "connect", e );
        }
      }
    }
  }

  public static Message2 handleException( String pMethod, Exception pException ) {
    String shortexception = "see exception";
    // DeadObjectException must be checked before its superclass RemoteException to get its own
    // text; any other exception keeps "see exception".
    if( pException instanceof DeadObjectException ) {
      shortexception = "service connection broken";
    }
    else if( pException instanceof RemoteException ) {
      shortexception = "remote method not accessible";
    }
    else if( pException instanceof SecurityException ) {
      shortexception = "conficting AIDL definitons with remote service";
    }
    // The log line carries the method, the short reason, and the exception class and message; the
    // returned error holds only the short reason.
    AppLogger.wtfTagged( "Speedy",
        "PrinterDriverNativeSunmiK2." + pMethod + ": " + shortexception
            + "; Exception: " + pException.getClass() + " " + pException.getMessage() );
    final Message2 message = Message2.newError();
    message.setResource( R.string.txt_internalError );
    message.appendText( shortexception );
    return message;
  }

  private static Message2 handleReturnValue( String pMethod, int pReturnValue ) {
    String intepretationOfReturnValue = null;
    // A code of -2 gives an error with "printer buffer full", and -3 and -4 both map to
    // "communication error". A code of 0, any positive code, or an unlisted negative such as -5
    // returns the shared frozen instance.
    switch( pReturnValue ) {
      case -1:
        intepretationOfReturnValue = "printer not ready";
        break;
      case -2:
        intepretationOfReturnValue = "printer buffer full";
        break;
      case -4:
      case -3:
        intepretationOfReturnValue = "communication error";
        break;
    }
    if( intepretationOfReturnValue != null ) {
      AppLogger.wtfTagged( "Speedy",
          "PrinterDriverNativeSunmiK2." + pMethod + ": execution failed with status " + pReturnValue
              + ", " + intepretationOfReturnValue );
      final Message2 message = Message2.newError();
      message.setResource( R.string.txt_internalError );
      message.appendText( intepretationOfReturnValue );
      return message;
    }
    return Message2.frozenInstance;
  }

  public static Message2 writeToPrinter( final ExtPrinterService pPrinterService, final byte[] pData ) {
    try {
      Message2 returned = handleReturnValue( "writeToPrinter.sendRawData", pPrinterService.sendRawData( pData ) );
      // flush is called only if sending the data produced an info result, so a failed send returns
      // its own error without flushing. Because this method is static, it does not clear
      // printerService after an exception.
      if( returned.isInfo() ) {
        returned = handleReturnValue( "writeToPrinter.flush", pPrinterService.flush() );
      }
      return returned;
    }
    catch( Exception e ) {
      return handleException( "writeToPrinter", e );
    }
  }

  @Override
  public void checkDeviceStatus( PrinterConnection pPrinterConnection ) {
    // make sure we are connected
    connect();

    // check if we can continue
    ExtPrinterService extPrinterService = printerService.get();
    // Without a bound service, the printer state is reported as unknown rather than as not
    // connected.
    if( extPrinterService == null ) {
      final Message2 message = Message2.newError();
      message.setResource( R.string.txt_printerDeviceStatusUnknown );
      deviceStatus = message;
      return;
    }
    try {
      int status = extPrinterService.getPrinterStatus();
      // Codes 4, -1, 1, 2 and 3 become errors for overheating, offline, cover open, paper end and
      // paper near end. Any other code, including 0, falls through to a ready info message.
      switch( status ) {
        case 4: {
          final Message2 message = Message2.newError();
          message.setResource( R.string.txt_printerDeviceStatusOverheating );
          deviceStatus = message;
          return;
        }
        case -1: {
          final Message2 message = Message2.newError();
          message.setResource( R.string.txt_printerDeviceStatusOffline );
          deviceStatus = message;
          return;
        }
        case 1: {
          final Message2 message = Message2.newError();
          message.setResource( R.string.txt_printerDeviceStatusCoverOpen );
          deviceStatus = message;
          return;
        }
        case 2: {
          final Message2 message = Message2.newError();
          message.setResource( R.string.txt_printerDeviceStatusPaperEnd );
          deviceStatus = message;
          return;
        }
        case 3: {
          final Message2 message = Message2.newError();
          message.setResource( R.string.txt_printerDeviceStatusPaperNearEnd );
          deviceStatus = message;
          return;
        }
      }
      final Message2 message = Message2.newInfo();
      message.setResource( R.string.txt_printerDeviceStatusReady );
      deviceStatus = message;
    }
    catch( Exception e ) {
      deviceStatus = handleException( "checkDeviceStatus", e );
    }
  }

  @Override
  public void disconnect() {
    try {
      // getAndSet clears the service and unbinds only if one was bound, so repeated calls do not
      // unbind twice. A pending bind that has no service yet is not unbound here.
      if( printerService.getAndSet( null ) != null ) {
        context.unbindService( connection );
      }
    }
    catch( Exception e ) {
      deviceStatus = handleException( "disconnect", e );
    }
  }

  @Override
  public Message2 getDeviceStatus() {
    return deviceStatus;
  }

  @Override
  public boolean isDrawerOpen( PrinterConnection pPrinterConnection ) {
    // Always reports a closed drawer, without contacting the service.
    return false;
  }

  @Override
  public boolean isLocalAccess() {
    return true;
  }

  /**
   * Does nothing, so drawer kicks are ignored and deviceStatus is not changed.
   */
  @Override
  public void kickoutDrawer( PrinterConnection pPrinterConnection ) {
  }

  @Override
  public void shutdown() {
    // Queued jobs are discarded before unbinding, so they are never printed.
    printQueue.clear();
    disconnect();
  }

  @Override
  public void writeData( PrinterConnection pPrinterConnection, ByteArrayMap pBuffers, String pData,
      boolean pUsePrintPause ) {
    // make sure we are connected
    connect();

    // A null connection skips the job; a non-null one must be a Printer2 for the cast below.
    if( pPrinterConnection != null ) {
      // delay execution, if necessary
      Printer2 printer2 = ( Printer2 ) pPrinterConnection;
      if( printer2.printPause > 0 && pUsePrintPause ) {
        long currentTimeMillis = System.currentTimeMillis();
        // With printPause 3 the pause is 3000 ms; if the last paused write arrived 1000 ms ago,
        // the thread sleeps 2000 ms. The stored time is the arrival time, set before sleeping.
        long lastWriteDelta = currentTimeMillis - lastWriteMillis.getAndSet( currentTimeMillis );
        long printPauseMillis = printer2.printPause * 1000L;
        if( lastWriteDelta < printPauseMillis ) {
          // last write is too close -> sleep
          Utility.sleepMillis( printPauseMillis - lastWriteDelta );
        }
      }

      // prepare data
      byte[] data = formatter.format( pPrinterConnection, pData ).toByteArray();

      // try to print data immediately
      ExtPrinterService extPrinterService = printerService.get();
      // Without a bound service the job is queued, and the isBinding check avoids requesting a
      // second bind while one is pending; deviceStatus is not changed.
      if( extPrinterService == null ) {
        AppLogger.infoTagged( "Speedy_K2Debug",
            "PrinterDriverNativeSunmiK2.ServiceConnection.writeData: pService is null,"
                + " adding job to queue" );
        printQueue.add( data );
        if( !isBinding.get() ) {
          // start binding unless a bind is already in progress
          connect();
        }
      }
      else {
        // With a service the job is sent and flushed at once, and the result replaces
        // deviceStatus.
        deviceStatus = writeToPrinter( extPrinterService, data );
      }
    }
  }

}
