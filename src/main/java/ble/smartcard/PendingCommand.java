/*
 * A queued GATT operation. The characteristic constructor sets kind 1, the byte constructor sets
 * kind 2 and wraps, not copies, the array, and the no-argument constructor leaves kind 0.
 */
package ble.smartcard;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;

public final class PendingCommand {
    public boolean isCharacteristic;
    public byte kind;
    public BluetoothGattCharacteristic characteristic;
    public ByteBuffer buffer;

    public PendingCommand(BluetoothGattCharacteristic ch) {
        this.kind = 1;
        this.characteristic = ch;
        this.isCharacteristic = true;
    }

    public PendingCommand(byte[] data) {
        this.kind = 2;
        this.buffer = ByteBuffer.wrap(data);
    }

    public PendingCommand() {}
}
