package com.deviceApi;

import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the serial port interface of the built-in printer's device SDK, whose native
 * library is not part of the app. It opens the device node through SerialPort and reads and
 * writes raw bytes; the SDK's framing of numbered commands is not known, so
 * SerialPortwriteLength sends the command's data as it is.
 */
public final class Injection {
    private static final String TAG = "Injection";
    private static SerialPort port;

    /**
     * Opens the port; returns 1 when it is open, -1 on failure.
     */
    public static synchronized int SerialPortopen(String path, int baudRate, int dataBits, int stopBits, int parity, int flowControl, int flags) {
        SerialPortclose();
        try {
            port = new SerialPort(new File(path), baudRate, dataBits, flowControl, stopBits, parity);
            return 1;
        } catch (IOException | SecurityException e) {
            Log.d(TAG, "SerialPortopen " + path + ": " + e.getMessage());
            port = null;
            return -1;
        }
    }

    /**
     * Closes the port; returns 0, or -1 when none was open.
     */
    public static synchronized int SerialPortclose() {
        if (port == null) {
            return -1;
        }
        port.close();
        port = null;
        return 0;
    }

    /**
     * Writes the bytes; returns their number, or -1 when the port is not open or the write fails.
     */
    public static synchronized int SerialPortwrite(byte[] data) {
        if (port == null) {
            return -1;
        }
        try {
            port.getOutputStream().write(data);
            port.getOutputStream().flush();
            return data.length;
        } catch (IOException e) {
            Log.d(TAG, "SerialPortwrite " + e.getMessage());
            return -1;
        }
    }

    public static int SerialPortwriteLength(byte[] data, int command) {
        return SerialPortwrite(data);
    }

    /**
     * Reads up to length bytes, waiting at most timeoutMillis for the first; returns the number
     * read, 0 when none came in time, or -1 when the port is not open or the read fails.
     */
    public static int SerialPortread(byte[] buffer, int length, int timeoutMillis) {
        SerialPort current;
        synchronized (Injection.class) {
            current = port;
        }
        if (current == null) {
            return -1;
        }
        try {
            InputStream input = current.getInputStream();
            long end = System.currentTimeMillis() + timeoutMillis;
            while (input.available() == 0) {
                if (System.currentTimeMillis() >= end) {
                    return 0;
                }
                Thread.sleep(10);
            }
            return input.read(buffer, 0, Math.min(length, Math.min(buffer.length, input.available())));
        } catch (IOException e) {
            Log.d(TAG, "SerialPortread " + e.getMessage());
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }
}
