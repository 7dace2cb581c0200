/*
 * Reads a login-key reader over the serial device /dev/ttymxc2 at 9600 baud. startListening stores
 * the activity and callback, opens the port unless already connected, and starts one
 * TorratecPollThread with this driver. Static accessors expose the input stream, the callback, the
 * activity and two lock objects to code holding a driver reference. Opening and closing the port
 * happen under serialPortLockObject, and each outcome updates deviceStatus. stopListening asks the
 * thread to stop, wakes it through threadSignalingObject, and then disconnects.
 */
package com.brideto.cashbox.model.devices.torratec;

import android.app.Activity;

import android_serialport_api.SerialPort;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.torratec.TorratecInput;
import app.torratec.TorratecPollThread;
import app.torratec.TorratecScanCallback;

import app.files2.Message2;

import app.log.AppLogger;

import java.io.File;
import java.io.InputStream;

/**
 * Torratec-Treiber für das CHD6800, angebunden über die serielle Schnittstelle.
 */
public class TorratecDriverNativeCHD6800 extends DeviceDriver implements TorratecInput {
    /**
     * The device path and baud rate are fixed; this class offers no way to change them.
     */
    private static final String COM_PORT = "/dev/ttymxc2";
    private static final int COM_BAUD_RATE = 9600;
    /**
     * Set true only after a non-null input stream was obtained, and cleared by disconnect.
     */
    private boolean isConnected = false;
    private Activity activityContext = null;
    private TorratecScanCallback callbackListener = null;
    private TorratecPollThread pollTorratecThread = null;

    /**
     * stopListening notifies this monitor to wake the poll thread; serialPortLockObject is held
     * while the port and stream are opened or closed.
     */
    private final Object threadSignalingObject = new Object();
    private final Object serialPortLockObject = new Object();
    private SerialPort serialPort = null;
    private InputStream serialInStream = null;

    /**
     * Returns the same monitor as getSerialPortLockObject.
     */
    public static Object getReadLock(TorratecDriverNativeCHD6800 driver) {
        return driver.serialPortLockObject;
    }

    /**
     * Returns the same monitor as getThreadSignalingObject.
     */
    public static Object getWaitLock(TorratecDriverNativeCHD6800 driver) {
        return driver.threadSignalingObject;
    }

    /**
     * The result is null before a successful connect and after disconnect.
     */
    public static InputStream getInputStream(TorratecDriverNativeCHD6800 driver) {
        return driver.serialInStream;
    }

    public static TorratecScanCallback getCallback(TorratecDriverNativeCHD6800 driver) {
        return driver.callbackListener;
    }

    public static Activity getActivity(TorratecDriverNativeCHD6800 driver) {
        return driver.activityContext;
    }

    public TorratecDriverNativeCHD6800(String id) {
        super(id);
    }

    // Accessors used by the poll thread
    public static Activity getActivityContext(TorratecDriverNativeCHD6800 driver) {
        return driver.activityContext;
    }

    public static TorratecScanCallback getCallbackListener(TorratecDriverNativeCHD6800 driver) {
        return driver.callbackListener;
    }

    public static InputStream getSerialInStream(TorratecDriverNativeCHD6800 driver) {
        return driver.serialInStream;
    }

    /**
     * With forceConnect false, an existing connection is left alone; within this class it is
     * called only with false.
     */
    private void connect(boolean forceConnect) {
        if (isConnected && !forceConnect) {
            return;
        }
        // The isConnected check runs before the lock is taken, and opening the port then happens
        // under the serial lock shared with disconnect.
        synchronized (serialPortLockObject) {
            AppLogger.logInfo("TorratecDriverNativeCHD6800: connect...");
            try {
                serialPort = new SerialPort(new File(COM_PORT), COM_BAUD_RATE, 0, false);
                serialInStream = serialPort.getInputStream();
            } catch (Throwable e) {
                AppLogger.logTaggedError("Speedy", "TorratecDriverNativeCHD6800.connect: error when connecting. " + e.getClass().toString() + ". " + e.getMessage());
                Message2 errorStatus = Message2.newError();
                errorStatus.setText("Fehler beim Verbinden mit Dallas-Schloss: " + e.getClass().toString() + " " + e.getMessage());
                deviceStatus = errorStatus;
                e.printStackTrace();
                return;
            }
            // A null stream also leaves isConnected false, so the next startListening tries to
            // connect again.
            if (serialInStream != null) {
                deviceStatus = Message2.newInfo();

                isConnected = true;
            } else {
                Message2 errorStatus = Message2.newError();
                errorStatus.setText("Fehler beim Verbinden mit Dallas-Schloss.");
                deviceStatus = errorStatus;
            }
        }
    }

    public static Object getSerialPortLockObject(TorratecDriverNativeCHD6800 driver) {
        return driver.serialPortLockObject;
    }

    public static Object getThreadSignalingObject(TorratecDriverNativeCHD6800 driver) {
        return driver.threadSignalingObject;
    }

    @Override
    public void disconnect() {
        // The stream is closed before the port. Close failures are only logged and each reference
        // is still nulled, so a second call finds nothing to close.
        synchronized (serialPortLockObject) {
            AppLogger.logInfo("TorratecDriverNativeCHD6800: disconnect...");
            // Cleanup all serial port related stuff...
            if (serialInStream != null) {
                try {
                    serialInStream.close();
                } catch (Exception e) {
                    AppLogger.logTaggedError("Speedy", "TorratecDriverNativeCHD6800.disconnect: error when closing stream. " + e.getClass().toString() + " " + e.getMessage());
                }
                serialInStream = null;
            }
            if (serialPort != null) {
                try {
                    serialPort.close();
                } catch (Exception e) {
                    AppLogger.logTaggedError("Speedy", "TorratecDriverNativeCHD6800.disconnect: error when closing port. " + e.getClass().toString() + " " + e.getMessage());
                }
                serialPort = null;
            }
            // The status resets to info and isConnected to false even when nothing was open.
            deviceStatus = Message2.newInfo();
            isConnected = false;
        }
    }

    @Override
    public void startListening(Activity activityContext, TorratecScanCallback callbackListener) {
        this.activityContext = activityContext;
        this.callbackListener = callbackListener;

        // Does nothing if already connected; a failed connect still lets the poll thread start
        // below.
        connect(false);

        // Only one poll thread exists at a time; repeated calls update the callback and activity
        // without starting another thread.
        if (pollTorratecThread == null) {
            pollTorratecThread = new TorratecPollThread(this);
            pollTorratecThread.start();
        }
    }


    @Override
    public void stopListening() {
        if (pollTorratecThread != null) {
            // Force thread to stop and release it...
            pollTorratecThread.stopRequested = true;
            // The stop flag is set before the notify inside the monitor, so a thread waiting on
            // this object wakes up and, after reacquiring the monitor, sees the flag.
            synchronized (threadSignalingObject) {
                threadSignalingObject.notify();
            }
            // The reference is dropped without waiting for the thread to end, and disconnect then
            // closes the port under the serial lock.
            pollTorratecThread = null;
        }
        disconnect();
    }

    @Override
    public boolean handleKeyboardInput(String inputString) {
        // Input for this driver arrives through the serial port, so string input is always
        // reported as unhandled.
        return false;
    }
}
