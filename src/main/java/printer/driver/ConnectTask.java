/*
 * Runs one of three background jobs picked by mode, with arg holding its target. Mode 0 looks up
 * the USB serial port name for a PrinterDriver, mode 1 retries finding and opening that port, and
 * any other mode watches a BluetoothConnection and closes it if it is still incomplete after four
 * seconds. The jobs share state with PrinterDriver only through its public fields deviceName,
 * connected, retryCount and busy.
 */
package printer.driver;

import android.util.Log;

import com.deviceApi.Injection;
import com.brideto.devicedriverlib.drivers.BluetoothConnection;

import app.database.DBManager;
import app.log.AppLogger;

public final class ConnectTask extends Thread {
    public final int mode;
    public final Object arg;

    public ConnectTask(int mode, Object arg) {
        this.mode = mode;
        this.arg = arg;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        switch(mode) {
            case 0: {
                PrinterDriver printer = (PrinterDriver)this.arg;

                // Counts lookups: the loop ends on a found name or after the second attempt, so a
                // failed first try sleeps 200 ms and the second try ends the task whatever it
                // finds.
                int islogShown = 0;
                // "error" marks that no port is known, and stays if every lookup fails.
                printer.deviceName = "error";
                do {
                    try {
                        printer.deviceName = DBManager.findUsbSerialPort();
                    } catch (Exception err) {
                        Log.d(PrinterDriver.TAG, "getTtyusbInternal ERROR: " + err.getMessage());
                    }

                    ++islogShown;

                    if (printer.deviceName != "error" || islogShown > 1) {
                        return;
                    }

                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                while (true);
            }
            case 1: {
                PrinterDriver printer = (PrinterDriver)this.arg;
                printer.retryCount = 0;

                // Pre-increment makes the attempts 1 to 30, so up to 30 tries 500 ms apart, about
                // 15 s in all.
                while (++printer.retryCount <= 30) {
                    printer.deviceName = "error";
                    String name = DBManager.findUsbSerialPort();
                    printer.deviceName = name;

                    if (name != "error" && printer.deviceName != "error") {
                        try {
                            // A port still marked connected is closed with closeSilently, which
                            // keeps the static opened flag, so once connected is set again
                            // printData and getStatus accept calls.
                            if (printer.connected) {
                                printer.closeSilently();
                            }

                            String path = "/dev/" + printer.deviceName;
                            int baudRate = printer.baudRate;
                            int result = Injection.SerialPortopen(path, baudRate, 8, 1, 0, 0, 0);
                            // The open call reports failure as 0 or -1; any other value counts as
                            // an open port, and the loop stops without its sleep.
                            if (result != 0 && result != -1) {
                                printer.connected = true;
                                PrinterDriver.writeCommand(2, new byte[]{(byte)27, (byte)64});
                                break;
                            }
                        } catch (Exception e) {
                            Log.d(PrinterDriver.TAG, "open " + e.getMessage());
                        }
                    }

                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Cleared on success and after the last failed try alike.
                printer.busy = false;
                return;
            }
            default:
                BluetoothConnection bluetooth = (BluetoothConnection)this.arg;

                try {
                    // Waits four seconds; an interrupt during the wait ends the task and leaves
                    // the connection as it is.
                    Thread.sleep(4000L );
                } catch (InterruptedException e) {
                    // it's fine
                    return;
                }
                if( bluetooth.socket == null ||
                    bluetooth.input == null ||
                    bluetooth.output == null ) {
                    // An interrupt that arrives after the wait ends still skips the close and the
                    // warning.
                    if( !this.isInterrupted() ) {
                        bluetooth.closeStreams();
                        AppLogger.warnTagged("Speedy", "BluetoothConnection: connect ran into timeout. Stop connecting!");
                    }
                }
        }
    }
}
