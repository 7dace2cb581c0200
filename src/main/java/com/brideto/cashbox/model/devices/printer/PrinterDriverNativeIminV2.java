/*
 * Drives a printer reached through a bound Android printer service. connect starts an asynchronous
 * bind and will not start another while one is pending or a connection is established. Status
 * checks, drawer commands and print jobs each call connect first, then talk to the service through
 * PrinterServiceManager's shared printerService and registrationId, which are re-read on every
 * call. While not connected, drawer kicks and print jobs go into jobQueue instead, and shutdown
 * clears that queue and unbinds. The static accessors hand out the live flags, model reference and
 * queue, and run private steps for other code in the package.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import app.cashbox.data.Printer2;
import app.core.TypedHolder;
import app.pelsavio.DisplayTask;
import app.files2.Message2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import printer.aidl.CardReader;
import printer.aidl.PrinterServiceManager;
import printer.aidl.PrinterServiceProxy;
import printer.aidl.ServiceConnectionHandler;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import com.pepperm.cashbox.demo.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class PrinterDriverNativeIminV2 extends DeviceDriver implements PrinterDevice {
    /**
     * Set to true when a bind request starts and cleared only if that request fails, so together
     * with isConnected it keeps connect from issuing a second bind; this class itself only ever
     * clears isConnected.
     */
    private final AtomicBoolean isBinding = new AtomicBoolean(false);
    private final AtomicBoolean isConnected = new AtomicBoolean(false);
    /**
     * The model name decides the line width and the formatting branch in writeData; until a name
     * is stored through getPrinterModel, it matches neither model constant.
     */
    private final AtomicReference<String> printerModel = new AtomicReference<>("");
    /**
     * One listener instance is passed with every printImage call.
     */
    private final PrintResultListener printJobCallback = new PrintResultListener();
    /**
     * Synchronized because writeData and kickoutDrawer add to the queue while shutdown clears it,
     * possibly from different threads; each entry replays a call that arrived before the
     * connection existed.
     */
    private final List<Runnable> jobQueue = Collections.synchronizedList(new ArrayList<>());
    /**
     * Time of the last paced write; starting at 0 means the first paced write never sleeps.
     */
    private long lastWriteMillis = 0L;
    private static final String PRINTER_MODEL_58MM = "iMin_58_Printer";
    private static final String PRINTER_MODEL_80MM = "iMin_80_Printer";

    /**
     * Binding starts immediately with no connection object, and later calls pass their own.
     */
    public PrinterDriverNativeIminV2(String deviceId) {
        super(deviceId);
        connect(null);
    }

    /**
     * These accessors return the fields themselves rather than copies, so callers can change the
     * state that the instance methods read.
     */
    public static AtomicBoolean getBindingFlag(PrinterDriverNativeIminV2 driver) {
        return driver.isBinding;
    }

    public static AtomicBoolean getConnectedFlag(PrinterDriverNativeIminV2 driver) {
        return driver.isConnected;
    }

    public static AtomicReference<String> getPrinterModel(PrinterDriverNativeIminV2 driver) {
        return driver.printerModel;
    }

    public static List<Runnable> getJobQueue(PrinterDriverNativeIminV2 driver) {
        return driver.jobQueue;
    }

    public static int getPrinterWidth(PrinterDriverNativeIminV2 driver) {
        return driver.getPrinterWidthByModel();
    }

    public static void callDeterminePrinterModel(PrinterDriverNativeIminV2 driver, PrinterConnection printerConnection) {
        driver.determinePrinterModelAndFinishInit(printerConnection);
    }

    public static void callKickoutDrawer(PrinterDriverNativeIminV2 driver, PrinterConnection printerConnection) {
        driver.runKickoutDrawer(printerConnection);
    }

    /**
     * Returns at once when a bind is pending or done. isBinding is raised before bindService, and
     * it stays true after a successful request, so repeated calls do nothing until the flag is
     * cleared.
     */
    private void connect(PrinterConnection printerConnection) {
        if (isConnected.get() || isBinding.get()) return;

        isBinding.set(true);
        TypedHolder bindListener = new TypedHolder(this, printerConnection, 5, false);

        try {
            boolean success = PrinterServiceManager.instance.bindService(DbUtility.appContext, bindListener);
            // A refused bind or an exception clears isBinding so that the next call to connect
            // tries again.
            if (!success) {
                isBinding.set(false);
            }
        } catch (Exception e) {
            AppLogger.wtfException("PrinterDriverNativeIminV2.ctor: initializing printer service failed.", e);
            isBinding.set(false);
        }
    }

    /**
     * Registers a PrinterInitListener for this driver and connection with the service and returns
     * without waiting for it. If the service is not available yet, nothing is registered. A
     * RemoteException is only printed, while other exceptions also clear isBinding.
     */
    private void determinePrinterModelAndFinishInit(PrinterConnection printerConnection) {
        PrinterInitListener modelCallback = new PrinterInitListener(this, printerConnection);

        try {
            PrinterServiceManager mgr = PrinterServiceManager.instance;
            CardReader svc = PrinterServiceManager.printerService;
            if (svc != null) {
                try {
                    ((PrinterServiceProxy) svc).registerCallback(mgr.registrationId, modelCallback);
                } catch (RemoteException remoteException) {
                    remoteException.printStackTrace();
                }
            }
        } catch (Exception e) {
            AppLogger.wtfException("PrinterDriverNativeIminV2.determinePrinterModelAndFinishInit: unexpected error.", e);
            isBinding.set(false);
        }

    }

    /**
     * Example: "iMin_80_Printer" gives 48 columns, "iMin_58_Printer" gives 32, and any other value
     * gives -1.
     */
    private int getPrinterWidthByModel() {
        String model = printerModel.get();

        switch (model) {
            case PRINTER_MODEL_80MM:
                return 48;
            case PRINTER_MODEL_58MM:
                return 32;
            default:
                return -1;
        }
    }

    private void runKickoutDrawer(PrinterConnection printerConnection) {
        kickoutDrawer(printerConnection);
    }

    @Override
    public void checkDeviceStatus(PrinterConnection printerConnection) {
        connect(printerConnection);
        int status = -1;

        if (isConnected.get()) {

            try {
                PrinterServiceManager mgr = PrinterServiceManager.instance;
                CardReader svc = PrinterServiceManager.printerService;
                if (svc != null) {
                    try {
                        status = ((PrinterServiceProxy) svc).getStatus(mgr.registrationId);
                    } catch (RemoteException remoteException) {
                        remoteException.printStackTrace();
                    }
                }
            } catch (Exception e) {
                AppLogger.wtfException("PrinterDriverNativeIminV2.checkDeviceStatus: unexpected error.", e);
            }

        }

        // Only codes 0, 3, 4 and 7 get their own messages; each case returns so that the default
        // case does not overwrite deviceStatus.
        switch (status) {
            case 0:
                deviceStatus = Message2.newInfo();
                deviceStatus.setResource(R.string.txt_printerDeviceStatusReady);
                return;
            case 3:
                deviceStatus = Message2.newError();
                deviceStatus.setResource(R.string.txt_printerDeviceStatusCoverOpen);
                return;
            case 4:
                deviceStatus = Message2.newError();
                deviceStatus.setResource(R.string.txt_printerDeviceStatusOverheating);
                return;
            case 7:
                deviceStatus = Message2.newError();
                deviceStatus.setResource(R.string.txt_printerDeviceStatusPaperEnd);
                return;
            default:
                deviceStatus = Message2.newError();
                deviceStatus.setResource(R.string.txt_printerDeviceStatusUnknown);
        }
    }

    @Override
    public boolean isDrawerOpen(PrinterConnection printerConnection) {
        connect(printerConnection);
        if (isConnected.get()) {
            try {
                PrinterServiceManager mgr = PrinterServiceManager.instance;
                CardReader svc = PrinterServiceManager.printerService;
                if (svc != null) {
                    try {
                        return ((PrinterServiceProxy) svc).isReady(mgr.registrationId);
                    } catch (RemoteException remoteException) {
                        remoteException.printStackTrace();
                    }
                }
            } catch (Exception e) {
                AppLogger.wtfException("PrinterDriverNativeIminV2.isDrawerOpen: unexpected error.", e);
            }
        }

        return false;
    }

    @Override
    public void kickoutDrawer(PrinterConnection printerConnection) {
        connect(printerConnection);
        if (isConnected.get()) {
            try {
                PrinterServiceManager mgr = PrinterServiceManager.instance;
                CardReader svc = PrinterServiceManager.printerService;
                if (svc != null) {
                    try {
                        ((PrinterServiceProxy) svc).setDensity(mgr.registrationId);
                    } catch (RemoteException remoteException) {
                        remoteException.printStackTrace();
                    }
                }
            } catch (Exception e) {
                AppLogger.wtfException("PrinterDriverNativeIminV2.kickoutDrawer: unexpected error.", e);
            }
        } else {
            jobQueue.add(new DisplayTask(this, printerConnection, 4));
        }
    }

    @Override
    public void shutdown() {
        if (!jobQueue.isEmpty()) {
            jobQueue.clear();
        }

        if (isConnected.getAndSet(false)) {
            try {
                PrinterServiceManager mgr = PrinterServiceManager.instance;
                Context ctx = DbUtility.appContext;
                ServiceConnectionHandler svcConnection = mgr.connectionHandler;
                if (ctx != null && svcConnection != null) {
                    Log.d("NeoPrinterLibrary_NeoPrinterManager", ctx.getPackageName() + " unBindService!");
                    ctx.getApplicationContext().unbindService(svcConnection);
                } else {
                    Log.e("NeoPrinterLibrary_NeoPrinterManager", "unBindService parameter must be not null!");
                }
            } catch (Exception ignored) {
                // ignore
            }
        }

    }

    @Override
    public void writeData(PrinterConnection printerConnection, ByteArrayMap charsetMap, String printData, boolean waitForPause) {
        connect(printerConnection);
        Printer2 printer = (Printer2) printerConnection;

        if (printer.printPause > 0 && waitForPause) {
            // Example: with printPause 2 and the last write 500 ms ago, 500 - 2000 = -1500, so the
            // call sleeps 1500 ms. The timestamp is taken after the sleep.
            long remainingTime = System.currentTimeMillis() - lastWriteMillis - printer.printPause * 1000L;
            if (remainingTime < 0) {
                Utility.sleepMillis(-remainingTime);
            }

            lastWriteMillis = System.currentTimeMillis();
        }

        if (isConnected.get()) {
            // The formatted bytes are sent as one printImage payload together with the shared
            // result listener.
            EpsonFormatHelper formatHelper = EpsonFormatHelper.getInstance();
            ByteArrayOutputStream output = PRINTER_MODEL_58MM.equals(printerModel.get()) ?
                    formatHelper.format(printerConnection, printData.replace("", "") + "") :
                    formatHelper.format(printerConnection, printData);

            try {
                PrinterServiceManager mgr = PrinterServiceManager.instance;
                PrintResultListener callback = printJobCallback;
                CardReader svc = PrinterServiceManager.printerService;

                if (svc != null) {
                    try {
                        ((PrinterServiceProxy) svc).printImage(mgr.registrationId,
                                output.toByteArray(),
                                callback);
                    } catch (RemoteException remoteException) {
                        remoteException.printStackTrace();
                    }
                }
            } catch (Exception e) {
                AppLogger.wtfException("PrinterDriverNativeIminV2.writeData: unexpected error.", e);
            }

        } else {
            // Replays the same arguments, so pacing applies again when the job runs; if the driver
            // is still not connected then, the job queues itself again.
            jobQueue.add(() -> {
                writeData(printerConnection, charsetMap, printData, waitForPause);
            });
        }
    }

}
