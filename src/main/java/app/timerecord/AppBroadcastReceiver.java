/*
 * One BroadcastReceiver class serves many unrelated listeners: the constructor stores a type code
 * and a target object, and onReceive switches on that code, casts target to the class that code
 * expects and passes it the intent's action or extras. Codes 0, 8 and 9 refresh a screen clock on
 * each time tick, 1 to 3 handle NFC and USB reader events, 4 and 11 react to the battery plugged
 * extra, 5 handles USB attach and detach for a printer port, 6 recreates an activity on a theme
 * change, 7 forwards every broadcast to a payment driver and 10 schedules a USB permission resend.
 * Any other code reads scale readings from the extras. A code and target that don't match fail
 * with ClassCastException when the first broadcast arrives.
 */
package app.timerecord;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import dateformat.DateFormatter;
import app.accounting.PaymentDriverBase;
import app.cashbox.ui.PosDetailScaleListener;
import app.files2.Message2;
import app.handlers.TaskRunner;
import app.log.AppLogger;
import app.model.tse.BaseActivity;
import app.settings.FileLogger;
import bluetooth.printer.NetPrinterPort;
import battery.BatteryMonitor;
import battery.StateRunnable;
import com.brideto.cashbox.model.devices.scale.ScaleDriverNativeSunmiS2;
import com.brideto.cashbox.view.main.LockscreenActivity;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver_Native;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver_USBAcs;
import com.brideto.devicedriverlib.smartcards.SmartcardReaderDriver_USBAcs;
import printer.driver.ConnectTask;
import printer.driver.PrinterDriver;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Selects the branch of onReceive; fixed for the receiver's lifetime.
     */
    public final int type;
    /**
     * Object the selected branch casts and drives; for code 6 it is a WeakReference to the
     * activity rather than the activity itself.
     */
    public final Object target;

    /**
     * Builds a code-10 receiver for the USB permission resend branch.
     */
    public AppBroadcastReceiver( AtomicBoolean atomicBool )
    {
        this.type = 10;
        this.target = atomicBool;
    }

    /**
     * Wraps the activity in a WeakReference so a registered receiver doesn't keep it alive; branch
     * 6 unwraps it and tolerates a cleared reference.
     */
    public AppBroadcastReceiver( BaseActivity baseActivity )
    {
        this.type = 6;
        this.target = new WeakReference( baseActivity );
    }

    /**
     * General form: the caller must pass the target class that branch i casts to, e.g. a
     * NetPrinterPort for 5 or a PrinterDriver for 11; code 6 expects a WeakReference here, not a
     * bare activity.
     */
    public AppBroadcastReceiver( int i, Object obj )
    {
        this.type = i;
        this.target = obj;
    }

    @Override
    public final void onReceive( Context context, Intent intent )
    {
        switch( this.type )
        {
            case 0:
                // TIME_TICK arrives once a minute, so the overview clock advances each minute; any
                // other action reaching this receiver is ignored.
                if( "android.intent.action.TIME_TICK".equals( intent.getAction() ) )
                {
                    TimeRecordOverviewActivity timeRecordOverviewActivity = ( TimeRecordOverviewActivity ) this.target;
                    DateFormatter dateFormatter = TimeRecordOverviewActivity.dateFormat;
                    timeRecordOverviewActivity.updateClock();
                }
                break;

            case 1:
                NfcSensorDriver_Native nfcSensorDriver_Native = ( NfcSensorDriver_Native ) this.target;
                if( intent.getAction().equals( "android.nfc.action.ADAPTER_STATE_CHANGED" ) )
                {
                    // Adapter turned on (3) or off / turning off (1, 4)
                    switch( intent.getIntExtra( "android.nfc.extra.ADAPTER_STATE", 1 ) )
                    {
                        case 1:
                        case 4:
                            // With no listener the state change is dropped: for 1 and 4 control
                            // falls through to the break of case 2, and for 3 it simply leaves the
                            // switch.
                            if( NfcSensorDriver_Native.getListener( nfcSensorDriver_Native ) != null )
                            {
                                NfcSensorDriver_Native.getListener( nfcSensorDriver_Native ).onCardPresenceChanged( false );
                                break;
                            }
                        case 2:
                        default:
                            break;

                        case 3:
                            if( NfcSensorDriver_Native.getListener( nfcSensorDriver_Native ) != null )
                            {
                                NfcSensorDriver_Native.getListener( nfcSensorDriver_Native ).onCardPresenceChanged( true );
                                break;
                            }
                    }
                }
                break;

            case 2:
                String action2 = intent.getAction();
                if( "com.brideto.devicedriverlib.USB_PERMISSION".equals( action2 ) )
                {
                    // The permission result is handled under this receiver's monitor. Granted with
                    // a device extra connects; granted without a device does nothing; denied
                    // stores an error Message2 in deviceStatus instead of connecting.
                    synchronized( this )
                    {
                        UsbDevice usbDevice = ( UsbDevice ) intent.getParcelableExtra( "device" );
                        if( intent.getBooleanExtra( "permission", false ) )
                        {
                            if( usbDevice != null )
                            {
                                ( ( NfcSensorDriver_USBAcs ) this.target ).connect( true );
                            }
                        }
                        else
                        {
                            NfcSensorDriver_USBAcs nfcSensorDriver_USBAcs = ( NfcSensorDriver_USBAcs ) this.target;
                            Message2 resultMsg = Message2.newError();
                            resultMsg.setText( "Keine Berechtigung vom Benutzer erhalten" );
                            nfcSensorDriver_USBAcs.deviceStatus = resultMsg;
                        }
                    }
                }

                // A separate check from the permission one; an intent carries one action, so at
                // most one of the two runs. A detach without a device extra is ignored.
                if( "android.hardware.usb.action.USB_DEVICE_DETACHED".equals( action2 ) )
                {
                    UsbDevice usbDevice = ( UsbDevice ) intent.getParcelableExtra( "device" );
                    if( usbDevice != null )
                    {
                        ( ( NfcSensorDriver_USBAcs ) this.target ).disconnect();
                    }
                }
                break;

            case 3:
                // Same permission and detach handling as code 2, driving a smartcard reader
                // instead of an NFC sensor.
                String action3 = intent.getAction();
                if( "com.brideto.devicedriverlib.USB_PERMISSION".equals( action3 ) )
                {
                    synchronized( this )
                    {
                        UsbDevice usbDevice = ( UsbDevice ) intent.getParcelableExtra( "device" );
                        if( intent.getBooleanExtra( "permission", false ) )
                        {
                            if( usbDevice != null )
                            {
                                ( ( SmartcardReaderDriver_USBAcs ) this.target ).connect( true );
                            }
                        }
                        else
                        {
                            SmartcardReaderDriver_USBAcs smartcardReaderDriver_USBAcs = ( SmartcardReaderDriver_USBAcs ) this.target;
                            Message2 resultMsg2 = Message2.newError();
                            resultMsg2.setText( "Keine Berechtigung vom Benutzer erhalten" );
                            smartcardReaderDriver_USBAcs.deviceStatus = resultMsg2;
                        }
                    }
                }

                if( "android.hardware.usb.action.USB_DEVICE_DETACHED".equals( action3 ) )
                {
                    UsbDevice usbDevice2 = ( UsbDevice ) intent.getParcelableExtra( "device" );
                    if( usbDevice2 != null )
                    {
                        ( ( SmartcardReaderDriver_USBAcs ) this.target ).disconnect();
                    }
                }
                break;

            case 4:
                if( "android.intent.action.BATTERY_CHANGED".equals( intent.getAction() ) )
                {
                    // A missing plugged extra reads as -1 and counts as unplugged, as does 0; e.g.
                    // a value of 2 gives false. The result is posted to the monitor's handler
                    // rather than handled on this thread.
                    boolean isUnplugged = intent.getIntExtra( "plugged", -1 ) <= 0;
                    ( ( BatteryMonitor ) this.target ).handler.post( new StateRunnable( 1, this, isUnplugged ) );
                }
                break;

            case 5:
                NetPrinterPort netPrinterPort = ( NetPrinterPort ) this.target;
                // Attach only writes a log line; detach releases the port's connection and then
                // marks it offline. Any exception from these steps is swallowed.
                try
                {
                    String action = intent.getAction();
                    if( "android.hardware.usb.action.USB_DEVICE_ATTACHED".equals( action ) )
                    {
                        FileLogger.writeLog( 2, "UsbManager", "onReceive", "Online detected." );

                    }
                    else if( "android.hardware.usb.action.USB_DEVICE_DETACHED".equals( action ) )
                    {
                        FileLogger.writeLog( 2, "UsbManager", "onReceive", "Offline detected." );
                        netPrinterPort.release( netPrinterPort.connection );
                        netPrinterPort.setOnline( false );
                    }
                }
                catch( Exception ex )
                {
                }
                break;

            case 6:
                // get() returns null once the activity has been collected; only a live activity
                // that is neither finishing nor destroyed is recreated, so it reloads with the new
                // theme.
                Activity activity = ( Activity ) ( ( WeakReference ) this.target ).get();
                if( activity != null && "com.brideto.THEME_CHANGED_BROADCAST".equals( intent.getAction() ) &&
                    !activity.isFinishing() && !activity.isDestroyed() )
                {
                    activity.recreate();
                }
                break;

            // No action filter here: every broadcast this receiver gets is forwarded, so the
            // intent filter used at registration decides what reaches the driver.
            case 7:
                ( ( PaymentDriverBase ) this.target ).onBroadcastReceived();
                break;

            case 8:
                // Same minute tick as code 0, driving the lockscreen clock.
                if( "android.intent.action.TIME_TICK".equals( intent.getAction() ) )
                {
                    LockscreenActivity lockscreenActivity = ( LockscreenActivity ) this.target;
                    DateFormatter dateFormatter2 = LockscreenActivity.dateFormat;
                    lockscreenActivity.updateClock();
                }
                break;

            case 9:
                // Same minute tick again, driving the main screen clock.
                if( "android.intent.action.TIME_TICK".equals( intent.getAction() ) )
                {
                    MainActivity mainActivity = ( MainActivity ) this.target;
                    int i = MainActivity.receiptWidthMaxPx;
                    mainActivity.updateClock();
                }
                break;

            case 10:
                String action4 = intent.getAction();
                if( "com.dravozo.wormapi.USB_PERMISSION".equals( action4 ) )
                {
                    // Re-send the permission intent once, a second later
                    boolean fromResend = intent.getBooleanExtra( "com.brideto.usb_permission_resend", false );
                    // The copy carries the resend flag, so if it comes back through this receiver
                    // it is not resent again; each original permission intent yields at most one
                    // delayed copy.
                    if( !fromResend )
                    {
                        Intent resendIntent = new Intent( intent );
                        resendIntent.putExtra( "com.brideto.usb_permission_resend", true );
                        // Posted on the main looper with a 1000 ms delay; TaskRunner code 10
                        // receives the context and the copy.
                        new Handler( Looper.getMainLooper() )
                            .postDelayed( new TaskRunner( 10, this, context, resendIntent ), 1000L );
                    }
                }
                break;

            case 11:
                PrinterDriver printerDriver = ( PrinterDriver ) this.target;
                // This branch checks no action and reads only the plugged extra, and does nothing
                // while the static opened flag is false.
                if( PrinterDriver.opened )
                {
                    int plugged = intent.getIntExtra( "plugged", -1 );
                    // A plugged value of 1 starts a connect; any other value, including a missing
                    // extra (-1), tears down a connected or connecting driver.
                    if( plugged == 1 )
                    {
                        if( !printerDriver.connected && !printerDriver.busy )
                        {
                            // busy is set before the task starts so a second broadcast arriving
                            // meanwhile doesn't launch another ConnectTask.
                            printerDriver.busy = true;
                            ConnectTask connectTask = new ConnectTask( 1, printerDriver );
                            connectTask.start();
                        }
                    }
                    else if( printerDriver.connected )
                    {
                        printerDriver.closeSilently();
                    }
                    else if( printerDriver.busy )
                    {
                        // A connect is still running: retryCount is set to 31, then this thread
                        // waits one second and closes the driver if the attempt connected in the
                        // meantime. The sleep blocks whatever thread runs onReceive.
                        printerDriver.retryCount = 31;

                        try
                        {
                            Thread.sleep( 1000L );
                        }
                        catch( InterruptedException ex )
                        {
                            ex.printStackTrace();
                        }

                        if( printerDriver.connected )
                        {
                            printerDriver.closeSilently();
                        }
                    }
                }
                break;

            default:
                ScaleDriverNativeSunmiS2 scaleDriverNativeSunmiS2 = ( ScaleDriverNativeSunmiS2 ) this.target;

                // Missing weight extras default to 0.0.
                double weightGross = intent.getDoubleExtra( "weightGross", 0.0 );
                double weightTare = intent.getDoubleExtra( "weightTare", 0.0 );
                double weightNet = intent.getDoubleExtra( "weightNet", 0.0 );

                String tareTypeString = intent.getStringExtra( "tareType" );
                int tareType;

                // Unknown or missing tare types fall back to 5
                if( tareTypeString != null )
                {
                    try
                    {
                        tareType = eu.elnerex.mapi.opi.ch.a_2.v( tareTypeString );
                    }
                    catch( IllegalArgumentException ex )
                    {
                        tareType = 5;
                    }
                }
                else
                {
                    tareType = 5;
                }

                // Null units become empty strings so both the log line and the listener get text
                // rather than null.
                String quantityUnit = intent.getStringExtra( "quantityUnit" );
                if( quantityUnit == null )
                {
                    quantityUnit = "";
                }

                double unitPrice = intent.getDoubleExtra( "singlePrice", 0.0 );
                double totalPrice = intent.getDoubleExtra( "totalPrice", 0.0 );

                String currencyUnit = intent.getStringExtra( "currency" );
                if( currencyUnit == null )
                {
                    currencyUnit = "";
                }

                boolean isNegative = intent.getBooleanExtra( "isNegative", false );
                // isError defaults to true, so a broadcast without the flag is reported as an
                // error reading; isFinal defaults to false.
                boolean priceError = intent.getBooleanExtra( "isError", true );
                boolean priceReady = intent.getBooleanExtra( "isFinal", false );

                AppLogger.warnTagged(
                    "Speedy",
                    "ScaleDriverNativeSunmiS2.broadcastReceiver: gross: " + weightGross + quantityUnit
                        + ", tare: " + weightTare + quantityUnit
                        + ", net: " + weightNet + quantityUnit
                        + ", ppu: " + unitPrice + currencyUnit
                        + ", total: " + totalPrice + currencyUnit
                        + ", isNegative: " + isNegative
                        + ", isError: " + priceError
                        + ", isFinal: " + priceReady
                );

                // totalPrice and the currency only reach the log; the listener gets gross, tare,
                // net, tare type, unit, unit price and the three flags. The listener is cast to
                // PosDetailScaleListener, so any other listener type throws ClassCastException.
                if( ScaleDriverNativeSunmiS2.getExtListener( scaleDriverNativeSunmiS2 ) != null )
                {
                    ( ( PosDetailScaleListener ) ScaleDriverNativeSunmiS2.getExtListener( scaleDriverNativeSunmiS2 ) ).onScaleData(
                        weightGross,
                        weightTare,
                        weightNet,
                        tareType,
                        quantityUnit,
                        unitPrice,
                        isNegative,
                        priceError,
                        priceReady
                    );
                }
                else
                {
                    // Without a listener the reading is only logged as an error and goes nowhere
                    // else.
                    AppLogger.errorTagged(
                        "Speedy",
                        "ScaleDriverNativeSunmiS2.broadcastReceiver: no ScaleDriverListener_IF listener registered!"
                    );
                }
                break;
        }
    }
}
