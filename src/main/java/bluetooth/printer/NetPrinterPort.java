/*
 * Drives a USB printer as a ManagerBase port: sendData opens the device named by its string
 * parameter, finds a bulk OUT endpoint, claims its interface and starts a send thread plus, when a
 * bulk IN endpoint exists, a read thread that fills the receive buffer. sendBuffered hands data to
 * the send thread and polls for completion until its timeout. setReceiving stops both threads,
 * then releases the interface and closes the connection. release and setOnline are reached from
 * the attach/detach receiver registered in the constructor, which close unregisters; connection
 * fields are written and cleared together under lock.
 */
package bluetooth.printer;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.error.ErrorCodeException;
import app.settings.FileLogger;
import app.timerecord.AppBroadcastReceiver;

import java.util.Date;

/**
 * USB printer port: opens the printer's USB device by its device path, sends through a
 * {@link UsbSendThread} on the bulk OUT endpoint and reads the bulk IN endpoint into the
 * receive buffer. Attach/detach broadcasts reach {@link #release} and {@link #setOnline}
 * through {@link AppBroadcastReceiver} (type 5).
 */
public final class NetPrinterPort extends ManagerBase {

    /** Lock shared with the send thread. */
    public final Object lock = new Object();

    public final UsbManager usbManager;
    /**
     * The device currently open, or null; release compares against it by reference.
     */
    public UsbDevice connection;
    public UsbDeviceConnection usbConnection;
    public UsbInterface usbInterface;
    public UsbEndpoint outEndpoint;
    /**
     * Bulk IN endpoint of the claimed interface; null when it has none, and then no read thread is
     * started.
     */
    public UsbEndpoint inEndpoint;
    public UsbSendThread sendThread;
    public Thread readThread;
    public boolean online = false;
    public AppBroadcastReceiver usbReceiver;

    public NetPrinterPort(Context context) {
        super();
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        usbReceiver = new AppBroadcastReceiver(5, this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The receiver stays registered until close; a port that is never closed keeps it
        // registered.
        context.registerReceiver(usbReceiver, filter);
    }

    public final void setOnline(boolean online) {
        synchronized (lock) {
            this.online = online;
        }
        // Only going offline changes the connect state, to 0; going online leaves it as it is.
        if (!online) {
            setConnectState(0);
        }
    }

    /** Releases the open connection when it belongs to the given device. */
    public final void release(UsbDevice device) {
        // Only a device that is the same object as the open one closes the port; null or any other
        // device is ignored, and the check runs under lock so it sees the fields an open writes.
        synchronized (lock) {
            if (device == null || device != connection) {
                return;
            }
        }
        setReceiving(false);
    }

    /** Closes the port and unregisters the attach/detach receiver. */
    public final void close() {
        setReceiving(false);
        // Any exception from unregistering, such as after an earlier close, is swallowed so close
        // still completes.
        try {
            context.unregisterReceiver(usbReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public final void sendCommand(int type, Object param, boolean flag) throws ErrorCodeException {
        // type and flag are ignored; a command on this port is an open of the device named by
        // param.
        sendData(param, flag);
    }

    /** Opens the USB device whose device name is param. */
    @Override
    public final void sendData(Object param, boolean flag) throws ErrorCodeException {
        // The log entry is written before validation, with null when param is not a String.
        FileLogger.writeLog(0, "UsbManager", "connect", param instanceof String ? (String) param : null);
        if (!(param instanceof String)) {
            throw new ErrorCodeException(-9999, "Parameter is invalid.:address is not String class.");
        }
        if (usbConnection != null) {
            throw new ErrorCodeException(-11, "Port already open.");
        }
        // getDeviceList is keyed by device name, so param must match a name as
        // UsbDevice.getDeviceName gives it.
        UsbDevice device = usbManager.getDeviceList().get((String) param);
        if (device == null) {
            throw new ErrorCodeException(-1, "Failed to get handle.");
        }
        if (!usbManager.hasPermission(device)) {
            throw new ErrorCodeException(-1, "Failed to get handle.");
        }
        ManagerBase.pauseBeforeConnect();
        // Connect state 2 holds from here until the open ends in 3 on success or 0 on either
        // failure below.
        setConnectState(2);

        UsbInterface found = null;
        UsbEndpoint out = null;
        UsbEndpoint in = null;
        // Stops at the first interface that has a bulk OUT endpoint; within an interface the last
        // bulk endpoint of each direction wins, and non-bulk endpoints are skipped.
        for (int i = 0; i < device.getInterfaceCount() && out == null; i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint o = null, n = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) o = ep;
                else n = ep;
            }
            if (o != null) {
                found = intf;
                out = o;
                in = n;
            }
        }
        if (found == null) {
            setConnectState(0);
            throw new ErrorCodeException(-1, "Failed to get handle.");
        }
        UsbDeviceConnection conn = usbManager.openDevice(device);
        // claimInterface with force true detaches a kernel driver holding the interface; a failed
        // claim closes the just-opened connection before throwing.
        if (conn == null || !conn.claimInterface(found, true)) {
            if (conn != null) conn.close();
            setConnectState(0);
            throw new ErrorCodeException(-1, "Failed to get handle.");
        }

        // All connection fields and online are published together under lock, which the send
        // thread shares.
        synchronized (lock) {
            connection = device;
            usbConnection = conn;
            usbInterface = found;
            outEndpoint = out;
            inEndpoint = in;
            online = true;
        }
        // Each open gets a fresh receive buffer; the read thread reads this field on every pass
        // and stops once it is null.
        receiveBuffer = new RingBuffer();
        sendThread = new UsbSendThread(this);
        sendThread.start();
        if (in != null) {
            final UsbEndpoint readEndpoint = in;
            final UsbDeviceConnection readConnection = conn;
            readThread = new Thread(() -> {
                // At least 64 bytes, or one max packet when larger; the array is reused, so each
                // read is copied out before it goes to the buffer.
                byte[] buffer = new byte[Math.max(64, readEndpoint.getMaxPacketSize())];
                while (!Thread.currentThread().isInterrupted()) {
                    // The 100 ms timeout bounds each blocking read, so the interrupt flag is
                    // checked at least that often; n is negative on timeout or error, and such
                    // passes write nothing.
                    int n = readConnection.bulkTransfer(readEndpoint, buffer, buffer.length, 100);
                    RingBuffer target = receiveBuffer;
                    if (target == null) break;
                    if (n > 0) {
                        byte[] data = new byte[n];
                        System.arraycopy(buffer, 0, data, 0, n);
                        target.write(data);
                    }
                }
            });
            readThread.start();
        }
        setConnectState(3);
        FileLogger.writeLog(1, "UsbManager", "connect", null);
    }

    /** Closes the USB connection; the flag is unused for USB. */
    @Override
    public final void setReceiving(boolean closeConnection) {
        FileLogger.writeLog(0, "UsbManager", "close", null);
        // The send thread is stopped by clearing running and joined for up to 5 seconds; the read
        // thread is interrupted and joined the same way, both before the connection is closed
        // beneath them.
        if (sendThread != null) {
            sendThread.running = false;
            try {
                sendThread.join(5000);
            } catch (InterruptedException e) {
            }
            sendThread = null;
        }
        if (readThread != null) {
            readThread.interrupt();
            try {
                readThread.join(5000);
            } catch (InterruptedException e) {
            }
            readThread = null;
        }
        // The interface is released before the connection closes, and every field is cleared even
        // when nothing was open, so a later sendData passes its already-open check.
        synchronized (lock) {
            if (usbConnection != null) {
                if (usbInterface != null) usbConnection.releaseInterface(usbInterface);
                usbConnection.close();
            }
            usbConnection = null;
            usbInterface = null;
            outEndpoint = null;
            inEndpoint = null;
            connection = null;
        }
        setConnectState(0);
        startTimeMillis = new Date().getTime();
        FileLogger.writeLog(1, "UsbManager", "close", null);
    }

    @Override
    public final void selectChannel(int channel) {
        stopWorkers(true);
    }

    @Override
    public final void sendFrame(int mode, int timeout, byte[] frame) throws ErrorCodeException {
        // A null or empty frame is refused with the same -101 code sendBuffered uses; mode is
        // passed on as the channel index.
        if (frame != null && frame.length != 0) {
            sendBuffered(mode, frame.length, frame, timeout);
        } else {
            throw new ErrorCodeException(-101, "The data whose data size is 0 byte was specified.");
        }
    }

    @Override
    public final void sendBuffered(int channelIndex, int length, byte[] buffer, int timeout) throws ErrorCodeException {
        FileLogger.writeLog(0, "UsbManager", "send", null);
        if (buffer == null || buffer.length == 0) {
            throw new ErrorCodeException(-101, "The data whose data size is 0 byte was specified.");
        }
        // Checks run in order: empty data (-101), closed port (-12), then a non-positive timeout
        // (-201).
        if (usbConnection == null || sendThread == null) {
            throw new ErrorCodeException(-12, "Port closed.");
        }
        if (timeout <= 0) {
            throw new ErrorCodeException(-201, "Send timeout.");
        }
        // sendLock lets one caller send at a time; the deadline is taken just before the hand-off,
        // so with timeout 3000 the wait ends about 3000 ms after startSend, polled every 10 ms.
        synchronized (sendLock) {
            long deadline = new Date().getTime() + timeout;
            sendThread.startSend(length, buffer);
            while (true) {
                boolean completed;
                synchronized (lock) {
                    // complete is read under the same lock the send thread shares.
                    completed = sendThread.complete;
                }
                if (completed) {
                    // A completed send that carries an error rethrows the send thread's exception
                    // as it is.
                    if (sendThread.sendError != null) {
                        throw sendThread.sendError;
                    }
                    break;
                }
                if (deadline <= new Date().getTime()) {
                    // On timeout finishSend is called on the send thread before -201 is thrown.
                    sendThread.finishSend();
                    throw new ErrorCodeException(-201, "Send timeout.");
                }
                // An interrupt during the poll sleep is ignored; the loop goes on until completion
                // or the deadline.
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }
            }
        }
        FileLogger.writeLog(1, "UsbManager", "send", null);
    }
}
