/*
 * Runs GATT operations one at a time from commandQueue. processQueue peeks at the head command and
 * starts it, and the command stays queued until dequeueCommand removes it on a reply, which also
 * starts the next one. Subclasses supply the framing and the handlers for discovery, notifications
 * and reassembled frames, and they report results through the listener fields. Static helpers
 * provide the XOR frame checksum and AES-CBC with a zero IV and no padding.
 */
package ble.smartcard;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * GattSessionBase - Abstract base for BLE GATT session management.
 * Handles command queuing, characteristic I/O, and UUID discovery.
 */
public abstract class GattSessionBase {

    /**
     * Standard Client Characteristic Configuration descriptor; writing it turns notifications on
     * or off at the reader.
     */
    public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    public com.brideto.devicedriverlib.smartcards.AcsPowerOnCallback onCommandListener;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic readCharacteristic;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic ackCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic statusCharacteristic;
    public UUID selectedUuid;
    public UUID lastUuid;
    public UUID pendingUuid;
    public UUID[][] uuidTable;

    public com.brideto.devicedriverlib.smartcards.AcsAuthCallback onModeListener;
    public com.brideto.devicedriverlib.smartcards.AcsAuthCallback onStatusListener;
    public com.brideto.devicedriverlib.smartcards.AcsAuthCallback onFrameListener;
    public com.brideto.devicedriverlib.smartcards.AcsPowerOnCallback onErrorListener;

    /**
     * True while the head command awaits its GATT callback; it is read and written only under
     * synchronized(this).
     */
    public boolean busy;
    public int lastOpType;
    /**
     * Counts resends of the current head command; dequeueCommand sets it back to 0.
     */
    public int retryCount;
    public boolean awaitingReply;

    public boolean started;
    public boolean ready = false;
    public int sequence = 0;
    public byte[] challenge = new byte[16];

    public final byte[] keyBuffer = new byte[16];
    public final byte[] responseBuffer = new byte[16];
    public final byte[] ivBuffer = new byte[16];

    public final ConcurrentLinkedQueue pendingQueue = new ConcurrentLinkedQueue();
    /**
     * Commands wait here in order, and only the head is ever started.
     */
    public final ConcurrentLinkedQueue commandQueue = new ConcurrentLinkedQueue();
    public final ArrayList characteristicList = new ArrayList();

    /**
     * XORs len bytes starting at start. For example, 62 01 00 gives 63.
     */
    public static byte xorChecksum(int start, int len, byte[] data) {
        byte result = 0;
        for (int i = 0; i < len; i++) {
            result ^= data[start + i];
        }
        return result;
    }

    /**
     * Cipher mode 2 is DECRYPT_MODE. With no padding, len must be a multiple of 16, and the
     * plaintext is written from index 0 of output, which must be at least len long. Because the IV
     * is all zeros, every call starts a fresh chain.
     */
    public static void aesDecryptInto(byte[] key, byte[] input, int offset, int len, byte[] output) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(2, keySpec, new IvParameterSpec(new byte[16]));
        cipher.doFinal(input, offset, len, output, 0);
    }

    public static byte[] aesEncrypt(byte[] key, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        // Rounds the length up to a multiple of 16 and zero-fills, so 4 bytes become 16 and 17
        // become 32. Mode 1 is ENCRYPT_MODE.
        int padded = 16 * ((15 + data.length) / 16);
        byte[] paddedInput = new byte[padded];
        byte[] result = new byte[padded];
        System.arraycopy(data, 0, paddedInput, 0, data.length);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(1, keySpec, new IvParameterSpec(new byte[16]));
        cipher.doFinal(paddedInput, 0, padded, result, 0);
        return result;
    }

    public abstract boolean startSession(boolean restart);

    public abstract boolean setMasterKey(byte[] key);

    public abstract boolean requestSerialNumber();

    public abstract boolean requestStatus();

    // The status request frame (0x62) is the reader's card power-on; its ATR comes back to the
    // command listener.
    public final boolean powerOnCard() {
        return requestStatus();
    }

    public abstract boolean sendApdu(byte[] apdu);

    /**
     * Clears busy first so processQueue can start the next head. On an empty queue nothing is
     * removed and processQueue returns at once.
     */
    public final void dequeueCommand() {
        synchronized (this) {
            busy = false;
        }
        if (commandQueue.size() > 0) {
            commandQueue.remove();
        }
        retryCount = 0;
        processQueue();
    }

    public abstract void onCommandsIdle();

    public abstract void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

    public abstract boolean onFrameReceived(byte[] data);

    public abstract void onModeReceived(byte[] data);

    public final void sendFrame(byte[] data) {
        // Appends behind any queued commands, and it starts now only if it became the head.
        PendingCommand cmd = new PendingCommand(data);
        commandQueue.add(cmd);
        processQueue();
    }

    // Kind 0 reads, kind 1 toggles notifications, kind 2 writes the next chunk of at most 20 bytes
    public final void processQueue() {
        // The head is only peeked at here; it stays queued until dequeueCommand removes it.
        if (gatt == null) return;

        commandQueue.size();
        PendingCommand cmd = (PendingCommand) commandQueue.peek();
        if (cmd == null) return;

        byte opType = cmd.kind;
        switch (opType) {
            case 0:
                // A read the stack refuses to start is dropped at once so the queue keeps moving.
                synchronized (this) {
                    if (!busy) {
                        busy = true;
                        BluetoothGattCharacteristic ch = cmd.characteristic;
                        if (ch != null) {
                            if (!gatt.readCharacteristic(ch)) {
                                dequeueCommand();
                            }
                        }
                    }
                }
                break;
            case 1:
                synchronized (this) {
                    if (!busy) {
                        busy = true;
                        BluetoothGattCharacteristic ch = cmd.characteristic;
                        if (ch != null) {
                            // isCharacteristic picks enable or disable. A failure reports 1003 and
                            // a missing configuration descriptor reports 1000, and each drops the
                            // command.
                            boolean ok = gatt.setCharacteristicNotification(ch, cmd.isCharacteristic);
                            if (!ok) {
                                com.brideto.devicedriverlib.smartcards.AcsPowerOnCallback cb = onErrorListener;
                                if (cb != null) cb.onEnableNotificationComplete(1003);
                                dequeueCommand();
                            } else {
                                BluetoothGattDescriptor desc = ch.getDescriptor(clientConfigUuid);
                                if (desc == null) {
                                    com.brideto.devicedriverlib.smartcards.AcsPowerOnCallback cb = onErrorListener;
                                    if (cb != null) cb.onEnableNotificationComplete(1000);
                                    dequeueCommand();
                                    // This return leaves processQueue altogether, not just the
                                    // synchronized block.
                                    return;
                                }
                                if (cmd.isCharacteristic) {
                                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                } else {
                                    desc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                }
                                gatt.writeDescriptor(desc);
                            }
                        }
                    }
                }
                break;
            case 2:
                // busy does not gate writes: each call sends the next chunk, and the buffer
                // position advances past it. A 43-byte frame goes out as 20, 20 and 3 bytes.
                synchronized (this) {
                    if (!busy) busy = true;
                }
                ByteBuffer buf = cmd.buffer;
                // Once the buffer is drained, further calls send nothing until dequeueCommand
                // removes the command.
                if (buf != null && buf.remaining() > 0 && gatt != null && writeCharacteristic != null) {
                    int chunkSize = buf.remaining() > 20 ? 20 : buf.remaining();
                    byte[] chunk = new byte[chunkSize];
                    buf.get(chunk, 0, chunkSize);
                    writeCharacteristic.setValue(chunk);
                    gatt.writeCharacteristic(writeCharacteristic);
                }
                break;
        }
    }

    // Resends the head command from its start, dropping it after five retries
    public final void retryCommand() {
        // Counts 0 through 4 allow five resends, and the call after them drops the command.
        if (retryCount >= 5) {
            dequeueCommand();
            return;
        }
        retryCount++;
        synchronized (this) {
            busy = false;
        }
        PendingCommand cmd = (PendingCommand) commandQueue.peek();
        if (cmd == null) return;
        ByteBuffer buf = cmd.buffer;
        if (buf != null) {
            // Rewinds so a partly written frame restarts from its first chunk.
            buf.position(0);
        }
        processQueue();
    }

    public abstract void onServicesDiscovered(List services);

    public GattSessionBase(BluetoothGatt btGatt, List characteristics) {
        // gatt is set first because the subclass's onServicesDiscovered reads it, and field
        // initializers such as characteristicList have already run.
        gatt = btGatt;
        onServicesDiscovered(characteristics);
        sequence = 0;
    }

    public GattSessionBase() {}
}
