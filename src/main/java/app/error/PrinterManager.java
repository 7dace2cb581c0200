/*
 * Wraps a single printer/display connection behind public calls that log their outcome and report
 * failures as ErrorCodeException codes. connect picks a transport from the shape of the address: a
 * Bluetooth MAC, a slash path (USB), or anything else (TCP). It then builds a model-specific
 * PrinterBase through configurePort and connects it over that transport. The shared state is the
 * port field and the connected flag. Nearly every later call first passes ensurePortOpen and then
 * a capability flag on the port. disconnect clears that state, and the next connect reuses any
 * transport object still held.
 */
package app.error;

import android.content.Context;

import app.settings.FileLogger;

import bluetooth.printer.BluetoothConnection;
import bluetooth.printer.NetPrinterPort;
import bluetooth.printer.TcpManager;

import device.worker.ResponseParserThread;

import logging.ExceptionLogger;

import printer.EscPPrinter;
import printer.PrinterBase;
import printer.PrinterInitializer;

import java.io.File;
import java.util.regex.Pattern;

public final class PrinterManager {

    /**
     * Written by setCommand only for codes 1 and 16, and passed to the EscPPrinter constructor in
     * configurePort.
     */
    public int printMode;
    /**
     * Offsets, width and height are read only when configurePort builds a new port, so they must
     * be set before connect to take effect.
     */
    public int xOffset;
    public int yOffset;
    public int width;
    /**
     * Only the EscPPrinter models 281 and 284 use height; the PrinterInitializer models ignore it.
     */
    public int height;
    /**
     * True only after a connect or connectUsb that did not throw; disconnect resets it in its
     * finally block.
     */
    public boolean connected;
    /**
     * 0 for a Bluetooth address, 1 inside connectUsb, 2 for other addresses in connect;
     * configurePort reads it for model 295.
     */
    public int portType;
    /**
     * Holds the last code accepted by setCommand and is passed to each new port's constructor, so
     * a code set before connect reaches the port that connect builds.
     */
    public int lastCommand;

    /**
     * Used to register the Bluetooth receiver and to locate the log directory; within this class,
     * only connectUsb and setLogConfig write it.
     */
    public Context context;

    /**
     * Replaced outright on every configurePort call and set to null by disconnect.
     */
    public PrinterBase port;
    /**
     * Each transport is created lazily and kept for reuse; after a connect that succeeds, only the
     * transport in use is non-null.
     */
    public BluetoothConnection bluetoothPort;
    public TcpManager networkPort;
    public NetPrinterPort usbPort;

    /**
     * Accepts exactly the eight codes that configurePort has cases for, so a new model must be
     * added to both lists.
     */
    public static void checkPrinterModel(int printerModel) throws ErrorCodeException {
        boolean valid = printerModel == 281
                || printerModel == 284
                || printerModel == 291
                || printerModel == 295
                || printerModel == 298
                || printerModel == 301
                || printerModel == 302
                || printerModel == 303;


        if (!valid) {
            String message = "Parameter is invalid.:printerModel = ";
            // The message is built by ExceptionLogger.format from the rejected value and the
            // prefix.
            throw new ErrorCodeException(-9999, ExceptionLogger.format(printerModel, message));
        }
    }

    /**
     * Every template/display method follows the same shape: a level-0 log on entry, the open-port
     * and pageModeSaved checks, one port call, then a level-1 log on success or a level-2 log on
     * failure.
     */
    public final void showTemplate(int slideId) throws ErrorCodeException {
        FileLogger.writeLog(0, "PrinterManager", "showTemplate", (String)null);

        try {
            this.ensurePortOpen();
            // Display operations need a port whose pageModeSaved flag is set; a port without it
            // gets -1 even when open.
            if (!this.port.pageModeSaved) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.printWithTime(slideId);

            FileLogger.writeLog(1, "PrinterManager", "showTemplate", (String)null);
        } catch (ErrorCodeException ex) {
            // Only ErrorCodeException is caught here, so any other exception from the port passes
            // through unlogged and unwrapped.
            FileLogger.writeLog(2, "PrinterManager", "showTemplate", ex.getMessage());
            throw ex;
        }
    }

    public final void turnOnScreen(boolean displayOn) throws ErrorCodeException {
        FileLogger.writeLog(0, "PrinterManager", "turnOnScreen", (String)null);

        try {
            this.ensurePortOpen();
            if (!this.port.pageModeSaved) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.setDisplayPower(displayOn);

            FileLogger.writeLog(1, "PrinterManager", "turnOnScreen", (String)null);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "turnOnScreen", ex.getMessage());
            throw ex;
        }
    }

    /**
     * Guards connect against reusing a live port; if a usbPort exists, the open port is rejected
     * only when usbPort reports state 3.
     */
    public final void ensurePortClosed() throws ErrorCodeException {
        if (this.port != null && this.port.isConnected()) {
            if (this.usbPort == null || this.usbPort.getConnectState() == 3) {
                throw new ErrorCodeException(-11, "Port already open.");
            }
        }
    }

    /**
     * Both checks give the same -12 code, so callers cannot tell a cleared flag from a missing
     * port.
     */
    public final void ensurePortOpen() throws ErrorCodeException {
        if (!connected) {
            throw new ErrorCodeException(-12, "Port closed.");
        }
        if (port == null) {
            throw new ErrorCodeException(-12, "Port closed.");
        }
    }

    /**
     * Builds a fresh port for the model from the current field values and stores it in port; it
     * does not connect it.
     */
    public final void configurePort(int printerModel) throws ErrorCodeException {
        String logMessage;
        switch(printerModel) {
            case 281: {
                // Model 281 passes a fixed 300000 in the position where model 284 passes width.
                EscPPrinter escPrinter = new EscPPrinter(xOffset, yOffset, 300000, height, lastCommand, printMode);
                escPrinter.modelVariant = 7;
                port = escPrinter;
                return;
            }

            case 284: {
                EscPPrinter escPrinter = new EscPPrinter(xOffset, yOffset, width, height, lastCommand, printMode);
                escPrinter.modelVariant = 9;
                port = escPrinter;
                return;
            }

            case 291: {
                PrinterInitializer printer = new PrinterInitializer(xOffset, yOffset, width, lastCommand, 4);
                printer.port = 26;
                printer.modelSetting = 1;
                printer.extraSetting = 0;
                printer.extendedFeatures = true;
                printer.defaultFontSize = 223;
                printer.autoStatusCheck = true;
                printer.advancedMode = false;
                port = printer;
                return;
            }

            case 295: {
                PrinterInitializer printer = new PrinterInitializer(xOffset, yOffset, width, lastCommand, 3);
                printer.port = 30;
                // portType is already set when this runs: a Bluetooth address gives port 30, while
                // a network address (portType 2) or the USB path (portType 1) gives 28.
                if (portType != 0) {
                    printer.port = 28;
                }
                printer.modelSetting = 1331;
                printer.extraSetting = 0;
                printer.extendedFeatures = true;
                printer.defaultFontSize = 223;
                printer.autoStatusCheck = true;
                printer.advancedMode = false;
                port = printer;
                return;
            }

            case 298: {
                PrinterInitializer printer = new PrinterInitializer(xOffset, yOffset, width, lastCommand, 1);
                printer.port = 33;
                printer.modelSetting = 330;
                printer.extraSetting = 0;
                printer.extendedFeatures = false;
                printer.defaultFontSize = 23;
                printer.autoStatusCheck = true;
                printer.advancedMode = false;
                port = printer;
                return;
            }

            case 301: {
                PrinterInitializer printer = new PrinterInitializer(xOffset, yOffset, width, lastCommand, 5);
                printer.port = 37;
                printer.modelSetting = 1331;
                printer.extraSetting = 3810;
                printer.extendedFeatures = true;
                printer.defaultFontSize = 223;
                printer.autoStatusCheck = true;
                printer.advancedMode = true;
                port = printer;
                return;
            }

            case 302: {
                PrinterInitializer printer = new PrinterInitializer(xOffset, yOffset, width, lastCommand, 2);
                printer.port = 36;
                printer.modelSetting = 220;
                printer.extraSetting = 0;
                printer.extendedFeatures = false;
                printer.defaultFontSize = 23;
                printer.autoStatusCheck = true;
                printer.advancedMode = false;
                port = printer;
                return;
            }

            case 303: {
                PrinterInitializer printer = new PrinterInitializer(xOffset, yOffset, width, lastCommand, 0);
                printer.port = 38;
                printer.modelSetting = 330;
                printer.extraSetting = 0;
                printer.extendedFeatures = false;
                printer.defaultFontSize = 23;
                printer.autoStatusCheck = false;
                printer.advancedMode = true;
                port = printer;
                return;
            }

            default:
                logMessage = "Parameter is invalid.:printerModel = ";
                throw new ErrorCodeException(-9999, ExceptionLogger.format(printerModel, logMessage));
        }

    }

    public final void connect(int printerModel, String address) throws ErrorCodeException {
        try {
            // Validations
            if (address.length() == 0) {
                // A null address throws NullPointerException here, which the generic catch turns
                // into -9999 "Parameter is invalid.".
                throw new ErrorCodeException(-9999, "Parameter is invalid.:address is null or 0.");
            }
            // Checks run before any state changes, so a rejected call leaves port and the
            // transports untouched.
            ensurePortClosed();
            checkPrinterModel(printerModel);

            // Determine connection type
            boolean isBluetooth = Pattern.compile("^([0-9A-Fa-f]{2}[:]){5}[0-9A-Fa-f]{2}$").matcher(address).matches();
            boolean isUsb = Pattern.compile("(/[^/]+)+$").matcher(address).matches();
            // Must be assigned before configurePort because model 295 chooses its port value from
            // it.
            portType = isBluetooth ? 0 : 2;

            // Network addresses are not supported for these printer models
            if (!isBluetooth && !isUsb &&
                    (printerModel == 284 || printerModel == 281 || printerModel == 298)) {
                // Thrown before configurePort, so no port object is built for the rejected
                // address.
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            // Configure port for printer model
            configurePort(printerModel);

            // Connect
            if (isBluetooth) {
                // The receiver is registered only when the connection object is first created;
                // later Bluetooth connects reuse the same object.
                if (bluetoothPort == null) {
                    bluetoothPort = new BluetoothConnection(BluetoothConnection.SPP_UUID);
                    bluetoothPort.registerAclReceiver(context);
                }
                port.connect(printerModel, bluetoothPort, address);
                // The other transports are released only after port.connect returns, so a failed
                // connect keeps them.
                if (networkPort != null) {
                    networkPort.release();
                    networkPort = null;
                }
                if (usbPort != null) {
                    usbPort.close();
                    usbPort = null;
                }
            } else if (isUsb) {
                // connectUsb repeats the checks, sets portType to 1 and calls configurePort again,
                // so the port built just above is replaced by a second one; connectUsb also sets
                // connected itself.
                connectUsb(printerModel, address, context);
            } else {
                if (networkPort == null) {
                    networkPort = new TcpManager();
                }
                port.connect(printerModel, networkPort, address);
                if (bluetoothPort != null) {
                    bluetoothPort.releaseResources();
                    bluetoothPort = null;
                }
                if (usbPort != null) {
                    usbPort.close();
                    usbPort = null;
                }
            }

            // Initialize the connection
            port.connection.initialize();
            ResponseParserThread writerThread = port.connection.writerThread;
            // Set last, so it becomes true only if connect and initialize both returned without
            // throwing.
            connected = true;

        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "connect", ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            FileLogger.writeLog(2, "PrinterManager", "connect", ex.getMessage());
            // The original exception is only logged; the thrown ErrorCodeException does not carry
            // it as a cause.
            throw new ErrorCodeException(-9999, "Parameter is invalid.");
        }
    }

    /**
     * Takes an Android Context instead of using the context field and stores it in that field only
     * on success; its failures are logged under the name "connect".
     */
    public final void connectUsb(int printerModel, String devicePath, Context activity) throws ErrorCodeException {
        try {
            // Validate parameters
            if (activity == null) {
                throw new ErrorCodeException(-9999, "Parameter is invalid.:activity is null.");
            }
            ensurePortClosed();
            checkPrinterModel(printerModel);

            // Overrides the value connect chose, so model 295 gets port 28 on this path.
            portType = 1;

            // Configure port for printer model
            configurePort(printerModel);

            // The NetPrinterPort is created from the given context only once, then reused on later
            // USB connects.
            if (usbPort == null) {
                usbPort = new NetPrinterPort(activity);
            }

            port.connect(printerModel, usbPort, devicePath);
            port.connection.initialize();
            ResponseParserThread writerThread = port.connection.writerThread;

            if (networkPort != null) {
                networkPort.release();
                networkPort = null;
            }
            if (bluetoothPort != null) {
                bluetoothPort.releaseResources();
                bluetoothPort = null;
            }

            // Stored after the connection succeeded, so a later Bluetooth connect or setLogConfig
            // sees this context.
            context = activity;
            connected = true;
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "connect", ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            FileLogger.writeLog(2, "PrinterManager", "connect", ex.getMessage());
            throw new ErrorCodeException(-9999, "Parameter is invalid.");
        }
    }

    /**
     * Leaves transport objects in place for reuse; only the port and the connected flag are
     * cleared.
     */
    public final void disconnect() throws ErrorCodeException {

        String exceptionMessage;
        try {
            this.ensurePortOpen();
            try {
                // A failure of this status read is only logged, so the disconnect still goes
                // ahead.
                this.port.readStatusInto(new int[]{3}, 4000);
            } catch (Exception ex) {
                exceptionMessage = ex.getMessage();
                FileLogger.writeLog(2, "PrinterManager", "disconnect", exceptionMessage);
            }

            this.port.connection.initialize();
            ResponseParserThread resp = this.port.connection.writerThread;
            this.port.disconnect();
        } catch (ErrorCodeException ex) {
            exceptionMessage = ex.getMessage();
            FileLogger.writeLog(2, "PrinterManager", "disconnect", exceptionMessage);
            throw ex;
        } catch (Exception ex) {
            exceptionMessage = ex.getMessage();
            FileLogger.writeLog(2, "PrinterManager", "disconnect", exceptionMessage);
            throw new ErrorCodeException(-9999, "Parameter is invalid.");
        } finally {
            // Runs on every outcome, including the -12 thrown when nothing was open, so the
            // manager always ends in the closed state.
            this.port = null;
            this.connected = false;
        }
    }

    /**
     * The port fills output[0]; if it writes nothing, the method returns the initial 0.
     */
    public final int getStatus() throws ErrorCodeException {
        int[] output = new int[1];

        try {
            output[0] = 0;
            this.ensurePortOpen();
            // Status and drawer calls check portOpen rather than pageModeSaved, so they work on
            // ports that cannot run the display methods.
            if (!this.port.portOpen) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.getStatus(output);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "getStatus", ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            FileLogger.writeLog(2, "PrinterManager", "getStatus", ex.getMessage());
            throw new ErrorCodeException(-9999, "Parameter is invalid.");
        }

        return output[0];
    }

    public final void openDrawer(int drawerId) throws ErrorCodeException {
        try {
            this.ensurePortOpen();
            if (!this.port.portOpen) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.waitStatus(drawerId);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "openDrawer", ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            FileLogger.writeLog(2, "PrinterManager", "openDrawer", ex.getMessage());
            throw new ErrorCodeException(-9999, "Parameter is invalid.");
        }
    }

    /**
     * Same gate as the other display methods; the path is handed to the port unchecked.
     */
    public final void registerImageData(String slidesPath) throws ErrorCodeException {
        FileLogger.writeLog(0, "PrinterManager", "registerImageData", (String)null);

        try {
            this.ensurePortOpen();
            if (!this.port.pageModeSaved) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.uploadBackgroundImage(slidesPath);

            FileLogger.writeLog(1, "PrinterManager", "registerImageData", (String)null);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "registerImageData", ex.getMessage());
            throw ex;
        }
    }

    /**
     * slideId, filePath and content reach uploadSlide as given; no checks happen at this level.
     */
    public final void registerSlideData(int slideId, String filePath, String content) throws ErrorCodeException {
        FileLogger.writeLog(0, "PrinterManager", "registerSlideData", (String)null);

        try {
            this.ensurePortOpen();
            if (!this.port.pageModeSaved) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.uploadSlide(slideId, filePath, content);

            FileLogger.writeLog(1, "PrinterManager", "registerSlideData", (String)null);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "registerSlideData", ex.getMessage());
            throw ex;
        }
    }

    public final void registerTemplate(String file) throws ErrorCodeException {
        FileLogger.writeLog(0, "PrinterManager", "registerTemplate", (String)null);

        try {
            this.ensurePortOpen();
            if (!this.port.pageModeSaved) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.uploadDisplayXml(file);

            FileLogger.writeLog(1, "PrinterManager", "registerTemplate", (String)null);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "registerTemplate", ex.getMessage());
            throw ex;
        }
    }

    /**
     * Pairs with registerSlideData and showTemplate, which take the same slideId.
     */
    public final void selectTemplate(int slideId) throws ErrorCodeException {
        FileLogger.writeLog(0, "PrinterManager", "selectTemplate", (String)null);

        try {
            this.ensurePortOpen();
            if (!this.port.pageModeSaved) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.selectSlide(slideId);

            FileLogger.writeLog(1, "PrinterManager", "selectTemplate", (String)null);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "selectTemplate", ex.getMessage());
            throw ex;
        }
    }

    public final void selectTemplateTextObject(int mapId) throws ErrorCodeException {
        FileLogger.writeLog(0, "PrinterManager", "selectTemplateTextObject", (String)null);

        try {
            this.ensurePortOpen();
            if (!this.port.pageModeSaved) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.selectMap(mapId);

            FileLogger.writeLog(1, "PrinterManager", "selectTemplateTextObject", (String)null);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "selectTemplateTextObject", ex.getMessage());
            throw ex;
        }
    }

    /**
     * Needs only an open port, with no capability flag, so raw bytes can go to any connected
     * model.
     */
    public final void sendBinary(byte[] binaryData) throws ErrorCodeException {
        try {
            // Checked before ensurePortOpen, so empty data gives -101 even when closed, and a null
            // array becomes -9999 through the generic catch.
            if (binaryData.length == 0) {
                throw new ErrorCodeException(-101, "The data whose data size is 0 byte was specified.");
            }
            this.ensurePortOpen();
            this.port.writeData(binaryData);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "sendBinary", ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            FileLogger.writeLog(2, "PrinterManager", "sendBinary", ex.getMessage());
            throw new ErrorCodeException(-9999, "Parameter is invalid.");
        }
    }


    /**
     * Accepts only 0–5, 13, 14, 16–19, 34, 37 and 45–48; any other code returns at once and
     * changes nothing. Codes 1 and 16 also set printMode. For example, setCommand(16) sets
     * printMode and lastCommand to 16, while setCommand(20) is ignored.
     */
    public final void setCommand(int encodingId) {
        if (encodingId != 0) {
            if (encodingId != 1) {
                if (encodingId != 2 && encodingId != 3 && encodingId != 4 && encodingId != 5
                        && encodingId != 13 && encodingId != 14 && encodingId != 34 && encodingId != 37) {
                    switch (encodingId) {
                        case 16:
                            this.printMode = encodingId;
                            break;
                        case 17:
                        case 18:
                        case 19:
                            break;
                        default:
                            switch (encodingId) {
                                case 45:
                                case 46:
                                case 47:
                                case 48:
                                    break;
                                default:
                                    return;
                            }
                    }
                }
            } else {
                this.printMode = encodingId;
            }
        }

        // Recorded even with no port, so the next configurePort passes it to the new port's
        // constructor.
        this.lastCommand = encodingId;
        PrinterBase printer = this.port;
        if (printer != null) {
            if (encodingId == 0 || encodingId == 1 || encodingId == 2 || encodingId == 3 ||
                    encodingId == 4 || encodingId == 5 || encodingId == 13 || encodingId == 14 ||
                    encodingId == 34 || encodingId == 37) {
                // An open port gets the code directly, so it takes effect without reconnecting.
                printer.encodingId = encodingId;
            } else {
                switch (encodingId) {
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        printer.encodingId = encodingId;
                        break;
                    default:
                        switch (encodingId) {
                            case 45:
                            case 46:
                            case 47:
                            case 48:
                                printer.encodingId = encodingId;
                            default:
                                break;
                        }
                }
            }

            // Read back from the port; for every code that reaches this point, the port holds the
            // value just assigned.
            this.lastCommand = printer.encodingId;
        }
    }

    /**
     * Needs context to be set, for example by an earlier connectUsb, or it throws "Context is not
     * set.".
     */
    public final void setLogConfig(int logLevel, int maxSizeKb) throws ErrorCodeException {

        Context activity = this.context;
        String exceptionMessage;
        String logDir;
        // Only results 0 to 3 from this call are accepted; logLevel itself is stored unchanged.
        switch (eu.elnerex.mapi.opi.ch.a_2.b(logLevel)) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Only zero is rejected; the size is stored in FileLogger.maxSizeLevel without
                // other range checks.
                if (maxSizeKb == 0) {
                    exceptionMessage = "logFileSize is empty.";
                    throw new ErrorCodeException(-9999, exceptionMessage);
                } else {
                    if (activity == null) {
                        exceptionMessage = "Context is not set.";
                        throw new ErrorCodeException(-9999, exceptionMessage);
                    }

                    // The level is written before the log file path is resolved, so it stays
                    // changed if the later steps fail.
                    synchronized(FileLogger.class) {
                        FileLogger.level = logLevel;
                    }

                    logDir = activity.getExternalFilesDir((String)null).getAbsolutePath();
                    // The log goes to "PrinterManager.log.0" in the app's external files
                    // directory.
                    FileLogger.logFile = new File(logDir, "PrinterManager.log.0");
                    synchronized(FileLogger.class) {
                        FileLogger.maxSizeLevel = maxSizeKb;
                    }
                    this.context = activity;
                    break;
                }
            default:
                exceptionMessage = "logLevel is invalid.";
                throw new ErrorCodeException(-9999, exceptionMessage);
        }
    }

    /**
     * Logged as setTemplateImageData but calls beginTemplate on the port.
     */
    public final void setTemplateImageData() throws ErrorCodeException {
        FileLogger.writeLog(0, "PrinterManager", "setTemplateImageData", (String)null);

        try {
            this.ensurePortOpen();
            if (!this.port.pageModeSaved) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.beginTemplate();

            FileLogger.writeLog(1, "PrinterManager", "setTemplateImageData", (String)null);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "setTemplateImageData", ex.getMessage());
            throw ex;
        }
    }

    /**
     * The value reaches the port as a barcode string, with no checks here.
     */
    public final void setTemplateQrCodeData(String barcodeValue) throws ErrorCodeException {
        FileLogger.writeLog(0, "PrinterManager", "setTemplateQrCodeData", (String)null);

        try {
            this.ensurePortOpen();
            if (!this.port.pageModeSaved) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.addBarcodeString(barcodeValue);

            FileLogger.writeLog(1, "PrinterManager", "setTemplateQrCodeData", (String)null);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "setTemplateQrCodeData", ex.getMessage());
            throw ex;
        }
    }

    /**
     * The alignment value is handed to addPlaceholder unchanged.
     */
    public final void setTemplateTextAlignment(int alignment) throws ErrorCodeException {
        FileLogger.writeLog(0, "PrinterManager", "setTemplateTextAlignment", (String)null);

        try {
            this.ensurePortOpen();
            if (!this.port.pageModeSaved) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.addPlaceholder(alignment);

            FileLogger.writeLog(1, "PrinterManager", "setTemplateTextAlignment", (String)null);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "setTemplateTextAlignment", ex.getMessage());
            throw ex;
        }
    }

    public final void setTemplateTextColor(int color) throws ErrorCodeException {
        FileLogger.writeLog(0, "PrinterManager", "setTemplateTextColor", (String)null);

        try {
            this.ensurePortOpen();
            if (!this.port.pageModeSaved) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.setTextColor(color);

            FileLogger.writeLog(1, "PrinterManager", "setTemplateTextColor", (String)null);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "setTemplateTextColor", ex.getMessage());
            throw ex;
        }
    }

    public final void setTemplateTextData(String text) throws ErrorCodeException {
        FileLogger.writeLog(0, "PrinterManager", "setTemplateTextData", (String)null);

        try {
            this.ensurePortOpen();
            if (!this.port.pageModeSaved) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.addText(text);

            FileLogger.writeLog(1, "PrinterManager", "setTemplateTextData", (String)null);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "setTemplateTextData", ex.getMessage());
            throw ex;
        }
    }

    /**
     * Takes no font argument; it only calls addPrintStart.
     */
    public final void setTemplateTextFont() throws ErrorCodeException {
        FileLogger.writeLog(0, "PrinterManager", "setTemplateTextFont", (String)null);

        try {
            this.ensurePortOpen();
            if (!this.port.pageModeSaved) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.addPrintStart();

            FileLogger.writeLog(1, "PrinterManager", "setTemplateTextFont", (String)null);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "setTemplateTextFont", ex.getMessage());
            throw ex;
        }
    }

    /**
     * Takes no margin argument; it only calls addPrintEnd.
     */
    public final void setTemplateTextLeftMargin() throws ErrorCodeException {
        FileLogger.writeLog(0, "PrinterManager", "setTemplateTextLeftMargin", (String)null);

        try {
            this.ensurePortOpen();
            if (!this.port.pageModeSaved) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.addPrintEnd();

            FileLogger.writeLog(1, "PrinterManager", "setTemplateTextLeftMargin", (String)null);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "setTemplateTextLeftMargin", ex.getMessage());
            throw ex;
        }
    }

    /**
     * Takes no spacing argument; it only calls addInit.
     */
    public final void setTemplateTextLineSpacing() throws ErrorCodeException {
        FileLogger.writeLog(0, "PrinterManager", "setTemplateTextLineSpacing", (String)null);

        try {
            this.ensurePortOpen();
            if (!this.port.pageModeSaved) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.addInit();

            FileLogger.writeLog(1, "PrinterManager", "setTemplateTextLineSpacing", (String)null);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "setTemplateTextLineSpacing", ex.getMessage());
            throw ex;
        }
    }

    /**
     * The size reaches setFontScale unchanged; any range check happens in the port.
     */
    public final void setTemplateTextSize(int fontSize) throws ErrorCodeException {
        FileLogger.writeLog(0, "PrinterManager", "setTemplateTextSize", (String)null);

        try {
            this.ensurePortOpen();
            if (!this.port.pageModeSaved) {
                throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
            }

            this.port.setFontScale(fontSize);

            FileLogger.writeLog(1, "PrinterManager", "setTemplateTextSize", (String)null);
        } catch (ErrorCodeException ex) {
            FileLogger.writeLog(2, "PrinterManager", "setTemplateTextSize", ex.getMessage());
            throw ex;
        }
    }
}
