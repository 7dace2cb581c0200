/*
 * EscPosPrinter variant that, in mode 0, sends a fixed command, parses the reply into a model
 * number and requires it to equal printerModel, retrying once on failure. Other modes use the
 * parent's initialization.
 */
package printer;

import app.error.ErrorCodeException;
import app.settings.FileLogger;
import bluetooth.printer.ManagerBase;
import bluetooth.printer.NetPrinterPort;

public final class PrinterInitializer extends EscPosPrinter {
    public static final byte[] headerBytes = {31, 76, 68, 49, 4, 0, 0, 0, 73, 68, 84, 1};
    public final int mode;

    public PrinterInitializer(int i, int i2, int i3, int i4, int i5) {
        super(i, i2, i3, i4);
        this.mode = i5;
    }

    @Override // printer.EscPosPrinter
    public void initialize() throws ErrorCodeException {
        switch (mode) {
            case 0: {
                byte[] command = headerBytes;
                int[] model = new int[1];
                try {
                    // model is a one-element array so parseResponse can fill in the reported
                    // model. A mismatch thrown here is also caught below, so it triggers the
                    // single retry too.
                    parseResponse(model, sendCommand(command, (byte) 16, 3000, 3000), 1200);
                    FileLogger.log(2, "DSP_A01", "initializePrinter", "analyzeReceiveData End");
                    if (model[0] != printerModel) {
                        throw new ErrorCodeException(-9999, "Parameter is invalid.:Printer model does not match.");
                    }
                } catch (ErrorCodeException e) {
                    // first attempt failed: reconnect a network port and query the model once more
                    ManagerBase manager = this.connection;
                    // Only network ports are reconnected; other connections are retried as they
                    // are.
                    if (manager != null && manager instanceof NetPrinterPort) {
                        manager.reconnect(connectionInfo);
                    }
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException interrupted) {
                        // An interrupted pause is only logged, and the retry still runs.
                        interrupted.printStackTrace();
                    }
                    // A second failure or mismatch is not caught and leaves initialize as an
                    // ErrorCodeException.
                    parseResponse(model, sendCommand(command, (byte) 16, 3000, 3000), 1200);
                    FileLogger.log(2, "DSP_A01", "initializePrinter", "analyzeReceiveData End");
                    if (model[0] != printerModel) {
                        throw new ErrorCodeException(-9999, "Parameter is invalid.:Printer model does not match.");
                    }
                }
                return;
            }
            default:
                super.initialize();
                return;
        }
    }
}
