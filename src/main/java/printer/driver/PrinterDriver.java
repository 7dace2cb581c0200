/*
 * Drives a serial-port printer through the static Injection calls. open finds the port with a
 * ConnectTask, opens it and probes the module, falling back to 57600 baud; getStatus and printData
 * then work only while the static opened flag and the instance's connected flag are both set.
 * Methods answer with int codes: 100 when the port is not open, -1 on an exception or failed
 * command, 0 or 1 for the outcome otherwise. opened is shared by all instances, while connected,
 * deviceName and baudRate belong to one driver.
 */
package printer.driver;

import android.util.Log;

import com.deviceApi.Injection;

public final class PrinterDriver {
    public static final String TAG;
    public static final Injection injection = new Injection();
    /**
     * Set by open and cleared only by closePort; closeSilently leaves it set.
     */
    public static boolean opened = false;
    /**
     * Baud rate for the next open; open may leave it at 57600 or reset it to 115200.
     */
    public int baudRate;
    /**
     * Port name under /dev, or "error" when no port was found.
     */
    public String deviceName;
    public boolean connected;
    public int retryCount;
    /**
     * Cleared by ConnectTask mode 1 when its retry loop ends.
     */
    public boolean busy;
    public static final Object lock = new Object();
    public int printerState;
    public String statusText;
    public boolean batteryLow;

    public final int getStatus() {
        if (opened && this.connected) {
            try {
                byte[] buf = new byte[1];
                byte[] priiru = new byte[1];
                byte[] emptyCommand = new byte[]{};

                // A positive count from the code-4 write lets the two single-byte replies be read;
                // otherwise the result is -1.
                if (writeCommand(4, emptyCommand) > 0) {
                    Injection.SerialPortread(buf, 1, 1000);
                    Injection.SerialPortread(priiru, 1, 1000);
                    // 224 masks the top three bits: the result is 1 only when both bytes have them
                    // clear, so 0x12 and 0x00 give 1 while 0x20 in either gives 0.
                    if ((byte)(buf[0] & 224) == 0 && (byte)(priiru[0] & 224) == 0) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    return -1;
                }
            } catch (Exception e) {
                String message = "setLinespace " + e.getMessage();
                Log.d(TAG, message);
                return -1;
            }
        } else {
            return 100;
        }
    }

    public final int checkStatus() {
        return getStatus();
    }

    public static int detectPrinterModule() {
        try {
            byte[] buffer = new byte[64];
            byte[] response = new byte[64];

            for(int i = 0; i < 10; ++i) {
                buffer[i] = (byte) 0;
            }

            for(int i = 0; i < 10; ++i) {
                response[i] = (byte) 0;
            }

            byte[] emptyCommand = new byte[]{};

            if (PrinterDriver.writeCommand(3, emptyCommand) <= 0) {
                return -1;
            } else {
                int read = 1;
                int total = 0;

                // Reads in chunks of up to 32 bytes until a read returns nothing or 64 bytes are
                // gathered; slots never filled stay zero, so a reply shorter than four bytes
                // cannot match the header checked below.
                while (read > 0 && total < 64) {
                    read = Injection.SerialPortread(buffer, 32, 1000);

                    if (read > 0) {
                        for(int j = 0; j < read; ++j) {
                            response[total] = buffer[j];
                            ++total;
                        }
                    }
                }

                // the module answers with a "[Ver" header
                if (total > 0 && response[0] == 91 && response[1] == 86 && response[2] == 101 && response[3] == 114) {
                    return 0;
                } else {
                    return -1;
                }
            }
        } catch (Exception e) {
            String message = "GetPrinterModule " + e.getMessage();
            Log.d(TAG, message);
            return -1;
        }
    }

    public final int open() {
            // An already opened port is closed before reopening.
            if (PrinterDriver.opened) {
                this.closePort();
            }

            try {
                ConnectTask task = (new ConnectTask(0, this))
                    ;
                task.start();

                try {
                    // Waits one second for the lookup started above to set deviceName.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (deviceName != "error") {
                    String path = "/dev/" + deviceName;

                    int result = Injection.SerialPortopen(path, baudRate, 8, 1, 0, 0, 0);

                    if (result != 0 && result != -1) {

                        int module = detectPrinterModule();

                        // A failed probe retries once at 57600 after a 500 ms pause; if that open
                        // or probe also fails, the port is closed, baudRate goes back to 115200
                        // and the result is 1, while a module that answers at 57600 leaves
                        // baudRate at 57600.
                        if (module != 0) {
                            this.closePort();

                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            baudRate = 57600;

                            result = Injection.SerialPortopen(path, baudRate,
                                8,
                                1,
                                0,
                                0,
                                0
                            );

                            if (result == 0 || result == -1) {
                                this.closePort();
                                this.baudRate = 115200;

                                return 1;
                            }

                            if (detectPrinterModule() != 0) {
                                this.baudRate = 115200;

                                this.closePort();
                                return 1;
                            }
                        }

                        // Reached once either probe succeeds; the result of the code-2 write after
                        // it is not checked.
                        opened = true;
                        connected = true;

                        writeCommand(2, new byte[]{});
                        return 0;
                    } else {

                        return 1;
                    }
                } else {

                    return 1;
                }
            } catch (Exception e) {
                String message = "open " + e.getMessage();
                Log.d(TAG, message);
                return -1;
            }
    }

    public final int closePort() {
                try {
                    int result = Injection.SerialPortclose();

                    // Only a zero result clears both flags; any other result returns 1 and leaves
                    // them as they were.
                    if (result == 0) {
                        opened = false;
                        connected = false;
                        return 0;
                    } else {

                        return 1;
                    }
                } catch (Exception e) {
                    String message = "close " + e.getMessage();
                    Log.d(PrinterDriver.TAG, message);
                    return -1;
                }
    }

    public final void closeSilently(){
        try {
            // Used by ConnectTask before reopening: a zero result clears only connected, and
            // failures are logged, not returned.
            int result = Injection.SerialPortclose();

            if (result == 0) {
                connected = false;
            }
        } catch (Exception e) {
            String message = "close " + e.getMessage();
            Log.d(PrinterDriver.TAG, message);
        }
    }

    public static int writeCommand(int code, byte[] data) {
        // Returns Injection's count as is; callers read a positive count as a sent command.
        int written = Injection.SerialPortwriteLength(data, code);

        return written;
    }

    public final int printData(int code, byte[] data) {
        if (opened && this.connected) {
            int written;

            try {
                written = writeCommand(code, data);
                byte[] emptyCommand = new byte[]{};
                // A code-1 write with no data follows every data write; its result is ignored, and
                // the return code comes from the data write: 0 for a positive count, else 1.
                writeCommand(1, emptyCommand);
            } catch (Exception e) {
                String message = "printDate " + e.getMessage();
                Log.d(TAG, message);
                return -1;
            }

            if (written > 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 100;
        }
    }

    static {
        TAG = "PrinterManager";
    }
}
