/*
 * Drives a BLE smart-card reader session over GATT: commands are framed by buildFrame, optionally
 * AES-wrapped, and queued through the base class's sendFrame, while reader notifications reach
 * onFrameReceived in 20-byte packets. onFrameReceived reassembles a frame and releases the head
 * queued command. It then advances the two-step key handshake begun by setMasterKey, unwraps
 * encrypted replies and routes response APDUs and ATRs to listeners. onServicesDiscovered has to
 * run before startSession, since it fills the characteristic list that startSession queues. Mode
 * notifications toggle suspended, which blocks sendApdu.
 */
package ble.smartcard;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * ApduSession - APDU protocol handler with encapsulation, encryption, and mode management.
 */
public final class ApduSession extends GattSessionBase {

    public static final UUID mainServiceUuid = UUID.fromString("AE44180A-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID mainCharUuid1 = UUID.fromString("AE442A24-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID mainCharUuid2 = UUID.fromString("AE442A25-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID mainCharUuid3 = UUID.fromString("AE442A26-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID statusCharUuid = UUID.fromString("AE442A29-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID secondServiceUuid = UUID.fromString("AE44180F-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID secondCharUuid = UUID.fromString("AE442A19-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID ackServiceUuid = UUID.fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID ackUuid = UUID.fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID writeCharUuid = UUID.fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID notifyCharUuid = UUID.fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Each row starts with a service UUID, followed by the characteristic UUIDs that
     * onServicesDiscovered looks up under that service.
     */
    public static final UUID[][] uuidGroups = new UUID[][] {
        new UUID[] { mainServiceUuid, mainCharUuid1, mainCharUuid2, mainCharUuid3, statusCharUuid },
        new UUID[] { secondServiceUuid, secondCharUuid },
        new UUID[] { ackServiceUuid, ackUuid, writeCharUuid, notifyCharUuid }
    };

    /**
     * Set only after handshake step 2 verifies the reader. From then on, requests are encrypted
     * and wrapped in a 0x72 frame, and 0x22 replies are decrypted.
     */
    public boolean encrypted;
    /**
     * Filled by handshake step 1 with the decrypted reader value, and its first 8 bytes become the
     * first half of sessionKey. The array must already exist, since it is written into rather than
     * replaced.
     */
    public byte[] deviceRandom;
    /**
     * 1 means no handshake is running. 2 means the reply to the 0x70 frame is awaited (step 1
     * through StateIndexMap), and 3 means the reply to 0x71 is awaited (step 2).
     */
    public int cryptoState;

    /**
     * onModeReceived compares whole notification values against these: the first two clear
     * suspended, and the third sets it.
     */
    public static final byte[] modeSelectOne = { (byte) 0x50, (byte) 0x02 };
    public static final byte[] modeSelectTwo = { (byte) 0x50, (byte) 0x03 };
    public static final byte[] modeSelectThree = { (byte) 0x50, (byte) 0x04 };

    /**
     * Reassembly state kept between onFrameReceived calls: the packets still expected for the
     * current frame, and the exact byte count the final packet must have.
     */
    public int remainingPackets;
    public int lastPacketLength;
    /**
     * While true, sendApdu refuses to send.
     */
    public boolean suspended;
    public boolean resetPending;

    /**
     * Receives the 16-byte key from setMasterKey by copy, so the array must be allocated
     * beforehand. Both handshake steps decrypt with it.
     */
    public byte[] masterKey;
    /**
     * Host random, filled anew at each handshake step 1. Step 2 succeeds only if the reader
     * returns it under the master key.
     */
    public byte[] randomBuf;
    /**
     * Built as deviceRandom[0..8) followed by randomBuf[0..8), so it needs at least 16 bytes. It
     * encrypts requests and decrypts 0x22 replies.
     */
    public byte[] sessionKey;
    /**
     * Collects the packets of one frame; it is reset when a new frame's first packet arrives.
     */
    public ByteArrayOutputStream frameBuffer;

    // Frames a command: type byte, 16-bit little-endian length, payload, XOR checksum
    public static byte[] buildFrame(byte cmd, byte[] payload) {
        // totalLen counts the 3-byte header and the checksum, while frameLen, sent as the length
        // field, counts payload plus checksum. For a 5-byte payload: totalLen is 9, the length
        // bytes are 06 00, the payload sits at 3..7 and the checksum at 8. A null or empty payload
        // gives the 4-byte frame cmd 01 00 checksum.
        int totalLen = 4;
        int frameLen = 1;
        if (payload != null && payload.length > 0) {
            frameLen += payload.length;
            totalLen += payload.length;
        }
        byte[] frame = new byte[totalLen];
        frame[0] = cmd;
        frame[1] = (byte) frameLen;
        frame[2] = (byte) (frameLen >> 8);
        if (payload != null && payload.length > 0) {
            System.arraycopy(payload, 0, frame, 3, payload.length);
        }
        // The checksum XORs every byte before it, so the XOR over the whole frame is zero.
        frame[totalLen - 1] = xorChecksum(0, totalLen - 1, frame);
        return frame;
    }

    /**
     * Accepts any frame of at least 4 bytes whose last byte is the XOR of the others; the type and
     * length field are not checked here.
     */
    public static boolean isValidFrame(byte[] frame) {
        return frame != null && frame.length >= 4
            && xorChecksum(0, frame.length - 1, frame) == frame[frame.length - 1];
    }

    @Override
    public final boolean startSession(boolean restart) {
        // started is set before the other checks, so after the first call every later call returns
        // true, even if the first returned false.
        if (started) return true;
        started = true;
        // Continues only when ready differs from restart.
        if (ready == restart) return false;

        // Clears queued work and the suspend flag before one command per listed characteristic is
        // queued.
        resetState();
        sequence = 0;

        if (gatt == null) return false;

        int enabled = 0;
        ArrayList<BluetoothGattCharacteristic> chars = characteristicList;
        // characteristicList holds what onServicesDiscovered collected. Each entry becomes one
        // queued command, and processQueue runs them one at a time.
        for (Object obj : chars) {
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) obj;
            PendingCommand cmd = new PendingCommand(ch);
            commandQueue.add(cmd);
            enabled++;
        }
        processQueue();
        return enabled == chars.size();
    }

    @Override
    public final boolean setMasterKey(byte[] key) {
        // Validation throws before the ready check, so a wrong key fails even on a session that is
        // not ready.
        if (key == null) throw new IllegalArgumentException("The master key is null.");
        if (key.length != 16) throw new IllegalArgumentException("The master key length is not equal to 16.");
        if (!ready) return false;

        System.arraycopy(key, 0, masterKey, 0, key.length);
        // Moves to handshake step 1; onFrameReceived processes the reader's answer to the bare
        // 0x70 frame.
        cryptoState = 2;
        sendFrame(buildFrame((byte) 0x70, null));
        return true;
    }

    @Override
    public final boolean requestSerialNumber() {
        if (!ready) return false;
        byte[] data = buildFrame((byte) 0x63, null);
        // Once the handshake succeeds, the 4-byte inner frame is zero-padded to 16 bytes,
        // encrypted with sessionKey and framed again as 0x72, giving a 20-byte frame.
        if (encrypted) {
            try { data = aesEncrypt(sessionKey, data); } catch (GeneralSecurityException ignored) {}
            data = buildFrame((byte) 0x72, data);
        }
        sendFrame(data);
        return true;
    }

    @Override
    public final boolean requestStatus() {
        if (!ready) return false;
        // The plain frame is 62 01 00 63, since the checksum of 62 01 00 is 63.
        byte[] data = buildFrame((byte) 0x62, null);
        if (encrypted) {
            try { data = aesEncrypt(sessionKey, data); } catch (GeneralSecurityException ignored) {}
            data = buildFrame((byte) 0x72, data);
        }
        sendFrame(data);
        return true;
    }

    @Override
    public final boolean sendApdu(byte[] apdu) {
        // A suspended session returns false before the argument checks run.
        if (suspended) return false;
        if (apdu == null) throw new IllegalArgumentException("The APDU is null.");
        if (apdu.length == 0) throw new IllegalArgumentException("The APDU length is equal to zero.");
        if (!ready) return false;

        // The APDU is carried whole as the 0x6F payload, and its length field is the APDU length
        // plus one.
        byte[] data = buildFrame((byte) 0x6F, apdu);
        if (encrypted) {
            try { data = aesEncrypt(sessionKey, data); } catch (GeneralSecurityException ignored) {}
            data = buildFrame((byte) 0x72, data);
        }
        sendFrame(data);
        return true;
    }

    @Override
    public final void onCommandsIdle() {
        // Returns early only when the session is not ready and commands are still queued;
        // otherwise the error listener gets code 0.
        if (!ready && commandQueue.size() != 0) return;
        com.brideto.devicedriverlib.smartcards.AcsPowerOnCallback cb = onErrorListener;
        if (cb != null) {
            cb.onEnableNotificationComplete(0);
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] data = characteristic.getValue();

        // Any notification clears a pending reset, even one that is then ignored.
        if (resetPending) resetPending = false;

        if (uuid == null || data == null || data.length <= 0) return;

        uuid.compareTo(secondCharUuid);
    }

    @Override
    public final void onServicesDiscovered(List services) {
        // Each lookup is skipped when its service is absent, which leaves the matching
        // characteristic field unchanged.
        BluetoothGatt gatt = this.gatt;
        if (gatt != null) {
            BluetoothGattService ackService = gatt.getService(ackServiceUuid);
            if (ackService != null) {
                writeCharacteristic = ackService.getCharacteristic(writeCharUuid);
                UUID uuid = ackUuid;
                ackCharacteristic = ackService.getCharacteristic(uuid);
                notifyCharacteristic = ackService.getCharacteristic(notifyCharUuid);
                lastUuid = uuid;
            }
            BluetoothGattService secondService = gatt.getService(secondServiceUuid);
            if (secondService != null) {
                UUID uuid = secondCharUuid;
                readCharacteristic = secondService.getCharacteristic(uuid);
                pendingUuid = uuid;
            }
            BluetoothGattService mainService = gatt.getService(mainServiceUuid);
            if (mainService != null) {
                mainService.getCharacteristic(mainCharUuid1);
                mainService.getCharacteristic(mainCharUuid2);
                mainService.getCharacteristic(mainCharUuid3);
                statusCharacteristic = mainService.getCharacteristic(statusCharUuid);
            }
            // The list is filled only while empty, in the order read, ack, notify, leaving out
            // characteristics that were not found. startSession queues them in that order.
            ArrayList chars = characteristicList;
            if (chars != null && chars.size() == 0) {
                BluetoothGattCharacteristic read = readCharacteristic;
                if (read != null) chars.add(read);
                BluetoothGattCharacteristic ack = ackCharacteristic;
                if (ack != null) chars.add(ack);
                BluetoothGattCharacteristic notify = notifyCharacteristic;
                if (notify != null) chars.add(notify);
            }
        }
    }

    // Reassembles 20-byte packets into a frame, then runs the handshake and dispatches the frame
    @Override
    public final boolean onFrameReceived(byte[] data) {
        // Buffers are read once into locals, and the handshake steps write into these arrays in
        // place.
        byte[] deviceRandom = this.deviceRandom;
        byte[] sessionKey = this.sessionKey;
        byte[] masterKey = this.masterKey;
        ByteArrayOutputStream buf = frameBuffer;
        boolean complete = false;
        int remaining = remainingPackets;

        // The first packet carries the length field, so the frame size is 3 plus that field. For a
        // field of 40 the frame is 43 bytes: 43 % 20 = 3 bytes go in the last packet, and 43 / 20
        // = 2 full packets plus one partial make 3 packets. Packets of 2 bytes or fewer are
        // ignored here.
        if (remaining == 0) {
            if (data.length > 2) {
                int frameLen = 3 + ((data[1] & 0xff) | ((data[2] & 0xff) << 8));
                lastPacketLength = frameLen % 20;
                if (lastPacketLength == 0) lastPacketLength = 20;
                remainingPackets = frameLen / 20;
                if (lastPacketLength != 20) remainingPackets++;

                buf.reset();
                try { buf.write(data); } catch (IOException ignored) {}

                // A frame that fits in one packet is complete at once; otherwise this packet
                // counts as one of those expected.
                if (remainingPackets == 1) {
                    remainingPackets = 0;
                    complete = true;
                } else if (remainingPackets > 1) {
                    remainingPackets--;
                }
            }
        } else if (remaining == 1) {
            remainingPackets = 0;
            if (data.length == lastPacketLength) {
                try { buf.write(data); } catch (IOException ignored) {}
                complete = true;
            }
        } else if (remaining > 1) {
            if (data.length == 20) {
                remainingPackets--;
                try { buf.write(data); } catch (IOException ignored) {}
            } else {
                remainingPackets = 0;
            }
        }

        // An incomplete frame returns false and waits for more packets.
        if (!complete) return false;

        // A complete frame answers the head queued command, so that command is removed and the
        // next one starts before the frame is handled.
        dequeueCommand();
        byte[] frame = buf.toByteArray();

        // cryptoState 1 skips the handshake. 2 maps through StateIndexMap.indexMap to step 1, and
        // 3 maps to step 2.
        if (cryptoState != 1) {
            byte[] rand32 = this.randomBuf;
            Random rng = new SecureRandom();
            byte[] challenge4 = new byte[32];
            byte[] frameCopy = new byte[32];
            byte[] tempKey = new byte[16];

            switch (StateIndexMap.indexMap[cryptoState - 1]) {
                case 1: {
                    // Step 1 needs a valid frame of at least 20 bytes with type 0x20; the 16 bytes
                    // after its header hold the reader's value under the master key.
                    boolean valid = isValidFrame(frame) && frame.length >= 20 && frame[0] == 0x20;
                    if (valid) {
                        try { aesDecryptInto(masterKey, frame, 3, 16, deviceRandom); } catch (GeneralSecurityException ignored) {}
                        rng.nextBytes(rand32);
                        // The 32-byte block is randomBuf followed by deviceRandom, so the two must
                        // total no more than 32 bytes. It is run through the master-key CBC
                        // decryption and sent as the 0x71 payload.
                        System.arraycopy(rand32, 0, challenge4, 0, rand32.length);
                        System.arraycopy(deviceRandom, 0, challenge4, rand32.length, deviceRandom.length);
                        try { aesDecryptInto(masterKey, challenge4, 0, 32, frameCopy); } catch (GeneralSecurityException ignored) {}
                        cryptoState = 3;
                        sendFrame(buildFrame((byte) 0x71, frameCopy));
                        break;
                    }
                    // A bad step-1 reply ends the handshake and reports code 8 to the status
                    // listener.
                    cryptoState = 1;
                    com.brideto.devicedriverlib.smartcards.AcsAuthCallback cb = onStatusListener;
                    if (cb != null) cb.onAuthenticationComplete(8);
                    break;
                }
                case 2: {
                    boolean success = false;
                    // Step 2 accepts a valid frame of type 0x21, at least 20 bytes long, whose 16
                    // decrypted bytes equal randomBuf.
                    if (isValidFrame(frame) && frame.length >= 20 && frame[0] == 0x21) {
                        try { aesDecryptInto(masterKey, frame, 3, 16, tempKey); } catch (GeneralSecurityException ignored) {}
                        if (Arrays.equals(tempKey, rand32)) {
                            System.arraycopy(deviceRandom, 0, sessionKey, 0, 8);
                            System.arraycopy(rand32, 0, sessionKey, 8, 8);
                            encrypted = true;
                            success = true;
                        }
                    }
                    // Either outcome ends the handshake; the status listener gets 0 on success and
                    // 8 otherwise.
                    cryptoState = 1;
                    com.brideto.devicedriverlib.smartcards.AcsAuthCallback cb = onStatusListener;
                    if (cb != null) cb.onAuthenticationComplete(success ? 0 : 8);
                    break;
                }
            }
        }

        if (isValidFrame(frame)) {
            // Encrypted replies arrive as 0x22 frames whose payload (frame length minus 4) must be
            // a nonzero multiple of 16, so a 20-byte frame gives 16 bytes. Bad sizes or a
            // decryption failure return without dispatch.
            if ((frame[0] & 0xff) == 0x22 && encrypted) {
                int decLen = frame.length - 4;
                if (decLen < 16 || decLen % 16 != 0) return complete;
                byte[] decrypted = new byte[decLen];
                try {
                    aesDecryptInto(sessionKey, frame, 3, decLen, decrypted);
                } catch (GeneralSecurityException e) {
                    return complete;
                }

                // The decrypted inner frame carries its own length. Zero padding is cut off by
                // keeping 3 plus that field bytes when that is shorter; a field of 1 keeps 4
                // bytes.
                int flen = 3 + ((decrypted[1] & 0xff) | ((decrypted[2] & 0xff) << 8));
                if (flen < 4) return complete;
                if (flen < decLen) decLen = flen;
                frame = new byte[decLen];
                System.arraycopy(decrypted, 0, frame, 0, decLen);
            }

            // The low seven bits give the type. The top bit marks a status reply: its first
            // payload byte becomes the code, and its payload is then passed as null. For example,
            // 0x91 is type 0x11 with the flag set.
            byte type = (byte) (frame[0] & 0x7f);
            int payloadLen = frame.length - 4;
            byte[] payload = null;
            if (payloadLen != 0) {
                payload = new byte[payloadLen];
                System.arraycopy(frame, 3, payload, 0, payloadLen);
            }

            boolean flag = (frame[0] & 0x80) != 0;
            int hasFlag = 0;
            if (flag && payloadLen > 0) {
                hasFlag = payload[0] & 0xff;
            }

            // Only types 0x11 (response APDU, to the frame listener) and 0x12 (ATR, to the command
            // listener) are dispatched; handshake frames 0x20 and 0x21 fall through.
            switch (type) {
                case 0x11: {
                    com.brideto.devicedriverlib.smartcards.AcsAuthCallback cb = onFrameListener;
                    if (cb != null) {
                        cb.onResponseApduAvailable(hasFlag, flag ? null : payload);
                    }
                    break;
                }
                case 0x12: {
                    com.brideto.devicedriverlib.smartcards.AcsPowerOnCallback cb = onCommandListener;
                    if (cb != null) {
                        cb.onAtrAvailable(hasFlag, flag ? null : payload);
                    }
                    break;
                }
                default: break;
            }
        }
        return complete;
    }

    @Override
    public final void onModeReceived(byte[] data) {
        // Values must match a mode constant byte for byte, and anything else is ignored. Listeners
        // get 1, 2 or 255.
        if (data == null || data.length <= 0) return;

        if (Arrays.equals(modeSelectOne, data)) {
            suspended = false;
            com.brideto.devicedriverlib.smartcards.AcsAuthCallback cb = onModeListener;
            if (cb != null) cb.onCardStatusChange(1);
        } else if (Arrays.equals(modeSelectTwo, data)) {
            suspended = false;
            com.brideto.devicedriverlib.smartcards.AcsAuthCallback cb = onModeListener;
            if (cb != null) cb.onCardStatusChange(2);
        } else if (Arrays.equals(modeSelectThree, data)) {
            suspended = true;
            com.brideto.devicedriverlib.smartcards.AcsAuthCallback cb = onModeListener;
            if (cb != null) cb.onCardStatusChange(255);
        }
    }

    public final void resetState() {
        // busy is cleared under the same lock processQueue uses, so the next queued command can
        // start.
        synchronized (this) { busy = false; }
        if (commandQueue != null) commandQueue.clear();
        resetPending = false;
        suspended = false;
    }

    public ApduSession() {}

    /**
     * The base constructor calls onServicesDiscovered before this constructor's body, so the
     * lookups depend only on the gatt given here.
     */
    public ApduSession(BluetoothGatt btGatt, List characteristics) {
        super(btGatt, characteristics);
    }
}
