package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the serial port library of the built-in printers and displays, which sets the
 * line up (baud rate, data bits, parity, ...) in native code. This one opens the device node as a
 * plain file, so the line keeps the settings the system gave it; the line parameters are kept
 * but not applied.
 */
public class SerialPort {

    public final File device;
    public final int baudRate;
    public final int dataBits;
    public final int flowControl;
    public final int stopBits;
    public final int parity;

    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    public SerialPort(File device, int baudRate, int flags, boolean exclusive) throws IOException {
        this(device, baudRate, 8, 0, 1, 0);
    }

    public SerialPort(File device, int baudRate, int dataBits, int flowControl, int stopBits, int parity) throws IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("No read/write access to " + device);
        }
        this.device = device;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.flowControl = flowControl;
        this.stopBits = stopBits;
        this.parity = parity;
        this.inputStream = new FileInputStream(device);
        this.outputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            inputStream.close();
        } catch (IOException ignored) {
            // closing the output stream below still releases the device
        }
        try {
            outputStream.close();
        } catch (IOException ignored) {
            // nothing left to release
        }
    }
}
