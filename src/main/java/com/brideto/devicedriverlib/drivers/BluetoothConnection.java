/*
 * Opens an RFCOMM link to a bonded Bluetooth device and exposes its data streams, reporting the
 * outcome as a Message2 instead of throwing. connect first closes any earlier streams. It then
 * looks up the bonded device whose hardware address matches the text of `address` before the first
 * "/", creates an insecure socket for the given service UUID, connects, and wraps the socket's
 * streams. closeStreams releases output, input and socket and nulls all three fields. As a result,
 * the fields are all set after a successful connect and all null after any failure.
 */
package com.brideto.devicedriverlib.drivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.StrictMode;

import appcontext.AppContext;
import app.files2.Message2;
import app.log.AppLogger;
import printer.driver.ConnectTask;

import com.pepperm.cashbox.demo.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public final class BluetoothConnection {
    /**
     * Fetched once when the class loads and shared by every instance.
     */
    public static final BluetoothAdapter defaultAdapter;
    public static final ArrayList registry;
    /**
     * Only the part before the first "/" is used, trimmed, as the hardware address. For example,
     * "00:11:22:33:44:55 / Printer" is matched against bonded devices as "00:11:22:33:44:55".
     */
    public String address;
    public DataInputStream input;
    public DataOutputStream output;
    public BluetoothSocket socket;

    static {
        defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        registry = new ArrayList();
    }

    public final Message2 connect(UUID serviceUuid) {
        BluetoothAdapter adapter = defaultAdapter;
        AppContext appContext = AppContext.instance;
        // Closing first releases any previous connection. Because it also nulls the socket, the
        // later socket check always finds null, so every call creates a fresh socket.
        this.closeStreams();
        if (this.address != null && this.address.length() != 0) {
            AppLogger.warnTagged("Speedy", "DeviceDriverBluetooth.connect '" + this.address + "' ...");
            String[] addressParts = this.address.split("/");
            Set<BluetoothDevice> devices;
            try {
                // If the user withdrew the Bluetooth permission, this throws SecurityException,
                // which is reported with the permission hint text. Any other failure is reported
                // with its class and message.
                devices = adapter.getBondedDevices();
            } catch (SecurityException securityException) {
                AppLogger.errorTagged("Speedy", "DeviceDriverBluetooth.connect: BluetoothAdapter.getBondedDevices failed. User has revoked BT permission. " + securityException.getClass() + " " + securityException.getMessage());
                Message2 errorMsg = Message2.newError();
                errorMsg.setText(appContext.getContext().getString(R.string.lbl_connection_error) + " " + appContext.getContext().getString(R.string.txt_permissionBluetooth));
                return errorMsg;
            } catch (Exception exception) {
                AppLogger.errorTagged("Speedy", "DeviceDriverBluetooth.connect: BluetoothAdapter.getBondedDevices error " + exception.getClass() + " " + exception.getMessage());
                Message2 errorMsg = Message2.newError();
                errorMsg.setText(appContext.getContext().getString(R.string.lbl_connection_error) + " " + exception.getClass() + " " + exception.getMessage());
                return errorMsg;
            }
            if (devices != null && devices.size() != 0) {
                BluetoothDevice targetDevice = null;
                String addressToMatch = addressParts[0].trim();
                for (BluetoothDevice device : devices) {
                    // Uses exact string equality, so the stored address must match the adapter's
                    // formatting, including letter case.
                    if (device.getAddress().equals(addressToMatch)) {
                        targetDevice = device;
                    }
                }
                if (targetDevice == null) {
                    AppLogger.errorTagged("Speedy", "DeviceDriverBluetooth.connect: device " + addressToMatch + " not found!");
                    Message2 errorMsg = Message2.newError();
                    errorMsg.setText("Bluetooth-Geräteadresse nicht gefunden!");
                    return errorMsg;
                }
                try {
                    // An active discovery slows down or disturbs RFCOMM connects, so it is stopped
                    // before connecting.
                    adapter.cancelDiscovery();
                    // Allows all StrictMode checks on the calling thread, so the blocking connect
                    // and stream setup below are not flagged; the relaxed policy stays on that
                    // thread afterwards.
                    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy
                        .Builder()
                        .permitAll()
                        .build());
                    if (this.socket == null) {
                        this.socket = targetDevice.createInsecureRfcommSocketToServiceRecord(serviceUuid);
                    }
                    if (this.socket == null) {
                        Message2 errorMsg = Message2.newError();
                        errorMsg.setText(targetDevice.getName() + "\n" + appContext.getContext().getString(R.string.lbl_connection_error));
                        return errorMsg;
                    }
                    // ConnectTask runs alongside the blocking connect() and is interrupted once
                    // connect returns normally.
                    Thread connectWaitThread = new ConnectTask(2, this);
                    connectWaitThread.start();
                    this.socket.connect();
                    connectWaitThread.interrupt();
                    // The streams are wrapped only after connect succeeded, so the input and
                    // output fields never refer to an unconnected socket.
                    this.input = new DataInputStream(this.socket.getInputStream());
                    this.output = new DataOutputStream(this.socket.getOutputStream());
                } catch (SecurityException securityException) {
                    AppLogger.errorTagged("Speedy", "DeviceDriverBluetooth.connect: socket failed. User has revoked BT permission? " + securityException.getClass() + " " + securityException.getMessage());
                    // Closes whatever was half-opened, so the next connect starts with all fields
                    // null.
                    this.closeStreams();
                    Message2 errorMsg = Message2.newError();
                    errorMsg.setText(targetDevice.getName() + "\n" + appContext.getContext().getString(R.string.lbl_connection_error) + " " + appContext.getContext().getString(R.string.txt_permissionBluetooth));
                    return errorMsg;
                } catch (Exception exception) {
                    AppLogger.errorTagged("Speedy", "DeviceDriverBluetooth.connect: socket failed with " + exception.getClass() + " " + exception.getMessage());
                    this.closeStreams();
                    Message2 errorMsg = Message2.newError();
                    errorMsg.setText(targetDevice.getName() + "\n" + appContext.getContext().getString(R.string.lbl_connection_error) + " " + exception.getMessage());
                    return errorMsg;
                }
                Message2 infoMsg = Message2.newInfo();
                infoMsg.setResource(R.string.lbl_connected);
                return infoMsg;
            }
            // Reached when the bonded-device set is null or empty.
            AppLogger.errorTagged("Speedy", "DeviceDriverBluetooth.connect: BluetoothAdapter.getBondedDevices found no devices");
            Message2 errorMsg = Message2.newError();
            errorMsg.setText("Kein Bluetooth-Gerät verbunden!");
            return errorMsg;
        }
        // Reached when `address` is null or empty.
        Message2 errorMsg = Message2.newError();
        errorMsg.setText("Bluetooth-Geräteadresse nicht gefunden!");
        return errorMsg;
    }

    /**
     * Each close has its own try, so one failing close does not stop the others. Calling this when
     * the fields are already null does nothing besides resetting them.
     */
    public final void closeStreams() {
        try {
            if (this.output != null) {
                this.output.close();
            }
        } catch (IOException exception) {
            AppLogger.errorTagged("Speedy", "BluetoothConnectionHelper.disconnect: " + exception.getClass().toString() + " " + exception.getMessage());
        }
        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (IOException exception) {
            AppLogger.errorTagged("Speedy", "BluetoothConnectionHelper.disconnect: " + exception.getClass().toString() + " " + exception.getMessage());
        }
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException exception) {
            AppLogger.errorTagged("Speedy", "BluetoothConnectionHelper.disconnect: " + exception.getClass().toString() + " " + exception.getMessage());
        }
        this.input = null;
        this.output = null;
        this.socket = null;
    }
}
