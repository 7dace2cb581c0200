/*
 * Holds two bytes as an immutable pair, fixed by the constructor.
 */
package ble.smartcard;

public final class BytePair {
    public final byte first;
    public final byte second;

    public BytePair(byte a, byte b) {
        this.first = a;
        this.second = b;
    }
}
