/*
 * Receives Android GATT callbacks and routes them either to the current reader session in reader
 * or to the connection and discovery state. The calls must come in order: a successful connection
 * links the driver's discovery state and callback, then starts service discovery.
 * onServicesDiscovered does nothing until that link exists. It then picks the first reader
 * template whose UUID table the device fully offers, builds a fresh session of the same type and
 * installs it in the callback and the driver. Later read, write, descriptor and notification
 * callbacks go to that session's queue and handlers.
 */
package ble.smartcard;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import app.files2.Message2;
import app.log.AppLogger;

import com.brideto.devicedriverlib.smartcards.SmartcardReaderDriver_BluetoothAcs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * All methods below are callbacks of the Android Bluetooth API.
 */
public final class AcsGattCallback extends android.bluetooth.BluetoothGattCallback {

    /**
     * Set during connection; while it is null, onServicesDiscovered returns without doing
     * anything.
     */
    public DiscoveryState discovery;
    /**
     * Current session; all read, write, descriptor and notification callbacks return early while
     * it is null, and onServicesDiscovered replaces it.
     */
    public GattSessionBase reader;
    /**
     * Supplies the driver; onConnectionStateChange ignores every event while this is null.
     */
    public com.brideto.devicedriverlib.smartcards.AcsConnectionCallback connectionCallback;

    /**
     * Dispatches a notification by comparing the characteristic UUID with the session's routing
     * UUIDs, in a fixed order. A match on lastUuid ends handling without forwarding. A match on
     * pendingUuid goes to onModeReceived, and one on selectedUuid goes to onFrameReceived. Other
     * UUIDs are dropped. Because lastUuid is tested first, it wins if it equals one of the other
     * two. The field is copied to a local so that one session serves the whole call.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        GattSessionBase reader = this.reader;
        if (reader != null) {
            byte[] value = characteristic.getValue();
            UUID charUuid = characteristic.getUuid();

            // A compareTo result of 0 means the same UUID. The null checks cover routing fields a
            // session type leaves unset, such as pendingUuid in the SecondaryReader branch of
            // onServicesDiscovered.
            if (reader.lastUuid != null && charUuid.compareTo(reader.lastUuid) == 0) {
                byte responseByte = value[0];
                return;
            }

            if (reader.pendingUuid != null && charUuid.compareTo(reader.pendingUuid) == 0) {
                reader.onModeReceived(value);
            } else if (reader.selectedUuid != null && charUuid.compareTo(reader.selectedUuid) == 0) {
                reader.onFrameReceived(value);
            }
        }
    }

    /**
     * A nonzero status (anything other than GATT_SUCCESS) goes to retryCommand. A successful read
     * before the session is ready restarts the session through startSession(true). Once the
     * session is ready, the value goes to the session's onCharacteristicChanged and the next
     * queued command is dequeued.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        GattSessionBase reader = this.reader;
        if (reader == null || characteristic == null) return;

        if (status != 0) {
            reader.retryCommand();
        } else if (!reader.ready) {
            reader.started = false;
            reader.startSession(true);
        } else {
            reader.onCharacteristicChanged(characteristic);
            reader.dequeueCommand();
        }
    }

    /**
     * Failed writes go to retryCommand and successful ones to processQueue, so each write
     * completion drives the next queued step.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        GattSessionBase reader = this.reader;
        if (reader == null) return;

        if (characteristic == null) {
            return;
        }

        if (status != 0) {
            reader.retryCommand();
        } else {
            reader.processQueue();
        }
    }

    /**
     * A nonzero status is treated as an error whatever newState says. It stores an error message
     * on the driver and disconnects. With status 0, newState 2 (connected) links discovery and
     * starts service discovery, and newState 0 disconnects. Any other state is only logged.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        com.brideto.devicedriverlib.smartcards.AcsConnectionCallback connectionCallback = this.connectionCallback;
        if (connectionCallback == null) return;
        SmartcardReaderDriver_BluetoothAcs driver = connectionCallback.driver;

        AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onConnectionStateChange: state=" + status + ", newState=" + newState);

        if (status != 0) {
            AppLogger.errorTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onConnectionStateChange: error when establishing bluetooth connection. Call disconnect...");
            Message2 error = Message2.newError();
            // For example, status 8 gives the text "Error when connecting to reader. 8".
            error.setText("Error when connecting to reader. " + status);
            driver.deviceStatus = error;
            driver.disconnect();
        } else if (newState == 2) { // BluetoothProfile.STATE_CONNECTED
            AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onConnectionStateChange: successfully established bluetooth connection. Call detectReader...");
            DiscoveryState readerMgr = SmartcardReaderDriver_BluetoothAcs.getReaderMgr(driver);
            AcsGattCallback callback = SmartcardReaderDriver_BluetoothAcs.getGattCallback(driver);

            // These checks run before any field is linked, so an exception leaves the discovery
            // state and the callback unchanged.
            if (gatt == null) {
                throw new IllegalArgumentException("gatt is null!");
            }
            if (callback == null) {
                throw new IllegalArgumentException("callback is null!");
            }
            // The link runs both ways. onServicesDiscovered reads discovery on the driver's
            // callback, and it installs the new session through discoveryState.callback, which may
            // be a different instance from this one.
            readerMgr.callback = callback;
            callback.discovery = readerMgr;
            // Asynchronous; the outcome arrives in onServicesDiscovered.
            gatt.discoverServices();
        } else if (newState == 0) { // BluetoothProfile.STATE_DISCONNECTED
            AppLogger.errorTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onConnectionStateChange: bluetooth connection disconnected. Call disconnect...");
            driver.disconnect();
        }
    }

    /**
     * Counts successful notification enablings until they equal the size of characteristicList,
     * which makes the session ready. For example, with two characteristics in the list, the second
     * successful write gives sequence 2 == 2, so ready becomes true and started is cleared. A
     * failed write resets the count to 0 and clears ready. A successful write with any other
     * descriptor value leaves the count alone.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        GattSessionBase reader = this.reader;
        if (reader == null) return;

        if (status != 0) {
            reader.sequence = 0;
            reader.ready = false;
        } else {
            byte[] descValue = descriptor.getValue();
            // A null descriptor value counts the same as ENABLE_NOTIFICATION_VALUE.
            if (descValue == null || Arrays.equals(descValue, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                reader.sequence++;
                reader.ready = reader.sequence == reader.characteristicList.size();
                if (reader.ready) {
                    reader.started = false;
                }
            }
        }

        // Runs after both success and failure, so the command queue always moves on.
        reader.onCommandsIdle();
        reader.dequeueCommand();
    }

    /**
     * Acts only on status 0 with a non-empty service list. Each template in discovery.readers is
     * tested in order; the first one whose whole uuidTable is offered is chosen. If none matches,
     * newReader stays null and is still installed, which clears callback.reader. For ApduSession
     * the start also queues a command on the status characteristic.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        DiscoveryState discoveryState = this.discovery;
        if (discoveryState == null) return;

        if (gatt != null && status == 0) {
            List<BluetoothGattService> services = gatt.getServices();
            if (services != null && services.size() > 0) {
                GattSessionBase matchedReader = null;
                // The list is a raw ArrayList whose elements are read as GattSessionBase
                // templates.
                Iterator<GattSessionBase> readerIterator = discoveryState.readers.iterator();

                // Pick the first known reader type whose services and characteristics are all offered by the device
                while (true) {
                    if (readerIterator.hasNext()) {
                        GattSessionBase candidateReader = readerIterator.next();

                        boolean allMatch = true;
                        if (candidateReader != null && candidateReader.uuidTable != null) {
                            UUID[][] uuidGraph = candidateReader.uuidTable;

                            // Each row holds a service UUID at index 0 followed by its required
                            // characteristic UUIDs. For example, the row {batteryService,
                            // batteryLevelCharacteristic} needs that service, then index 1 is
                            // looked up among its characteristics.
                            for (UUID[] serviceChars : uuidGraph) {
                                UUID serviceUuid = serviceChars[0];

                                BluetoothGattService foundService = null;
                                // A null service UUID leaves foundService null, which rejects the
                                // candidate.
                                if (serviceUuid != null) {
                                    Iterator<BluetoothGattService> serviceIterator = services.iterator();
                                    while (serviceIterator.hasNext()) {
                                        BluetoothGattService svc = serviceIterator.next();
                                        if (svc.getUuid().equals(serviceUuid)) {
                                            foundService = svc;
                                            break;
                                        }
                                    }
                                }

                                if (foundService == null) {
                                    allMatch = false;
                                    break;
                                }

                                List<BluetoothGattCharacteristic> chars = foundService.getCharacteristics();
                                // A service with a null characteristic list rejects the candidate,
                                // even when the row lists no characteristics.
                                if (chars != null) {
                                    int charIdx = 1;
                                    while (true) {
                                        if (charIdx >= serviceChars.length) {
                                            break;
                                        }

                                        UUID charUuid = serviceChars[charIdx];
                                        BluetoothGattCharacteristic foundChar = null;
                                        // A null characteristic UUID is never found, which rejects
                                        // the candidate.
                                        if (charUuid != null) {
                                            Iterator<BluetoothGattCharacteristic> charIterator = chars.iterator();
                                            while (charIterator.hasNext()) {
                                                BluetoothGattCharacteristic charData = charIterator.next();
                                                if (charData.getUuid().equals(charUuid)) {
                                                    foundChar = charData;
                                                    break;
                                                }
                                            }
                                        }

                                        if (foundChar == null) {
                                            Objects.toString(serviceChars[charIdx]);
                                            allMatch = false;
                                            break;
                                        }
                                        charIdx++;
                                    }
                                } else {
                                    allMatch = false;
                                }

                                if (!allMatch) {
                                    break;
                                }
                            }
                        } else {
                            // A null candidate or a null table is rejected. A non-null but empty
                            // table matches any device, because the for loop never clears
                            // allMatch.
                            allMatch = false;
                        }

                        // Goes back to the top of the while loop to test the next template.
                        if (!allMatch) continue;

                        matchedReader = candidateReader;
                    } else {
                        // Running out of templates leaves matchedReader null, so no session type
                        // is built below.
                        matchedReader = null;
                    }

                    GattSessionBase newReader = null;
                    // ApduSession and SecondaryReader are tested before GattCardReader.
                    // SecondaryReader extends GattCardReader, so testing GattCardReader first
                    // would build a plain GattCardReader for a SecondaryReader template.
                    if (matchedReader instanceof ApduSession) {
                        ApduSession apdu = new ApduSession(gatt, services);
                        newReader = apdu;

                        // Each session gets its own frame buffer and four new 16-byte arrays, plus
                        // routing UUIDs so onCharacteristicChanged can dispatch by lastUuid,
                        // pendingUuid and selectedUuid. resetState runs after all fields are set.
                        apdu.frameBuffer = new ByteArrayOutputStream();
                        apdu.masterKey = new byte[16];
                        apdu.sessionKey = new byte[16];
                        apdu.cryptoState = 1;
                        apdu.deviceRandom = new byte[16];
                        apdu.randomBuf = new byte[16];
                        newReader.uuidTable = ApduSession.uuidGroups;
                        newReader.lastUuid = ApduSession.secondCharUuid;
                        newReader.pendingUuid = ApduSession.notifyCharUuid;
                        newReader.selectedUuid = ApduSession.ackUuid;
                        apdu.resetState();
                    } else if (matchedReader instanceof SecondaryReader) {
                        SecondaryReader secondary = new SecondaryReader(gatt, services);
                        newReader = secondary;

                        // The battery level characteristic stops at the lastUuid check, and
                        // NOTIFY_UUID notifications go to onFrameReceived.
                        newReader.uuidTable = SecondaryReader.SERVICE_UUIDS;
                        newReader.lastUuid = GattCardReader.batteryLevelCharacteristic;
                        newReader.selectedUuid = SecondaryReader.NOTIFY_UUID;

                        secondary.resetState();
                    } else if (matchedReader instanceof GattCardReader) {
                        // No routing fields are assigned in this branch.
                        newReader = new GattCardReader(gatt, services);
                    }

                    // The session is installed on the callback linked at connection time, which
                    // need not be this instance.
                    AcsGattCallback callback = discoveryState.callback;
                    if (callback != null) {
                        callback.reader = newReader;
                    }

                    com.brideto.devicedriverlib.smartcards.AcsPowerOnCallback detectionListener = discoveryState.detectionListener;
                    if (detectionListener != null) {
                        AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onReaderDetection...");
                        SmartcardReaderDriver_BluetoothAcs driver = detectionListener.reader;
                        GattSessionBase currentReader = SmartcardReaderDriver_BluetoothAcs.getAcsReader(driver);

                        // Compared by identity; listeners are registered and the start is begun
                        // only when the driver's session actually changes.
                        if (currentReader != newReader) {
                            AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onReaderDetection: reader instance has changed. Register listeners...");
                            SmartcardReaderDriver_BluetoothAcs.setAcsReader(driver, newReader);
                            SmartcardReaderDriver_BluetoothAcs.applyAcsReaderListeners(driver, SmartcardReaderDriver_BluetoothAcs.getAcsReader(driver));

                            AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onReaderDetection: reader instance has changed. Start bonding...");
                            if (SmartcardReaderDriver_BluetoothAcs.getAcsReader(driver) instanceof ApduSession) {
                                ApduSession session = (ApduSession) SmartcardReaderDriver_BluetoothAcs.getAcsReader(driver);

                                // Setting resetPending before anything is queued means the start
                                // command is queued at most once for this session; a second pass
                                // returns here.
                                if (session.resetPending) {
                                    return;
                                }
                                session.resetPending = true;

                                if (session.gatt != null) {
                                    session.ready = false;
                                    BluetoothGattCharacteristic statusChar = session.statusCharacteristic;
                                    // Without a status characteristic, the method returns with
                                    // ready cleared and resetPending already set.
                                    if (statusChar == null) return;

                                    // Kind 0 is set by hand here; the other constructors set kinds
                                    // 1 and 2. processQueue then sends the command.
                                    PendingCommand command = new PendingCommand();
                                    command.kind = 0;
                                    command.characteristic = statusChar;
                                    session.commandQueue.add(command);
                                    session.processQueue();
                                }
                            }
                        }
                    }
                    // Leaves while(true) after one build-and-install pass; without it the loop
                    // would never end.
                    break;
                }
            }
        }
    }
}
