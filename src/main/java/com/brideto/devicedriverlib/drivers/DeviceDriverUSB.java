/*
 * Drives a USB printer or serial adapter through Android's UsbManager: connect picks a device from
 * the configured address or a vendor list, checks permission, claims bulk or interrupt endpoints,
 * sizes one-packet buffers and programs the adapter's line settings. writeReadData and readData
 * call connect(false) first, then move data in packet-sized chunks through writeDataToDevice and
 * readDataFromDevice, retrying once with a forced reconnect when the device reports an error. Each
 * step records its outcome in deviceStatus; an error Message2 blocks transfers and makes the next
 * connect(false) rebuild the connection. The UsbManager and the receiver-registered flag are
 * static and shared by all instances, while connection, endpoints and buffers belong to each
 * instance.
 */
package com.brideto.devicedriverlib.drivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.pepperm.cashbox.demo.R;

import appcontext.AppContext;
import app.files2.Message2;
import app.files2.Utility;
import app.log.AppLogger;
import eu.elnerex.mapi.opi.ch.a_2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

@SuppressWarnings({"deprecation"})
public class DeviceDriverUSB extends DeviceDriver {

    // Used both as the timeout of each USB transfer and as the retry budget of readDataFromDevice,
    // which spends 100 per attempt, so a read gets at most eleven attempts.
    protected static final int TIMEOUT_MILLIS = 1000;
    // Addresses have the form ID/vendor/product / description, built by getUsbDeviceAddresses with
    // decimal IDs and split on the delimiter in connect.
    public static final String ADDRESS_PREFIX_ID = "ID";
    public static final String ADDRESS_DELIMITER = "/";
    // Action of the broadcast sent back through the permission PendingIntent, and the action
    // registerEventReceiver filters for.
    protected static final String ACTION_USB_PERMISSION = "com.brideto.devicedriverlib.USB_PERMISSION";
    // Created in registerEventReceiver and handed to the permission request in connect.
    protected PendingIntent mPermissionIntent;
    // Resolved once when the class is loaded, so AppContext.context must already hold a context at
    // that point.
    protected static UsbManager usbManager = (UsbManager) AppContext.context.get().getSystemService(Context.USB_SERVICE);

    protected UsbDevice usbDevice;
    // Set when openDevice succeeds; connect(false) skips reconnecting only when this is non-null
    // and deviceStatus is not an error.
    protected UsbDeviceConnection usbConnection;

    // Found in connect; the write endpoint is required, the read endpoint may stay null.
    protected UsbEndpoint writeEndpoint;
    protected UsbEndpoint readEndpoint;

    // Serialize use of readBuffer and writeBuffer between threads reading or writing on the same
    // driver.
    protected final Object readBufferLock = new Object();
    protected final Object writeBufferLock = new Object();
    // Allocated in connect with the endpoint's maximum packet size, so every read and every write
    // chunk is at most one packet.
    protected byte[] readBuffer = null;
    protected byte[] writeBuffer = null;
    // Static, so it is shared by every instance: once any driver has registered its receiver,
    // registerEventReceiver on another instance does nothing until disconnect clears the flag.
    protected static boolean mEventReceiverRegistered = false;

    public DeviceDriverUSB(String deviceAddress) {
        super(deviceAddress);
        // Field initializers such as mUsbReceiver run before this body, so the receiver used here
        // already exists.
        registerEventReceiver();
    }
    protected final BroadcastReceiver mUsbReceiver = new UsbPermissionReceiver(this);


    // Static entry point to the private request method for callers holding a driver and a device.
    public static void requestUsbPermission(DeviceDriverUSB driver, UsbDevice device, PendingIntent intent) {
        driver.requestPermissionFromUser(device, intent);
    }

    // Shows the system permission dialog; the answer arrives later as a broadcast through the
    // given PendingIntent, not as a return value.
    private void requestPermissionFromUser(UsbDevice device, PendingIntent intent) {
        usbManager.requestPermission(device, intent);
        AppLogger.debugSpeedy("DeviceDriverUSB (" + a_2.u(deviceStatus.type) + "): request USB permission from user...");
    }

    // Reads one packet into sourceBuffer and returns its length, -1 on timeout or a header-only
    // packet, or -2 without touching the device when deviceStatus is already an error. The size
    // asked for is the smaller of sourceBuffer and readBuffer; readData passes readBuffer itself,
    // so the data lands in the array it then copies out.
    private int readDataFromDevice(byte[] sourceBuffer) {

        if(deviceStatus.isError()) {
            return -2;
        }

        int sourceBufferSize = readBuffer.length;
        byte[] targetBuffer = new byte[sourceBufferSize];
        synchronized (readBufferLock) {
            int bufferSize = Math.min(sourceBuffer.length, sourceBufferSize);
            int retryCount = 0;
            // Retries while nothing arrives: each empty bulkTransfer waits up to TIMEOUT_MILLIS
            // plus a 100 ms sleep, and retryCount steps 0, 100, ..., 1000, giving eleven attempts.
            while (retryCount <= TIMEOUT_MILLIS) {
                int len = usbConnection.bulkTransfer(readEndpoint, targetBuffer, bufferSize, TIMEOUT_MILLIS);
                if (len > 0) {
                    // For these two product IDs a 64-byte packet yields 62 data bytes copied from
                    // index 2, and a packet of two bytes or fewer returns -1 at once without
                    // retrying.
                    if (usbDevice.getProductId() == 0x2303 || usbDevice.getProductId() == 0x6001) {
                        if (len <= 2) {
                            return -1;
                        }
                        // Bei diesen Adaptern werden die ersten beiden Bytes übersprungen.
                        len -= 2;
                        System.arraycopy(targetBuffer, 2, sourceBuffer, 0, len);
                    } else {
                        if (len < 0) {
                            return -1;
                        }
                        System.arraycopy(targetBuffer, 0, sourceBuffer, 0, len);
                    }
                    return len;
                }
                retryCount += 100;
                Utility.sleepMillis(100);
            }
        }
        AppLogger.debugSpeedy("DeviceDriverUSB (" + a_2.u(deviceStatus.type) + "): readDataFromDevice timed out. No data available!");
        return -1;
    }

    // The leading empty string forces string concatenation, so a missing manufacturer or product
    // name shows as null instead of throwing.
    public static String getUSBDeviceDesc(UsbDevice device) {
        return "" + device.getManufacturerName() + " " + device.getProductName();
    }

    // Lists attached devices whose vendor ID equals vendorId, or all devices when vendorId is
    // null; the null check comes first so the Integer is only unboxed when set. Vendor 1234 and
    // product 5678 give ID/1234/5678 / followed by the description. If querying the manager
    // throws, the entries collected so far are returned, possibly none.
    public static List<String> getUsbDeviceAddresses(Context context, Integer vendorId) {
        List<String> addressList = new ArrayList<String>();

        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            Collection<UsbDevice> usbDevices = usbManager.getDeviceList().values();

            for(UsbDevice usbDevice : usbDevices) {
                if(vendorId == null || usbDevice.getVendorId() == vendorId) {
                    addressList.add(DeviceDriverUSB.ADDRESS_PREFIX_ID + DeviceDriverUSB.ADDRESS_DELIMITER +
                            usbDevice.getVendorId() + DeviceDriverUSB.ADDRESS_DELIMITER +
                            usbDevice.getProductId() + " / " +
                            getUSBDeviceDesc(usbDevice));
                }
                else {
                    AppLogger.debug("DeviceDriverUSB.setAddressListListener: USB device " + usbDevice.getVendorId() + "/" + usbDevice.getProductId() + " ignored due to filter.");
                }
            }
        }
        catch (Exception e) {
            AppLogger.errorException("DeviceDriverUSB.setAddressListListener: Could not obtain device list.", e);
        }

        return addressList;
    }
    // Delivers the list synchronously on the calling thread; a null listener returns before the
    // device list is queried.
    public static void setAddressListListener(Context context, Consumer<List<String>> listener, Integer vendorId) {
        if(listener == null) {
            return;
        }

        List<String> usbDeviceAddresses = getUsbDeviceAddresses(context, vendorId);
        listener.accept(usbDeviceAddresses);
    }

    /**
     * set configuration
     *
     * @param controlTransferIndex controlTransferIndex
     * @param controlTransferValue controlTransferValue
     * @return int
     */
    private int setConfigSingle(UsbDeviceConnection usbConnection, int controlTransferIndex, int controlTransferValue) {
        // No data stage and a 5000 ms timeout; the raw result is returned, negative on failure,
        // which setBaudRateCP21xx checks.
        int result = usbConnection.controlTransfer(0x41, controlTransferIndex, controlTransferValue, 0, null, 0, 5000);
        return result;
    }

    // Vendor IN request 1 reading length bytes; returns null and logs when a different count came
    // back.
    private byte[] vendorControlTransferIn(UsbDeviceConnection usbConnection, int value, int index, int length) {
        final int REQTYPE_VENDOR_IN = UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR;
        byte[] buffer = new byte[length];
        int ret = usbConnection.controlTransfer(REQTYPE_VENDOR_IN, 1, value, index, buffer, length, TIMEOUT_MILLIS);
        if (ret != length) {
            AppLogger.wtfTagged("Speedy", "DeviceDriverUSB controlTransferIn for " + deviceAddress + " failed!");
            return null;
        }
        return buffer;
    }

    // Vendor OUT counterpart; a null buffer sends no data stage, and a length mismatch is only
    // logged, never reported to the caller.
    private void vendorControlTransferOut(UsbDeviceConnection usbConnection, int value, int index, byte[] buffer) {
        final int REQTYPE_VENDOR_OUT = UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR;
        int length = buffer == null ? 0 : buffer.length;
        int ret = usbConnection.controlTransfer(REQTYPE_VENDOR_OUT, 1, value, index, buffer, length, TIMEOUT_MILLIS);
        if (ret != length) {
            AppLogger.wtfTagged("Speedy","DeviceDriverUSB controlTransferOut for " + deviceAddress + " failed!");
        }
    }

    // Sends sourceBuffer in chunks of at most one packet and returns true once every byte was
    // accepted. Returns false without sending if deviceStatus is an error or no connection is
    // open; null or empty input counts as success. Each failure stores an error Message2 in
    // deviceStatus, which writeReadData checks.
    private boolean writeDataToDevice(byte[] sourceBuffer) {
        if (deviceStatus.isError() || usbConnection == null) {
            return false;
        }

        byte[] targetBuffer = null;

        if (sourceBuffer == null || sourceBuffer.length == 0) {
            return true;
        }

        int writtenBytes = 0;
        int writeIndex = 0;
        int bytesWritten = -1;

        while (writeIndex < sourceBuffer.length) {
            int offset = writeIndex;

            synchronized (writeBufferLock) {
                try {
                    // Example with 64-byte packets and 150 bytes: the first chunk goes straight
                    // from sourceBuffer since offset 0 needs no copy, later chunks are copied into
                    // writeBuffer, giving 64, 64 then 22. The index advances by the bytes the
                    // device actually took, so a short write resends the rest.
                    int byteCount = Math.min(sourceBuffer.length - offset, writeBuffer.length);
                    targetBuffer = offset == 0 ? sourceBuffer : writeBuffer;
                    if (offset != 0) {
                        System.arraycopy(sourceBuffer, offset, writeBuffer, 0, byteCount);
                        targetBuffer = writeBuffer;
                    }

                    // Retry up to five times if the bulk transfer fails
                    final int maxClbFullRetries = 5;
                    int clbFullRetryCount = 0;
                    // A negative result waits 200 ms before the next try; after five failures
                    // bytesWritten stays negative and is handled below.
                    do {
                        bytesWritten = usbConnection.bulkTransfer(writeEndpoint, targetBuffer, byteCount, TIMEOUT_MILLIS);
                        if (bytesWritten < 0) {
                            AppLogger.errorTagged("Speedy",
                                    "DeviceDriverUSB (" + a_2.u(deviceStatus.type) + "): error writing USB data! Wait a bit and try again...");
                            Utility.sleepMillis(200);
                        } else {
                            break;
                        }
                    } while (++clbFullRetryCount < maxClbFullRetries);

                }
                catch (Exception e) {
                    // An exception ends the whole write with an error status; bytes already sent
                    // stay sent.
                    Message2 message = Message2.newError();
                    message.setText("Fehler beim Schreiben der Daten. " + e.getMessage());
                    deviceStatus = message;
                    AppLogger.wtfTagged("Speedy", "DeviceDriverUSB (" + a_2.u(deviceStatus.type) + "): error writing USB data! " + e.getMessage());
                    return false;
                }
            }

            if (bytesWritten > 0) {
                writtenBytes += bytesWritten;
            }
            // Reached only after all retries failed; the log reports how many bytes got through
            // first.
            if (bytesWritten < 0) {
                Message2 message = Message2.newError();
                message.setText("Allg. Fehler beim Schreiben der Daten.");
                deviceStatus = message;
                AppLogger.wtfTagged("Speedy", "DeviceDriverUSB (" + a_2.u(deviceStatus.type) + "): general error writing USB data! " +
                        writtenBytes + " of " + sourceBuffer.length + " Bytes could be written.");
                return false;
            }
            writeIndex += bytesWritten;
        }

        return true;

    }


    // Methoden
    // ----------------------------------------------------

    public void connect(boolean force) {
        // Returns early only when connected without error; a forced call or an earlier error tears
        // down and rebuilds the connection.
        if(!deviceStatus.isError() && !force && usbConnection != null) {
            // Is already connected
            return;
        }

        // Each failing step below replaces this status with an error and returns, leaving the
        // driver unusable until the next connect.
        deviceStatus = Message2.newInfo();
        // disconnect also unregisters the receiver, so it is registered again right after.
        disconnect();
        registerEventReceiver();

        if (deviceAddress.length() == 0) {
            Message2 message = Message2.newError();
            message.setText("Keine Druckeradresse konfiguriert!");
            deviceStatus = message;
            AppLogger.wtfTagged("Speedy", "DeviceDriverUSB (" + a_2.u(deviceStatus.type) +
                    "): error when connecting. No address configured.");
            return;
        }

        // Example: ID/1234/5678 / Maker Model splits into ID, 1234, 5678 with a trailing space,
        // and the description; trim removes the space, and a delimiter inside the description only
        // adds later parts.
        String[] addressParts = deviceAddress.split(ADDRESS_DELIMITER);

        int vendorId = -1;
        int productId = -1;
        // Any other format, or numbers that fail to parse, leaves both IDs at -1 and selects the
        // vendor-list search below.
        if(addressParts[0].equals(ADDRESS_PREFIX_ID) && addressParts.length >= 3) {
            try {
                vendorId = Integer.parseInt(addressParts[1].trim());
                productId = Integer.parseInt(addressParts[2].trim());
            } catch (NumberFormatException ignored) {
            }
        }

        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();

        if (usbDeviceList.isEmpty()) {
            Message2 message = Message2.newError();
            message.setText("Keine USB-Geräte angeschlossen");
            deviceStatus = message;
            AppLogger.wtfTagged("Speedy", "DeviceDriverUSB (" + a_2.u(deviceStatus.type) +
                    "): error when connecting to "+ deviceAddress + ". No device connected.");
            return;
        }

        usbDevice = null;

        // Takes the first device matching both IDs; between identical devices the map's iteration
        // order decides.
        if(vendorId > 0 && productId > 0) {
            Collection<UsbDevice> usbDeviceValues = usbDeviceList.values();
            for(UsbDevice usbDeviceValue : usbDeviceValues) {
                if(usbDeviceValue.getVendorId() == vendorId && usbDeviceValue.getProductId() == productId) {
                    usbDevice = usbDeviceValue;
                    break;
                }
            }
        } else {
            // Without usable IDs the first device from a fixed set of vendor IDs is taken.
            for (UsbDevice usbDeviceValue : usbDeviceList.values()) {
                if (usbDeviceValue.getVendorId() == 0x067b || usbDeviceValue.getVendorId() == 0x0403 ||
                        usbDeviceValue.getVendorId() == 0x067b || usbDeviceValue.getVendorId() == 0x04b8) {
                    usbDevice = usbDeviceValue;
                    break;
                }
            }
        }

        if (usbDevice == null) {
            Message2 message = Message2.newError();
            message.setText("Kein geeigneter USB-Drucker erkannt");
            deviceStatus = message;
            AppLogger.wtfTagged("Speedy", "DeviceDriverUSB (" + a_2.u(deviceStatus.type) +
                    "): error when connecting to "+ deviceAddress + ". No device found.");
            return;
        }

        // Without permission the request is posted to the main thread after 10 ms and this call
        // returns with an error status; the connection is opened only by a later connect after the
        // user agreed.
        if (!usbManager.hasPermission(usbDevice)) {
            Message2 message = Message2.newError();
            message.setText("Keine USB-Zugriffsberechtigung auf das angeschlossene USB-Gerät");
            deviceStatus = message;
            UsbDevice finalUsbDevice = usbDevice;
            PendingIntent finalMPermissionIntent = mPermissionIntent;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                requestPermissionFromUser(finalUsbDevice, finalMPermissionIntent);

            }, 10);
            return;
        }

        try {
            usbConnection = usbManager.openDevice(usbDevice);
        } catch (Exception e) {
            Message2 message = Message2.newError();
            message.setText("Öffnen der USB-Verbindung fehlgeschlagen");
            message.appendText(e.getClass().toString());
            deviceStatus = message;
            AppLogger.wtfTagged("Speedy", "DeviceDriverUSB (" + a_2.u(deviceStatus.type) +
                    "): error when connecting to "+ deviceAddress + ". openDevice() failed with " + e.getClass().toString() + " " + e.getMessage());
            return;
        }
        if (usbConnection == null) {
            Message2 message = Message2.newError();
            message.setText("Öffnen der USB-Verbindung fehlgeschlagen");
            deviceStatus = message;
            AppLogger.wtfTagged("Speedy", "DeviceDriverUSB (" + a_2.u(deviceStatus.type) +
                    "): error when connecting to "+ deviceAddress + ". Open failed.");
            return;
        }

        if (usbDevice.getInterfaceCount() == 0) {
            Message2 message = Message2.newError();
            message.setText("Interner Fehler: USB-Interface fehlerhaft");
            deviceStatus = message;
            AppLogger.wtfTagged("Speedy", "DeviceDriverUSB (" + a_2.u(deviceStatus.type) +
                    "): error when connecting to "+ deviceAddress + ". No interface.");
            return;
        }

        // findEndpoint claims the interface holding the endpoint, so usbConnection must be open
        // before this.
        writeEndpoint = findEndpoint(usbDevice, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT);
        readEndpoint = findEndpoint(usbDevice, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_IN);

        // Fall back to interrupt endpoints if no bulk endpoints were found
        if (writeEndpoint == null) {
            writeEndpoint = findEndpoint(usbDevice, UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_DIR_OUT);
        }
        if(readEndpoint == null) {
            readEndpoint = findEndpoint(usbDevice, UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_DIR_IN);
        }

        // Only the write endpoint is required. A failed interface claim in findEndpoint already
        // stored an error status, which this message replaces.
        if (writeEndpoint == null) {
            Message2 message = Message2.newError();
            message.setText("Interner Fehler: Verbindung kann nicht hergestellt werden. Kein geeigneter Endpoint gefunden.");
            deviceStatus = message;
            AppLogger.wtfTagged("Speedy", "DeviceDriverUSB (" + a_2.u(deviceStatus.type) +
                    "): error when connecting to "+ deviceAddress + ". No suitable endpoint.");
            return;
        }

        // Buffers hold exactly one packet, bounding every chunk in writeDataToDevice and every
        // read in readDataFromDevice.
        writeBuffer = new byte[writeEndpoint.getMaxPacketSize()];
        if(readEndpoint != null) {
            readBuffer = new byte[readEndpoint.getMaxPacketSize()];
        }

        boolean usbBaudRateSet = true;

        // Line settings are written only for these adapter IDs; other devices keep usbBaudRateSet
        // true and connect as they are.
        if(usbDevice.getProductId() == 0x2303) {
            usbBaudRateSet = setBaudRateProlific(usbConnection);
        }
        if(usbDevice.getProductId() == 0x6001) {
            usbBaudRateSet = setBaudRateFTDI(usbConnection);
        }

        if(usbDevice.getVendorId() == 0x10c4 && usbDevice.getProductId() == 0xea60) {
            usbBaudRateSet = setBaudRateCP21xx(usbConnection);
        }

        if(!usbBaudRateSet) {
            Message2 message = Message2.newError();
            message.setText("Interner Fehler: Verbindung kann nicht hergestellt werden. Fehler beim Setzen der Baudrate.");
            deviceStatus = message;
            AppLogger.wtfTagged("Speedy", "DeviceDriverUSB (" + a_2.u(deviceStatus.type) +
                    "): error when connecting to "+ deviceAddress + " when setting baud rate.");
            return;
        }

        // A success status is set only here, after every step passed, and connect(false) then
        // treats the driver as connected.
        Message2 message = Message2.newInfo();
        message.setResource(R.string.lbl_connected);
        deviceStatus = message;
        AppLogger.debugSpeedy("DeviceDriverUSB (" + a_2.u(deviceStatus.type) + "): successfully connected to " + deviceAddress);

    }
    // Closes the connection and forgets device and endpoints, then unregisters the receiver if the
    // shared flag is set; buffers stay until the next connect replaces them. Each step checks
    // first, so calling it with nothing open is harmless.
    @Override
    public void disconnect() {
        if (usbConnection != null) {
            usbConnection.close();
        }
        usbConnection = null;
        usbDevice = null;
        writeEndpoint = null;
        readEndpoint = null;

        if(mEventReceiverRegistered) {
            try {
                AppContext.context.get().getApplicationContext().unregisterReceiver(mUsbReceiver);
            }
            catch (Exception e) {
                AppLogger.errorTagged("Speedy", "DeviceDriverUSB: Error beim unregisterReceiver. " + e.getMessage());
            }
            mEventReceiverRegistered = false;
        }
        AppLogger.debugSpeedy("DeviceDriverUSB " + deviceAddress + " successfully disconnected");

    }
    // Returns the first endpoint across all interfaces with the given type and direction and
    // claims its interface with force, detaching any kernel driver. If the claim fails it stores
    // an error status and returns null at once without checking other interfaces. Requires
    // usbConnection to be open.
    public UsbEndpoint findEndpoint(UsbDevice usbDevice, int endpointType, int direction) {
        for (int usbInterfaceIndex = 0; usbInterfaceIndex < usbDevice.getInterfaceCount(); usbInterfaceIndex++) {
            UsbInterface usbInterface = usbDevice.getInterface(usbInterfaceIndex);

            if(usbInterface == null) {
                // Fehler
                AppLogger.errorTagged("Speedy", "DeviceDriverUSB (" + a_2.u(deviceStatus.type) +
                        "): error when iterating interfaces. Could not get interface " + usbInterfaceIndex + " of device address " + deviceAddress);
                continue;
            }

            for (int usbEndpointIndex = 0; usbEndpointIndex < usbInterface.getEndpointCount(); usbEndpointIndex++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(usbEndpointIndex);
                if (endpoint.getType() == endpointType && endpoint.getDirection() == direction) {
                    if(!usbConnection.claimInterface(usbInterface, true)) {
                        Message2 message = Message2.newError();
                        message.setText("USB-Gerät ist bereits durch eine andere Anwendung belegt. Bitte beenden Sie die andere Anwendung.");
                        deviceStatus = message;
                        AppLogger.wtfTagged("Speedy", "DeviceDriverUSB (" + a_2.u(deviceStatus.type) +
                                "): error when connecting to "+ deviceAddress + ". Interface blocked.");
                        return null;
                    }
                    return endpoint;
                }
            }
        }
        return null;
    }

    // Calls connect(false), then appends whole packets until at least byteCountNeeded bytes
    // arrived or a read fails; each read returns a full packet, so needing 10 bytes from a 64-byte
    // packet yields 64. A zero or negative count returns an empty stream.
    @Override
    public ByteArrayOutputStream readData(int byteCountNeeded) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        connect(false);

        int byteCountRead = 0;
        int readResult = -1;
        while (byteCountRead < byteCountNeeded) {
            readResult = readDataFromDevice(readBuffer);

            if (readResult < 0) {
                break;
            }
            baos.write(readBuffer, 0, readResult);
            byteCountRead += readResult;
        }
        // -2 means the status was already an error when reading began; the driver is rebuilt with
        // a forced connect and partial data is discarded before a second pass.
        if(readResult == -2) {
            AppLogger.wtfTagged("Speedy", "DeviceDriverUSB (" + a_2.u(deviceStatus.type) +
                    "): error reading data. Disconnect and try again...");
            disconnect();
            Utility.sleepMillis(100);
            connect(true);
            AppLogger.debugSpeedy("DeviceDriverUSB (" + a_2.u(deviceStatus.type) +
                    "): try to read data (2nd try)...");
            baos.reset();
            while (byteCountRead < byteCountNeeded) {
                readResult = readDataFromDevice(readBuffer);

                if (readResult < 0) {
                    break;
                }
                baos.write(readBuffer, 0, readResult);
                byteCountRead += readResult;
            }
        }

        return baos;
    }

    // Creates the immutable permission PendingIntent and registers this instance's receiver only
    // while the static flag is clear; otherwise this instance's mPermissionIntent keeps its
    // previous value.
    public void registerEventReceiver() {
        if(!mEventReceiverRegistered) {
            Context context = AppContext.context.get().getApplicationContext();

            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            Utility.registerPrivateReceiver(context, mUsbReceiver, filter);

            mEventReceiverRegistered = true;
        }
    }
    // Three configuration requests in order through setConfigSingle; && stops at the first
    // negative result and returns false.
    public boolean setBaudRateCP21xx(UsbDeviceConnection usbConnection) {
        AppLogger.warnTagged("Speedy","DeviceDriverUSB: init CP21xx chip...");
        return setConfigSingle(usbConnection, 0, 1) >= 0 && setConfigSingle(usbConnection, 7, 771) >= 0
                && setConfigSingle(usbConnection, 1, 384) >= 0;
    }

    // Two vendor OUT requests without data, request 3 for the rate and then request 4; false on a
    // null connection or the first negative result.
    public boolean setBaudRateFTDI(UsbDeviceConnection usbConnection) {
        AppLogger.warnTagged("Speedy","DeviceDriverUSB: init FTDI chip...");

        if(usbConnection == null) {
            return false;
        }

        int ret;
        byte[] buffer = null;
        int FTDI_SET_BAUD_RATE = 3;
        int usbType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;

        // 9600 baud
        ret = usbConnection.controlTransfer(usbType, FTDI_SET_BAUD_RATE, 0x4138, 0x0000, buffer, 0, TIMEOUT_MILLIS);
        if (ret < 0) {
            return false;
        }

        ret = usbConnection.controlTransfer(usbType, 4, 8, 0, buffer, 0, TIMEOUT_MILLIS);
        if (ret < 0) {
            return false;
        }

        return true;
    }

    // Sends a class SET_LINE_CODING request with a seven-byte payload, then a fixed sequence of
    // vendor reads and writes whose results are only logged. Returns true once the line coding
    // request was accepted.
    public boolean setBaudRateProlific(UsbDeviceConnection usbConnection) {
        AppLogger.warnTagged("Speedy","DeviceDriverUSB: init Prolific chip...");

        final int REQTYPE_HOST_TO_DEVICE = UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | 0x01;
        final int SET_LINE_CODING = 0x20; // USB CDC 1.1 section 6.2

        if(usbConnection == null) {
            return false;
        }

        //define stopBits---> 1_BIT = 0x0; STOP_BITS_15 = 0x1; STOP_BITS_2 = 0x2;
        //define parity------> NO_PARITY = 0x0;ODD_PARITY = 0x1; EVEN_PARITY = 0x2; MARK_PARITY = 0x3; SPACE_PARITY = 0x4;
        //define dataBits----> DATA_BITS_5 = 0x5; DATA_BITS_6 = 0x6; DATA_BITS_7 = 0x7;  DATA_BITS_8 = 0x8;
        int baudRate = 9600;
        int parity = 0;
        byte[] val = {(byte) 0xa1, (byte) 0x21, (byte) 0x0, (byte) 0x0, (byte) 0x1, (byte) 0x0, (byte) 0x1};

        // Rate stored little-endian: 9600 is 0x2580, giving bytes 0x80, 0x25, 0x00, 0x00. Every
        // byte of the initial array is overwritten by the steps below.
        val[0] = (byte) (baudRate & 0xff);
        val[1] = (byte) ((baudRate >> 8) & 0xff);
        val[2] = (byte) ((baudRate >> 16) & 0xff);
        val[3] = (byte) ((baudRate >> 24) & 0xff);

        //stopbits
        val[4] = (byte) 1;

        //parity
        if (parity >= 0x0 && parity <= 0x4)
            val[5] = (byte) parity;
        else
            val[5] = 0;

        //dataBits
        val[6] = (byte) 8;


        int ret = usbConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE,
                SET_LINE_CODING,
                0,
                0,
                val, val.length, TIMEOUT_MILLIS);
        if (ret < 0) {
            return false;
        }
        // Results here are not checked; a failing step shows only in the log and does not make
        // connect fail.
        vendorControlTransferIn(usbConnection, 0x8484, 0x00, 1);
        vendorControlTransferOut(usbConnection, 0x0404, 0x00, null);
        vendorControlTransferIn(usbConnection, 0x8484, 0x00, 1);
        vendorControlTransferIn(usbConnection, 0x8383, 0x00, 1);
        vendorControlTransferIn(usbConnection, 0x8484, 0x00, 1);
        vendorControlTransferOut(usbConnection, 0x0404, 0x01, null);
        vendorControlTransferIn(usbConnection, 0x8484, 0x00, 1);
        vendorControlTransferIn(usbConnection, 0x8383, 0x00, 1);
        vendorControlTransferOut(usbConnection, 0x0000, 0x01, null);
        vendorControlTransferOut(usbConnection, 0x0001, 0x00, null);
        vendorControlTransferOut(usbConnection, 0x0002, 0x44, null);

        return true;
    }

    // Connects if needed and writes data; when isRetry is set and an error remains, disconnects,
    // waits 50 ms, force-reconnects and writes once more. A remaining error returns an empty
    // stream; otherwise, when a response is expected, it waits 100 ms and returns readData's
    // result.
    @Override
    public ByteArrayOutputStream writeReadData(byte[] data, int byteCountNeeded, boolean isRetry) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        connect(false);
        writeDataToDevice(data);
        // The error may also come from connect itself, so a failed connection triggers the same
        // single retry.
        if(deviceStatus.isError() && isRetry) {
            AppLogger.wtfTagged("Speedy", "DeviceDriverUSB (" + a_2.u(deviceStatus.type) +
                    "): error writing data. Disconnect and try again...");
            disconnect();
            Utility.sleepMillis(50);
            connect(true);
            writeDataToDevice(data);
        }

        if(deviceStatus.isError()) {
            AppLogger.wtfTagged("Speedy", "DeviceDriverUSB (" + a_2.u(deviceStatus.type) +
                    "): error writing data. Give up!");
            return baos;
        }

        // Wait 100ms before reading the response.
        if(byteCountNeeded > 0) {

            Utility.sleepMillis(100);

            baos = readData(byteCountNeeded);
        }

        return baos;
    }

    @Override
    public boolean isLocalAccess() {
        return true;
    }

}
