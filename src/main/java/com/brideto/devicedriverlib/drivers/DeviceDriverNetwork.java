/*
 * Opens a TCP socket to the device at the driver's address, writes raw bytes to it and collects
 * the replies by polling for a fixed time. The socket and its two streams are shared state:
 * connect sets all three together and disconnect clears all three together, while isConnected
 * guards every read and write. writeReadData chains writeData, which connects first when needed,
 * and readData.
 */
package com.brideto.devicedriverlib.drivers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.files2.Message2;
import app.log.AppLogger;

/**
 * Base of the drivers that talk to a network device over TCP. The address is "host" or
 * "host:port"; without a port the raw printing port 9100 is used.
 */
public class DeviceDriverNetwork extends DeviceDriver {

    public static final int DEFAULT_PORT = 9100;
    public static final int CONNECT_TIMEOUT_MILLIS = 5000;

    public Socket socket;
    public InputStream input;
    public OutputStream output;

    public DeviceDriverNetwork(String deviceAddress) {
        super(deviceAddress);
    }

    public String getHost() {
        String address = getDeviceAddress().trim();
        int colon = address.lastIndexOf(':');
        return colon > 0 ? address.substring(0, colon) : address;
    }

    public int getPort() {
        String address = getDeviceAddress().trim();
        int colon = address.lastIndexOf(':');
        if (colon > 0) {
            try {
                return Integer.parseInt(address.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                // A port such as "host:abc" is only logged, and the default 9100 is used, while
                // getHost still returns "host".
                AppLogger.warn("DeviceDriverNetwork.getPort: invalid port in '" + address + "'");
            }
        }
        return DEFAULT_PORT;
    }

    /** Connects (again); the result is also the device status. */
    public Message2 connect() {
        // Closes and clears any earlier socket first, so a reconnect never leaves the old one
        // open.
        disconnect();
        Message2 status;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(getHost(), getPort()), CONNECT_TIMEOUT_MILLIS);
            input = socket.getInputStream();
            output = socket.getOutputStream();
            status = Message2.newInfo();
        } catch (IOException e) {
            AppLogger.errorException("DeviceDriverNetwork.connect: failed for " + getDeviceAddress(), e);
            // Closes the socket that failed to connect and clears the fields, so nothing from the
            // failed attempt stays behind.
            disconnect();
            status = Message2.newError();
            status.setText(e.getClass().getSimpleName() + " " + e.getMessage());
        }
        // The outcome of every connect attempt becomes the driver's stored device status.
        deviceStatus = status;
        return status;
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            AppLogger.warn("DeviceDriverNetwork.disconnect: " + e.getMessage());
        }
        socket = null;
        input = null;
        output = null;
    }

    @Override
    public void shutdown() {
        disconnect();
    }

    /** Writes the bytes, connecting first when needed; false when that failed. */
    public boolean writeData(byte[] bytes) {
        // Connects only when there is no live socket; if that connect fails, the method returns
        // false before writing anything.
        if (!isConnected() && connect().isError()) {
            return false;
        }
        try {
            output.write(bytes);
            output.flush();
            return true;
        } catch (IOException e) {
            AppLogger.errorException("DeviceDriverNetwork.writeData: failed for " + getDeviceAddress(), e);
            // Drops the broken socket so that the next write reconnects.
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
        // The 1000L keeps the multiplication in long. The loop polls for the whole timeout even
        // after data has arrived, and a timeout of 0 still makes one pass.
        long end = System.currentTimeMillis() + timeoutInSeconds * 1000L;
        try {
            do {
                int available = input.available();
                if (available > 0) {
                    byte[] buffer = new byte[available];
                    int read = input.read(buffer);
                    // read returns -1 at end of stream, so Math.max turns that case into a write
                    // of zero bytes.
                    received.write(buffer, 0, Math.max(read, 0));
                } else {
                    Thread.sleep(20);
                }
            } while (System.currentTimeMillis() < end);
        } catch (IOException e) {
            AppLogger.errorException("DeviceDriverNetwork.readData: failed for " + getDeviceAddress(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the bytes received up to that point are still returned.
            Thread.currentThread().interrupt();
        }
        return received;
    }

    @Override
    public ByteArrayOutputStream writeReadData(byte[] bytes, int timeoutInSeconds, boolean isHexString) {
        if (!writeData(bytes)) {
            // A null result means the write or the connect failed; an empty stream means the
            // device did not answer in time.
            return null;
        }
        return readData(timeoutInSeconds);
    }
}
