package com.brideto.devicedriverlib.drivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import app.log.AppLogger;

/**
 * Base of the drivers that talk to a paired Bluetooth device over RFCOMM (serial port profile
 * unless another service UUID is set). The address is "&lt;MAC&gt; / &lt;name&gt;" as the address lists
 * give it. Also lists the paired devices and scans for Bluetooth LE devices.
 */
public class DeviceDriverBluetooth extends DeviceDriver {

    /** How long a BLE scan runs before the list is handed on. */
    public static final long BLE_SCAN_MILLIS = 10000L;

    public final BluetoothConnection connection = new BluetoothConnection();
    public UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public DeviceDriverBluetooth(String deviceAddress) {
        super(deviceAddress);
        connection.address = getDeviceAddress();
    }

    public void setBluetoothServiceUUID(String uuid) {
        serviceUuid = UUID.fromString(uuid);
    }

    /** Connects when not connected, or anew when forced; the outcome is the device status. */
    public void connect(boolean force) {
        if (force || !isConnected()) {
            deviceStatus = connection.connect(serviceUuid);
        }
    }

    public boolean isConnected() {
        return connection.socket != null && connection.socket.isConnected() && connection.output != null;
    }

    @Override
    public void disconnect() {
        connection.closeStreams();
    }

    @Override
    public void shutdown() {
        disconnect();
    }

    /** Writes the bytes, connecting first when needed; false when that failed. */
    public boolean writeData(byte[] bytes) {
        if (!isConnected()) {
            connect(true);
            if (deviceStatus == null || deviceStatus.isError()) {
                return false;
            }
        }
        try {
            connection.output.write(bytes);
            connection.output.flush();
            return true;
        } catch (IOException e) {
            AppLogger.errorException("DeviceDriverBluetooth.writeData: failed for " + getDeviceAddress(), e);
            disconnect();
            return false;
        }
    }

    /** What the device sends within the timeout (null when not connected). */
    @Override
    public ByteArrayOutputStream readData(int timeoutInSeconds) {
        if (!isConnected()) {
            return null;
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + timeoutInSeconds * 1000L;
        try {
            do {
                int available = connection.input.available();
                if (available > 0) {
                    byte[] buffer = new byte[available];
                    int read = connection.input.read(buffer);
                    received.write(buffer, 0, Math.max(read, 0));
                } else {
                    Thread.sleep(20);
                }
            } while (System.currentTimeMillis() < end);
        } catch (IOException e) {
            AppLogger.errorException("DeviceDriverBluetooth.readData: failed for " + getDeviceAddress(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return received;
    }

    /** Writes the bytes and returns what comes back within the timeout; logs the answer as hex
     * when isHexString is set. */
    @Override
    public ByteArrayOutputStream writeReadData(byte[] bytes, int timeoutInSeconds, boolean isHexString) {
        if (!writeData(bytes)) {
            return null;
        }
        ByteArrayOutputStream answer = readData(timeoutInSeconds);
        if (isHexString && answer != null) {
            StringBuilder hex = new StringBuilder();
            for (byte b : answer.toByteArray()) {
                hex.append(String.format("%02X", b));
            }
            AppLogger.debug("DeviceDriverBluetooth.writeReadData: answer " + hex);
        }
        return answer;
    }

    /** Hands the paired devices, as "&lt;MAC&gt; / &lt;name&gt;", to the callback. */
    public static void setAddressListListener(Context context, Consumer<List<String>> callback) {
        ArrayList<String> addresses = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothConnection.defaultAdapter;
        try {
            Set<BluetoothDevice> devices = adapter != null ? adapter.getBondedDevices() : null;
            if (devices != null) {
                for (BluetoothDevice device : devices) {
                    addresses.add(device.getAddress() + " / " + device.getName());
                }
            }
        } catch (SecurityException e) {
            AppLogger.errorException("DeviceDriverBluetooth.setAddressListListener: user has revoked BT permission.", e);
        }
        callback.accept(addresses);
    }

    /**
     * Scans for Bluetooth LE devices whose name starts with nameFilter (all named ones for null);
     * the callback gets the growing list while scanning and once more when the scan ends.
     */
    public static void setBleAddressListListener(Context context, Consumer<List<String>> callback, String nameFilter) {
        ArrayList<String> found = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothConnection.defaultAdapter;
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            callback.accept(found);
            return;
        }
        BleScanCallback scanCallback = new BleScanCallback(nameFilter, found, callback);
        try {
            scanner.startScan(scanCallback);
        } catch (SecurityException e) {
            AppLogger.errorException("DeviceDriverBluetooth.setBleAddressListListener: user has revoked BT permission.", e);
            callback.accept(found);
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new DispatchRunnable(0, scanner, scanCallback, callback, found), BLE_SCAN_MILLIS);
    }

    public static void stopScanAndReport(BluetoothLeScanner scanner, BleScanCallback scanCallback, Consumer consumer, ArrayList found) {
        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException e) {
            AppLogger.errorException("DeviceDriverBluetooth.stopScanAndReport: user has revoked BT permission.", e);
        }
        consumer.accept(found);
    }
}
