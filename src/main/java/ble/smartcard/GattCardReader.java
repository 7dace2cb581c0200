/*
 * Drives a Bluetooth LE smart-card reader over GATT. Commands become inner frames (type, length,
 * sequence number, parameter, checksum, data), are AES-encrypted once a session key exists, and
 * are wrapped again in an outer packet that goes out through the base class's command queue. Each
 * card request (status, serial number, escape, APDU block) records a type and sequence-number pair
 * in pendingQueue before sending. onFrameReceived rebuilds the reader's replies from pieces of up
 * to 20 bytes, unwraps both layers and matches each reply to that pair. APDUs longer than 256
 * bytes are sent and received block by block under the state field, and setMasterKey starts a
 * two-step escape exchange whose success sets awaitingReply and fills ivBuffer, the AES key for
 * all later frames.
 */
package ble.smartcard;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.brideto.devicedriverlib.smartcards.AcsAuthCallback;
import com.brideto.devicedriverlib.smartcards.AcsPowerOnCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GattCardReader extends GattSessionBase {
    /**
     * The 0x18xx and 0x2Axx values are standard Bluetooth SIG assigned numbers expanded with the
     * Bluetooth base UUID; the 0xFFFx ones are the card service and its two characteristics,
     * grouped together in serviceCharacteristicGroups.
     */
    public static final UUID batteryLevelCharacteristic = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    public static final UUID batteryService = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    public static final UUID cardNotifyCharacteristic = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    public static final UUID cardService = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    public static final UUID cardWriteCharacteristic = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");
    public static final UUID deviceInfoService = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    public static final UUID firmwareRevisionCharacteristic = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    public static final UUID hardwareRevisionCharacteristic = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    public static final UUID manufacturerNameCharacteristic = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    public static final UUID modelNumberCharacteristic = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    public static final UUID serialNumberCharacteristic = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    public static final UUID systemIdCharacteristic = UUID.fromString("00002A23-0000-1000-8000-00805F9B34FB");
    /**
     * Escape that opens the key exchange; its fourth byte, 69, is the same step code
     * onFrameReceived expects at data offset 3 of the reader's answer.
     */
    public static final byte[] encryptionStartCommand = {-32, 0, 0, 69, 0};
    /**
     * Prefix of the 37-byte confirm escape: these 5 bytes are followed by 32 bytes derived from
     * hostRandom and readerRandom, and its fourth byte, 70, is the step code of the matching
     * reply.
     */
    public static final byte[] encryptionConfirmCommand = {-32, 0, 0, 70, 0};
    /**
     * Each row holds a service UUID followed by characteristics under it; both constructors hand
     * this table to the base class as uuidTable.
     */
    public static final UUID[][] serviceCharacteristicGroups = {new UUID[]{deviceInfoService, systemIdCharacteristic, modelNumberCharacteristic, serialNumberCharacteristic, firmwareRevisionCharacteristic, hardwareRevisionCharacteristic, manufacturerNameCharacteristic}, new UUID[]{batteryService, batteryLevelCharacteristic}, new UUID[]{cardService, cardWriteCharacteristic, cardNotifyCharacteristic}};
    /**
     * Reassembly buffer for one outer packet from the reader; it is reset by the first piece of a
     * packet and read once the last piece has arrived.
     */
    public final ByteArrayOutputStream responseBuffer2 = new ByteArrayOutputStream();
    /**
     * Private copy of the APDU being sent, so that later changes to the caller's array cannot
     * alter blocks still waiting to go out.
     */
    public byte[] apduBuffer;
    /**
     * Offset in apduBuffer of the next unsent byte, advanced by each block's size.
     */
    public int apduOffset;
    /**
     * Collects the data of each response block for the current APDU; it is cleared in sendApdu and
     * handed back whole when the reader signals the last block.
     */
    public final ByteArrayOutputStream commandBuffer = new ByteArrayOutputStream();
    /**
     * Number of notification pieces still expected for the current outer packet; 0 means the next
     * piece starts a new packet.
     */
    public int expectedFrameCount;
    /**
     * Length the final piece must have, from 1 to 20; a final piece of any other length drops the
     * packet.
     */
    public int lastFrameLength;
    public int remainingApduLength;
    /**
     * Sequence number of the latest request, incremented before each send and wrapping as a byte;
     * reset sets it to -1, so the first request uses 0.
     */
    public byte sequenceNumber;
    /**
     * APDU transfer state: 1 means no transfer in progress (the switch default), 2 means blocks
     * are still being sent, and 3 means the response is being collected.
     */
    public int state = 1;
    /**
     * The two halves of the mutual authentication: our random challenge and the reader's.
     */
    public byte[] hostRandom = new byte[16];
    /**
     * After a successful exchange, the first 8 bytes of readerRandom followed by the first 8 of
     * hostRandom become the 16-byte ivBuffer key.
     */
    public byte[] readerRandom = new byte[16];

    /**
     * Builds an inner frame: type b, payload length big-endian in bytes 1-2, a zero byte, sequence
     * number b2 at byte 4, parameter b3 at byte 5, a checksum at byte 6, then i2 bytes copied from
     * array at offset i. The checksum is xorChecksum over bytes 0-5, XORed with xorChecksum over
     * the payload. Example: a 4-byte APDU with sequence 5 gives an 11-byte frame starting {111, 0,
     * 4, 0, 5, 0}. A null array or an i2 of 0 yields a bare 7-byte header, as used by status
     * requests and block acknowledgements.
     */
    public static byte[] buildFrame(byte b, byte b2, byte b3, byte[] array, int i, int i2) {
        int n = 7;
        if (array != null && i2 > 0) {
            n = i2 + 7;
        }
        byte[] array2 = new byte[n];
        array2[0] = b;
        array2[1] = (byte) (i2 >> 8);
        array2[2] = (byte) i2;
        array2[3] = 0;
        array2[4] = b2;
        array2[5] = b3;
        array2[6] = xorChecksum(0, 6, array2);
        if (array != null && i2 > 0) {
            array2[6] = (byte) (array2[6] ^ xorChecksum(i, i2, array));
            System.arraycopy(array, i, array2, 7, i2);
        }
        return array2;
    }

    /**
     * Runs AES in CBC mode without padding in decrypt mode (2), with bArr as the key and a fresh
     * 16-byte zero IV on every call, so calls do not chain. bArr2 must be a multiple of 16 bytes,
     * or doFinal throws IllegalBlockSizeException. It unwraps encrypted replies with ivBuffer, and
     * during the key exchange it is applied with the master key held in responseBuffer.
     */
    public static byte[] aesDecrypt(byte[] bArr, byte[] bArr2) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(bArr, "AES");
        Cipher instance = Cipher.getInstance("AES/CBC/NoPadding");
        instance.init(2, secretKeySpec, new IvParameterSpec(new byte[16]));
        return instance.doFinal(bArr2);
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        final UUID uuid = bluetoothGattCharacteristic.getUuid();
        final byte[] value = bluetoothGattCharacteristic.getValue();
        if (uuid != null && value != null && value.length > 0) {
            if (uuid.compareTo(batteryLevelCharacteristic) != 0 && uuid.compareTo(systemIdCharacteristic) != 0) {
                try {
                    final String s = new String(value, "UTF-8");
                } catch (UnsupportedEncodingException ex) {}
                if (uuid.compareTo(systemIdCharacteristic) != 0) {
                    if (uuid.compareTo(modelNumberCharacteristic) != 0) {
                        if (uuid.compareTo(serialNumberCharacteristic) != 0) {
                            if (uuid.compareTo(firmwareRevisionCharacteristic) != 0) {
                                if (uuid.compareTo(hardwareRevisionCharacteristic) != 0) {
                                    if (uuid.compareTo(manufacturerNameCharacteristic) == 0) {}
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the card, battery and device-information services on the connected GATT and stores
     * their characteristics in base-class fields; a service the device lacks leaves its fields
     * unchanged.
     */
    @Override
    public void onServicesDiscovered(final List list) {
        final BluetoothGatt gatt = this.gatt;
        if (gatt != null) {
            final BluetoothGattService service = gatt.getService(GattCardReader.cardService);
            // The card service supplies the characteristics stored in writeCharacteristic and
            // readCharacteristic; without it they stay unset and never reach characteristicList.
            if (service != null) {
                ((GattSessionBase)this).writeCharacteristic = service.getCharacteristic(GattCardReader.cardNotifyCharacteristic);
                ((GattSessionBase)this).readCharacteristic = service.getCharacteristic(GattCardReader.cardWriteCharacteristic);
                ((GattSessionBase)this).selectedUuid = GattCardReader.cardWriteCharacteristic;
            }
            // Battery level becomes notifyCharacteristic, which is the first entry added to
            // characteristicList below.
            final BluetoothGattService service2 = gatt.getService(GattCardReader.batteryService);
            if (service2 != null) {
                ((GattSessionBase)this).notifyCharacteristic = service2.getCharacteristic(GattCardReader.batteryLevelCharacteristic);
                ((GattSessionBase)this).lastUuid = GattCardReader.batteryLevelCharacteristic;
            }
            // Of the device-information characteristics only manufacturer name is kept, in
            // statusCharacteristic.
            final BluetoothGattService service3 = gatt.getService(GattCardReader.deviceInfoService);
            if (service3 != null) {
                final BluetoothGattCharacteristic characteristic = service3.getCharacteristic(GattCardReader.systemIdCharacteristic);
                final BluetoothGattCharacteristic characteristic2 = service3.getCharacteristic(GattCardReader.modelNumberCharacteristic);
                final BluetoothGattCharacteristic characteristic3 = service3.getCharacteristic(GattCardReader.serialNumberCharacteristic);
                final BluetoothGattCharacteristic characteristic4 = service3.getCharacteristic(GattCardReader.firmwareRevisionCharacteristic);
                final BluetoothGattCharacteristic characteristic5 = service3.getCharacteristic(GattCardReader.hardwareRevisionCharacteristic);
                ((GattSessionBase)this).statusCharacteristic = service3.getCharacteristic(GattCardReader.manufacturerNameCharacteristic);
            }
            final ArrayList characteristicList = ((GattSessionBase)this).characteristicList;
            // The list is filled only while it is empty, so a repeated discovery adds no
            // duplicates; startSession later walks it in this order: battery level first, then
            // readCharacteristic.
            if (characteristicList != null && characteristicList.size() == 0) {
                if (((GattSessionBase)this).notifyCharacteristic != null) {
                    characteristicList.add(((GattSessionBase)this).notifyCharacteristic);
                }
                if (((GattSessionBase)this).readCharacteristic != null) {
                    characteristicList.add(((GattSessionBase)this).readCharacteristic);
                }
            }
        }
    }

    /**
     * Tells onErrorListener that setup finished (code 0) when the base class is ready or the
     * command queue has drained; with commands still queued and ready unset it stays silent.
     */
    @Override
    public final void onCommandsIdle() {
        if (super.ready || this.commandQueue.size() == 0) {
            final AcsPowerOnCallback onErrorListener = this.onErrorListener;
            if (onErrorListener != null) {
                onErrorListener.onEnableNotificationComplete(0);
            }
        }
    }

    /**
     * Consumes one notification piece and returns true once a whole outer packet has been gathered
     * and handled, false while more pieces are awaited or when a piece is rejected. A complete
     * packet dequeues the current command, is checksummed and decrypted if awaitingReply is set.
     * Types 80 and 82 then go out as card status changes; other replies are matched by sequence
     * number in pendingQueue and dispatched by the pending type: 98 to onAtrAvailable, 107 to the
     * key exchange, 111 to the APDU block state machine.
     */
    @Override
    public final boolean onFrameReceived(byte[] array) {
        int result = 0;
        if (array != null && array.length != 0) {
            final ByteArrayOutputStream responseBuffer2 = this.responseBuffer2;
            final int expectedFrameCount = this.expectedFrameCount;
            // A response arrives split into frames of at most 20 bytes
            if (expectedFrameCount == 0) {
                // The first piece must hold at least the start byte and both length bytes.
                if (array.length <= 2) {
                    return false;
                }
                // Total packet length is the big-endian payload length in bytes 1-2 plus 5 for the
                // start byte, two length bytes, checksum and terminator. Example: payload 30 gives
                // 35 bytes, so lastFrameLength is 15 and expectedFrameCount is 2. Payload 35 gives
                // 40 bytes, so lastFrameLength is 20 and the count is still 2. Payload 10 gives 15
                // bytes in a single piece.
                final int totalLength = ((array[1] & 0xFF) << 8 | array[2] & 0xFF) + 5;
                if ((this.lastFrameLength = totalLength % 20) == 0) {
                    this.lastFrameLength = 20;
                }
                this.expectedFrameCount = totalLength / 20;
                if (this.lastFrameLength != 20) {
                    ++this.expectedFrameCount;
                }
                // Starting a new packet discards any partial one left over from an interrupted
                // transfer.
                responseBuffer2.reset();
                try {
                    responseBuffer2.write(array);
                } catch (IOException ex) {}
                final int expectedFrameCount2 = this.expectedFrameCount;
                // When more pieces follow, the count is lowered by one for the piece just stored
                // and the caller is told the packet is incomplete.
                if (expectedFrameCount2 != 1) {
                    if (expectedFrameCount2 > 1) {
                        this.expectedFrameCount = expectedFrameCount2 - 1;
                    }
                    return false;
                }
                this.expectedFrameCount = 0;
            }
            else {
                // Middle pieces must be exactly 20 bytes; a shorter one is dropped and resets the
                // count, so the next piece is taken as the start of a new packet.
                if (expectedFrameCount != 1) {
                    if (expectedFrameCount > 1) {
                        if (array.length == 20) {
                            this.expectedFrameCount = expectedFrameCount - 1;
                            try {
                                responseBuffer2.write(array);
                            } catch (IOException ex2) {}
                            return false;
                        }
                        this.expectedFrameCount = 0;
                    }
                    return false;
                }
                this.expectedFrameCount = 0;
                // The final piece must have the precomputed length; otherwise the whole packet is
                // abandoned, with the count already back at 0.
                if (array.length != this.lastFrameLength) {
                    return false;
                }
                try {
                    responseBuffer2.write(array);
                } catch (IOException ex3) {}
            }
            // The reply ends the command at the head of the base-class queue before its content is
            // examined, even if decoding fails below.
            this.dequeueCommand();
            final byte[] byteArray = this.responseBuffer2.toByteArray();
            Label_decode: {
                // Outer check: the XOR over positions 1 to length-3 (length bytes and payload)
                // must equal the byte just before the trailing terminator, the same sum
                // enqueueFrame writes. Packets of 5 bytes or fewer carry no payload and are
                // ignored.
                if (byteArray != null && byteArray.length > 5 && xorChecksum(1, byteArray.length - 3, byteArray) == byteArray[byteArray.length - 2]) {
                    final int n = byteArray.length - 5;
                    byte[] array2;
                    // After a successful key exchange the payload is decrypted with ivBuffer as
                    // the key; if decryption fails, dispatch is skipped but the method still
                    // returns true.
                    if (this.awaitingReply) {
                        final byte[] array3 = new byte[n];
                        System.arraycopy(byteArray, 3, array3, 0, n);
                        try {
                            array2 = aesDecrypt(this.ivBuffer, array3);
                        }
                        catch (GeneralSecurityException ex4) {
                            ex4.printStackTrace();
                            break Label_decode;
                        }
                    }
                    else {
                        array2 = new byte[n];
                        System.arraycopy(byteArray, 3, array2, 0, n);
                    }
                    // array2 now has the buildFrame layout; it may be longer than its length bytes
                    // state (for example after padding to 16 bytes), so the length field, not the
                    // array length, gives the data size.
                    if (array2 != null && array2.length >= 7) {
                        final int value = array2[2] & 0xFF;
                        final int n5 = (array2[1] & 0xFF) << 8;
                        final int n6 = value + n5;
                        // messageType is byte 0, b6 is the parameter at byte 5, and n6 is the data
                        // length from bytes 1-2; adding the two parts equals OR-ing them because
                        // they share no bits.
                        final byte messageType = array2[0];
                        final byte b6 = array2[5];
                        int b7;
                        if (messageType == -127) {
                            if (b6 == 0) {
                                b7 = 3;
                            }
                            else if (b6 == 1) {
                                b7 = 2;
                            }
                            else if (b6 != 2) {
                                b7 = 0;
                            }
                            else {
                                b7 = 1;
                            }
                        }
                        else if (messageType != 80) {
                            if (messageType == 82) {
                                b7 = 255;
                            }
                            else {
                                b7 = 0;
                            }
                        }
                        else if (b6 != 2) {
                            if (b6 == 3) {
                                b7 = 2;
                            }
                            else {
                                b7 = 0;
                            }
                        }
                        else {
                            b7 = 1;
                        }
                        // Types 80 and 82 are unsolicited card notifications: they skip the inner
                        // checksum and pendingQueue and go straight to onCardStatusChange. Type 80
                        // maps parameter 2 to 1, parameter 3 to 2 and anything else to 0; type 82
                        // always gives 255.
                        if (messageType != 80 && messageType != 82) {
                            if (array2.length >= 7) {
                                // The data length is clamped to what the frame holds, so an
                                // oversized length field cannot reach past the array; the checksum
                                // then covers header bytes 0-5 and that many data bytes.
                                int n8 = value | n5;
                                if (n8 > array2.length - 7) {
                                    n8 = array2.length - 7;
                                }
                                final byte xorChecksum2 = xorChecksum(0, 6, array2);
                                // The inner checksum must match byte 6, or the frame is discarded
                                // without any callback.
                                if ((n8 > 0 ? (byte) (xorChecksum(7, n8, array2) ^ xorChecksum2) : xorChecksum2) == array2[6]) {
                                    final ConcurrentLinkedQueue pendingQueue = this.pendingQueue;
                                    // size is read once, so the loop drops at most the entries
                                    // present when this reply arrived.
                                    final int size = pendingQueue.size();
                                    if (array2.length >= 4) {
                                        // b9 is the sequence number the reader echoes at byte 4.
                                        final byte b9 = array2[4];
                                        int n9 = 0;
                                        while (n9 < size) {
                                            final BytePair bytePair = (BytePair) pendingQueue.peek();
                                            if (bytePair == null) {
                                                break;
                                            }
                                            // Drop pending commands that do not match this response's sequence number
                                            if (bytePair.second != b9) {
                                                pendingQueue.poll();
                                                n9++;
                                                continue;
                                            }
                                            byte[] responseApdu = null;
                                            byte[] array5;
                                            // Data is copied only when the stated length is
                                            // positive and fully present; otherwise the handlers
                                            // receive null.
                                            if (n6 > 0 && array2.length >= n6 + 7) {
                                                array5 = new byte[n6];
                                                System.arraycopy(array2, 7, array5, 0, n6);
                                            }
                                            else {
                                                array5 = null;
                                            }
                                            int n11;
                                            // n11 is the result code passed to the callbacks. For
                                            // type 81, parameters 1 to 6 map to fixed codes and
                                            // any other value to 1007. For other types, a
                                            // parameter whose top two bits are 01 (for example
                                            // 0x40) gives 1007, and any other parameter gives 0,
                                            // which lets the normal handling below run.
                                            if (messageType == 81) {
                                                switch (b6) {
                                                    case 1:
                                                        n11 = 1;
                                                        break;
                                                    case 2:
                                                        n11 = 1002;
                                                        break;
                                                    case 3:
                                                        n11 = 3;
                                                        break;
                                                    case 4:
                                                        n11 = 6;
                                                        break;
                                                    case 5:
                                                        n11 = 1005;
                                                        break;
                                                    case 6:
                                                        n11 = 1006;
                                                        break;
                                                    default:
                                                        n11 = 1007;
                                                        break;
                                                }
                                            }
                                            else if ((b6 >> 6 & 3) != 1) {
                                                n11 = 0;
                                            }
                                            else {
                                                n11 = 1007;
                                            }
                                            // The matching entry was only peeked, so it stays at
                                            // the head of the queue until a later reply with
                                            // another sequence number drops it or reset clears the
                                            // queue.
                                            final BytePair bytePair2 = (BytePair) this.pendingQueue.peek();
                                            if (bytePair2 != null) {
                                                // first is the command type recorded when sending:
                                                // 98 status, 99 serial number, 107 escape, 111 APDU
                                                // block. Type 98 falls through to onAtrAvailable
                                                // below.
                                                final byte first = bytePair2.first;
                                                if (first != 98) {
                                                    if (first != 99) {
                                                        if (first != 107) {
                                                            if (first != 111) {
                                                                break;
                                                            }
                                                            // A nonzero code aborts the APDU transfer: state
                                                            // returns to 1 and the code is reported with
                                                            // whatever data came back.
                                                            if (n11 != 0) {
                                                                this.state = 1;
                                                                final AcsAuthCallback onFrameListener = this.onFrameListener;
                                                                if (onFrameListener != null) {
                                                                    onFrameListener.onResponseApduAvailable(n11, array5);
                                                                }
                                                                break;
                                                            }
                                                            final ByteArrayOutputStream commandBuffer = this.commandBuffer;
                                                            // this.state - 1 indexes StateMap: state 2 selects
                                                            // case 1 (blocks left to send), state 3 selects case
                                                            // 2 (collecting the response), and state 1 lands on
                                                            // default, so nothing is sent.
                                                            switch (StateMap.$SwitchMap$ble$smartcard$GattCardReader$State[this.state - 1]) {
                                                                case 1: {
                                                                    // Sending a long APDU: the next block is requested
                                                                    if (b6 != 16) {
                                                                        this.state = 1;
                                                                        result = 1007;
                                                                        break;
                                                                    }
                                                                    // Each further block gets a new sequence number and
                                                                    // its own pending entry, so the reader's next reply
                                                                    // matches it.
                                                                    ++this.sequenceNumber;
                                                                    pendingQueue.add(new BytePair((byte)111, this.sequenceNumber));
                                                                    int n18 = this.remainingApduLength;
                                                                    int b14;
                                                                    // Blocks are at most 256 bytes; parameter 3 marks a
                                                                    // middle block and parameter 2 the last one, after
                                                                    // which the state moves to receiving. Example: a
                                                                    // 600-byte APDU goes out as 256 bytes (parameter 1,
                                                                    // from sendApdu), then 256 (parameter 3), then 88
                                                                    // (parameter 2).
                                                                    if (n18 > 256) {
                                                                        b14 = 3;
                                                                        n18 = 256;
                                                                    }
                                                                    else {
                                                                        this.state = 3;
                                                                        b14 = 2;
                                                                    }
                                                                    this.enqueueFrame(buildFrame((byte)111, this.sequenceNumber, (byte) b14, this.apduBuffer, this.apduOffset, n18));
                                                                    this.remainingApduLength -= n18;
                                                                    this.apduOffset += n18;
                                                                    break;
                                                                }
                                                                case 2:
                                                                    // Receiving the response APDU, possibly in several blocks
                                                                    if (array5 != null && array5.length > 0) {
                                                                        try {
                                                                            commandBuffer.write(array5);
                                                                        }
                                                                        catch (IOException ex5) {}
                                                                    }
                                                                    Label_complete: {
                                                                        // Parameter 0 or 2 ends the response and hands back
                                                                        // everything collected. Parameters 1, 3 and 16 ask
                                                                        // for the next block with an empty frame carrying
                                                                        // parameter 16. Any other value ends the transfer
                                                                        // with code 1007.
                                                                        if (b6 != 0) {
                                                                            if (b6 != 1) {
                                                                                if (b6 == 2) {
                                                                                    break Label_complete;
                                                                                }
                                                                                if (b6 != 3 && b6 != 16) {
                                                                                    this.state = 1;
                                                                                    result = 1007;
                                                                                    break;
                                                                                }
                                                                            }
                                                                            ++this.sequenceNumber;
                                                                            pendingQueue.add(new BytePair((byte)111, this.sequenceNumber));
                                                                            this.enqueueFrame(buildFrame((byte)111, this.sequenceNumber, (byte)16, null, 0, 0));
                                                                            break;
                                                                        }
                                                                    }
                                                                    responseApdu = commandBuffer.toByteArray();
                                                                    this.state = 1;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            // Without a complete response only an error code is
                                                            // reported; while blocks are still flowing, result
                                                            // is 0 and the listener hears nothing.
                                                            if (responseApdu == null) {
                                                                if (result != 0) {
                                                                    final AcsAuthCallback onFrameListener2 = this.onFrameListener;
                                                                    if (onFrameListener2 != null) {
                                                                        onFrameListener2.onResponseApduAvailable(result, responseApdu);
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            // result is still 0 on this path, so a finished
                                                            // response is reported as success together with the
                                                            // concatenated block data.
                                                            final AcsAuthCallback onFrameListener3 = this.onFrameListener;
                                                            if (onFrameListener3 != null) {
                                                                onFrameListener3.onResponseApduAvailable(result, responseApdu);
                                                            }
                                                            break;
                                                        }
                                                        // Escape responses drive the key exchange while encryption is off
                                                        if (!this.awaitingReply) {
                                                            if (array5 != null && array5.length >= 4) {
                                                                // Escape replies are recognised by -31 in the first
                                                                // data byte, and their step code sits in the fourth
                                                                // data byte.
                                                                if (array5[0] == -31) {
                                                                    final byte escapeCode = array5[3];
                                                                    if (escapeCode == 69) {
                                                                        final byte[] readerChallenge = new byte[16];
                                                                        synchronized (this) {
                                                                            // Step 69 is accepted only while setMasterKey's
                                                                            // start escape is outstanding (lastOpType 1); any
                                                                            // other reply of this kind is ignored.
                                                                            if (lastOpType != 1) {
                                                                                break;
                                                                            }
                                                                        }
                                                                        // The reader's challenge occupies data bytes 5 to
                                                                        // 20, so at least 21 bytes are needed; a shorter
                                                                        // reply fails with code 8 and resets lastOpType, so
                                                                        // setMasterKey can be called again.
                                                                        if (array5.length < 21) {
                                                                            this.awaitingReply = false;
                                                                            synchronized (this) {
                                                                                lastOpType = 0;
                                                                            }
                                                                            final AcsAuthCallback onAuthListener = this.onStatusListener;
                                                                            if (onAuthListener != null) {
                                                                                onAuthListener.onAuthenticationComplete(8);
                                                                            }
                                                                            break;
                                                                        }
                                                                        System.arraycopy(array5, 5, readerChallenge, 0, 16);
                                                                        try {
                                                                            // The reader's random is recovered with the master
                                                                            // key that setMasterKey copied into responseBuffer.
                                                                            this.readerRandom = aesDecrypt(responseBuffer, readerChallenge);
                                                                        }
                                                                        catch (GeneralSecurityException ex6) {
                                                                            ex6.printStackTrace();
                                                                            this.awaitingReply = false;
                                                                            synchronized (this) {
                                                                                lastOpType = 0;
                                                                            }
                                                                            final AcsAuthCallback onAuthListener = this.onStatusListener;
                                                                            if (onAuthListener != null) {
                                                                                onAuthListener.onAuthenticationComplete(8);
                                                                            }
                                                                            break;
                                                                        }
                                                                        // A fresh 16-byte hostRandom is drawn for each
                                                                        // exchange. The 32-byte block of hostRandom followed
                                                                        // by readerRandom is passed through aesDecrypt with
                                                                        // the master key and placed after the 5-byte confirm
                                                                        // prefix, filling the 37-byte command exactly.
                                                                        final SecureRandom random = new SecureRandom();
                                                                        final byte[] confirmCommand = new byte[37];
                                                                        final byte[] challenge = new byte[32];
                                                                        random.nextBytes(this.hostRandom);
                                                                        System.arraycopy(encryptionConfirmCommand, 0, confirmCommand, 0, 5);
                                                                        final byte[] hostRandom = this.hostRandom;
                                                                        System.arraycopy(hostRandom, 0, challenge, 0, hostRandom.length);
                                                                        final byte[] readerRandom = this.readerRandom;
                                                                        System.arraycopy(readerRandom, 0, challenge, this.hostRandom.length, readerRandom.length);
                                                                        byte[] encryptedChallenge;
                                                                        try {
                                                                            encryptedChallenge = aesDecrypt(responseBuffer, challenge);
                                                                        }
                                                                        catch (GeneralSecurityException ex7) {
                                                                            ex7.printStackTrace();
                                                                            this.awaitingReply = false;
                                                                            synchronized (this) {
                                                                                lastOpType = 0;
                                                                            }
                                                                            final AcsAuthCallback onAuthListener = this.onStatusListener;
                                                                            if (onAuthListener != null) {
                                                                                onAuthListener.onAuthenticationComplete(8);
                                                                            }
                                                                            break;
                                                                        }
                                                                        System.arraycopy(encryptedChallenge, 0, confirmCommand, 5, encryptedChallenge.length);
                                                                        // lastOpType moves to 2 in the same locked block
                                                                        // that sends the confirm, so a step-70 reply is
                                                                        // accepted only after that confirm has gone out.
                                                                        synchronized (this) {
                                                                            lastOpType = 2;
                                                                            this.sendEscape(confirmCommand);
                                                                            break;
                                                                        }
                                                                    }
                                                                    if (escapeCode == 70) {
                                                                        final byte[] readerAnswer = new byte[16];
                                                                        // Step 70 is accepted only after the confirm escape
                                                                        // has been issued (lastOpType 2).
                                                                        synchronized (this) {
                                                                            if (lastOpType != 2) {
                                                                                break;
                                                                            }
                                                                        }
                                                                        if (array5.length < 21) {
                                                                            this.awaitingReply = false;
                                                                            synchronized (this) {
                                                                                lastOpType = 0;
                                                                            }
                                                                            final AcsAuthCallback onAuthListener = this.onStatusListener;
                                                                            if (onAuthListener != null) {
                                                                                onAuthListener.onAuthenticationComplete(8);
                                                                            }
                                                                            break;
                                                                        }
                                                                        // The reader's answer sits at the same data offsets,
                                                                        // 5 to 20, as the step-69 challenge.
                                                                        System.arraycopy(array5, 5, readerAnswer, 0, 16);
                                                                        byte[] decryptedAnswer;
                                                                        try {
                                                                            decryptedAnswer = aesDecrypt(responseBuffer, readerAnswer);
                                                                        }
                                                                        catch (GeneralSecurityException ex8) {
                                                                            ex8.printStackTrace();
                                                                            this.awaitingReply = false;
                                                                            synchronized (this) {
                                                                                lastOpType = 0;
                                                                            }
                                                                            final AcsAuthCallback onAuthListener = this.onStatusListener;
                                                                            if (onAuthListener != null) {
                                                                                onAuthListener.onAuthenticationComplete(8);
                                                                            }
                                                                            break;
                                                                        }
                                                                        // The reader must echo our random; the session key is built from both randoms
                                                                        if (!(this.awaitingReply = Arrays.equals(this.hostRandom, decryptedAnswer))) {
                                                                            synchronized (this) {
                                                                                lastOpType = 0;
                                                                            }
                                                                        }
                                                                        else {
                                                                            // Session key layout: bytes 0-7 come from
                                                                            // readerRandom and bytes 8-15 from hostRandom.
                                                                            // lastOpType stays 2 on success, so later
                                                                            // setMasterKey calls return false.
                                                                            System.arraycopy(this.readerRandom, 0, this.ivBuffer, 0, 8);
                                                                            System.arraycopy(this.hostRandom, 0, this.ivBuffer, 8, 8);
                                                                        }
                                                                        // A match is reported as 0 and a mismatch as 8; from
                                                                        // here on awaitingReply makes enqueueFrame and
                                                                        // onFrameReceived encrypt and decrypt every frame.
                                                                        final AcsAuthCallback onAuthListener = this.onStatusListener;
                                                                        if (onAuthListener != null) {
                                                                            if (!this.awaitingReply) {
                                                                                result = 8;
                                                                            }
                                                                            onAuthListener.onAuthenticationComplete(result);
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            // An escape reply that arrives while frames are
                                                            // already encrypted ends any key-exchange step and
                                                            // reports code 8.
                                                            synchronized (this) {
                                                                lastOpType = 0;
                                                            }
                                                            final AcsAuthCallback onAuthListener = this.onStatusListener;
                                                            if (onAuthListener != null) {
                                                                onAuthListener.onAuthenticationComplete(8);
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                                // Status replies (type 98) reach onAtrAvailable with
                                                // the result code and the data.
                                                final AcsPowerOnCallback onCommandListener = this.onCommandListener;
                                                if (onCommandListener != null) {
                                                    onCommandListener.onAtrAvailable(n11, array5);
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            final AcsAuthCallback onModeListener = this.onModeListener;
                            if (onModeListener != null) {
                                onModeListener.onCardStatusChange(b7);
                            }
                        }
                    }
                }
            }
            // Every fully assembled packet yields true, whatever happened while decoding it; the
            // codes stored in result above do not reach the return value.
            result = 1;
        }
        return result != 0;
    }

    /**
     * Acts only on the first call; later calls return true without doing anything, even if the
     * first call returned false. When ready differs from enable, it queues one PendingCommand per
     * discovered characteristic and starts the queue. If ready already equals enable, or there is
     * no GATT, it returns false.
     */
    @Override
    public final boolean startSession(boolean enable) {
        if (!this.started) {
            this.started = true;
            if (super.ready != enable) {
                // Clearing the queues and sequence counters first means no stale command or
                // pending entry carries over into the new session.
                this.reset();
                this.sequence = 0;
                if (this.gatt != null) {
                    final ArrayList characteristicList = this.characteristicList;
                    int count = 0;
                    for (BluetoothGattCharacteristic characteristic : (ArrayList<BluetoothGattCharacteristic>) characteristicList) {
                        final PendingCommand pendingCommand = new PendingCommand(characteristic);
                        this.commandQueue.add(pendingCommand);
                        count++;
                    }
                    this.processQueue();
                    if (count == characteristicList.size()) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Sends a header-only type-99 frame once ready is set; the pending entry is added before the
     * frame is queued, so the reply finds it registered.
     */
    @Override
    public final boolean requestSerialNumber() {
        if (!super.ready) {
            return false;
        }
        ++this.sequenceNumber;
        this.pendingQueue.add(new BytePair((byte)99, this.sequenceNumber));
        return this.enqueueFrame(buildFrame((byte)99, this.sequenceNumber, (byte)0, null, 0, 0));
    }

    /**
     * Same shape with type 98; onFrameReceived routes the reply to onAtrAvailable.
     */
    @Override
    public final boolean requestStatus() {
        if (!super.ready) {
            return false;
        }
        ++this.sequenceNumber;
        this.pendingQueue.add(new BytePair((byte)98, this.sequenceNumber));
        return this.enqueueFrame(buildFrame((byte)98, this.sequenceNumber, (byte)0, null, 0, 0));
    }

    public final void resetState() {
        reset();
    }

    /**
     * Clears busy and both queues and sets sequenceNumber to -1, so the next request is numbered
     * 0. awaitingReply, ivBuffer, lastOpType and state are left untouched, so an established
     * session key survives.
     */
    public final void reset() {
        synchronized (this) {
            super.busy = false;
        }
        if (this.pendingQueue != null) {
            this.pendingQueue.clear();
        }
        if (this.commandQueue != null) {
            this.commandQueue.clear();
        }
        this.sequenceNumber = -1;
    }

    @Override
    public final void onModeReceived(final byte[] array) {
    }

    /**
     * Starts an APDU transfer: it throws on null or empty input, returns false when not ready, and
     * otherwise sends a first block of at most 256 bytes. Example: a 200-byte APDU goes out in one
     * frame with parameter 0 and state 3. A 600-byte APDU starts with 256 bytes, parameter 1 and
     * state 2, leaving 344 bytes for onFrameReceived to send as the reader asks.
     */
    @Override
    public final boolean sendApdu(final byte[] array) {
        if (array == null) {
            throw new IllegalArgumentException("The APDU is null.");
        }
        if (array.length == 0) {
            throw new IllegalArgumentException("The APDU length is equal to zero.");
        }
        if (!super.ready) {
            return false;
        }
        ++this.sequenceNumber;
        this.pendingQueue.add(new BytePair((byte)111, this.sequenceNumber));
        this.apduBuffer = array.clone();
        this.remainingApduLength = array.length;
        this.apduOffset = 0;
        // Clearing here keeps response blocks from an earlier APDU out of this one's result.
        this.commandBuffer.reset();
        byte b;
        int n;
        if (this.remainingApduLength > 256) {
            b = 1;
            n = 256;
            this.state = 2;
        }
        else {
            b = 0;
            n = this.remainingApduLength;
            this.state = 3;
        }
        final boolean enqueueFrame = this.enqueueFrame(buildFrame((byte)111, this.sequenceNumber, b, array, 0, n));
        this.remainingApduLength -= n;
        this.apduOffset += n;
        return enqueueFrame;
    }

    /**
     * Wraps an inner frame into the outer packet (start byte 5, two length bytes, data, XOR,
     * terminator 10) and queues it, first encrypting it with ivBuffer when awaitingReply is set.
     * It returns false for an empty frame or a cipher failure, and otherwise true after starting
     * processQueue.
     */
    public final boolean enqueueFrame(final byte[] array) {
        if (array.length > 0) {
            final boolean awaitingReply = this.awaitingReply;
            byte[] array2 = array;
            if (awaitingReply) {
                try {
                    final int length = array.length;
                    byte[] array3 = array;
                    if (length > 0) {
                        // Before encryption the frame is padded with 0xFF bytes up to the next
                        // multiple of 16. Example: a 7-byte header-only frame and an 11-byte APDU
                        // frame both become 16 bytes, while a 32-byte frame is left as it is.
                        final int n = array.length % 16;
                        array3 = array;
                        if (n != 0) {
                            final byte[] array4 = new byte[array.length + 16 - n];
                            Arrays.fill(array4, (byte)(-1));
                            System.arraycopy(array, 0, array4, 0, array.length);
                            array3 = array4;
                        }
                    }
                    // Mode 1 is encrypt, with ivBuffer as the key and the same zero IV that
                    // aesDecrypt uses on the receive side.
                    final SecretKeySpec secretKeySpec = new SecretKeySpec(this.ivBuffer, "AES");
                    final Cipher instance = Cipher.getInstance("AES/CBC/NoPadding");
                    instance.init(1, secretKeySpec, new IvParameterSpec(new byte[16]));
                    array2 = instance.doFinal(array3);
                }
                catch (GeneralSecurityException ex) {
                    ex.printStackTrace();
                    return false;
                }
            }
            byte[] array7;
            if (array2.length > 0) {
                // The outer length counts only the data, so a 16-byte encrypted frame becomes a
                // 21-byte packet. The checksum XORs positions 1 through length+2, the length bytes
                // and data, which onFrameReceived recomputes on replies.
                final byte[] array5 = new byte[array2.length + 5];
                array5[0] = 5;
                final int length2 = array2.length;
                array5[1] = (byte)(length2 >> 8);
                array5[2] = (byte)length2;
                System.arraycopy(array2, 0, array5, 3, array2.length);
                final int length3 = array2.length;
                int i = 1;
                byte b = 0;
                while (i < length3 + 3) {
                    b ^= array5[i];
                    ++i;
                }
                array5[array2.length + 3] = b;
                array5[array2.length + 4] = 10;
                array7 = array5;
            }
            else {
                array7 = null;
            }
            if (array7 != null && array7.length != 0) {
                final PendingCommand pendingCommand = new PendingCommand(array7);
                this.commandQueue.add(pendingCommand);
                this.processQueue();
                return true;
            }
        }
        return false;
    }


    /**
     * Sends raw escape bytes as a type-107 frame; onFrameReceived hands the replies to its
     * key-exchange branch. It throws on null or empty input and returns false when not ready.
     */
    public final boolean sendEscape(final byte[] array) {
        if (array == null) {
            throw new IllegalArgumentException("The escape command is null.");
        }
        if (array.length == 0) {
            throw new IllegalArgumentException("The escape command length is equal to zero.");
        }
        if (!super.ready) {
            return false;
        }
        ++this.sequenceNumber;
        this.pendingQueue.add(new BytePair((byte)107, this.sequenceNumber));
        return this.enqueueFrame(buildFrame((byte)107, this.sequenceNumber, (byte)0, array, 0, array.length));
    }

    /**
     * Stores a 16-byte master key and starts the key exchange by setting lastOpType to 1 and
     * sending encryptionStartCommand. It returns false without touching the key while an exchange
     * step is pending or after one has succeeded (lastOpType not 0).
     */
    @Override
    public final boolean setMasterKey(final byte[] array) {
        if (array == null) {
            throw new IllegalArgumentException("The master key is null.");
        }
        if (array.length != 16) {
            throw new IllegalArgumentException("The master key length is not equal to 16.");
        }
        synchronized (this) {
            if (lastOpType != 0) {
                return false;
            }
        }
        // The master key is kept in responseBuffer, where onFrameReceived reads it for both
        // exchange steps.
        System.arraycopy(array, 0, responseBuffer, 0, 16);
        // lastOpType is checked again under the lock before the start escape is sent, so only one
        // caller can move it from 0 to 1; a caller that finds it already changed returns true
        // without sending.
        synchronized (this) {
            if (lastOpType == 0) {
                lastOpType = 1;
                return this.sendEscape(GattCardReader.encryptionStartCommand);
            }
        }
        return true;
    }

    /**
     * Installs the UUID table and the battery-level and card characteristic UUIDs, then calls
     * reset so the first sequence number is 0.
     */
    public GattCardReader() {
        this.uuidTable = GattCardReader.serviceCharacteristicGroups;
        this.lastUuid = GattCardReader.batteryLevelCharacteristic;
        this.selectedUuid = GattCardReader.cardWriteCharacteristic;
        this.reset();
    }

    /**
     * Same setup for an existing connection, after the base class has received the GATT and the
     * list.
     */
    public GattCardReader(final BluetoothGatt bluetoothGatt, final List list) {
        super(bluetoothGatt, list);
        this.uuidTable = GattCardReader.serviceCharacteristicGroups;
        this.lastUuid = GattCardReader.batteryLevelCharacteristic;
        this.selectedUuid = GattCardReader.cardWriteCharacteristic;
        this.reset();
    }
}
