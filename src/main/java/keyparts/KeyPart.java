/*
 * Holds one barcode character as an immutable pair of numbers, compared and hashed by both, so it
 * can serve as a map key or set member.
 */
package keyparts;

/**
 * One encoded character of a barcode pair: its value and its checksum value.
 */
public final class KeyPart {
    public final int value;
    public final int checksumValue;

    public KeyPart(int value, int checksumValue) {
        this.value = value;
        this.checksumValue = checksumValue;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KeyPart)) {
            return false;
        }
        KeyPart that = (KeyPart) o;
        return value == that.value && checksumValue == that.checksumValue;
    }

    @Override
    public int hashCode() {
        // The XOR of both fields, so equal parts hash alike; e.g. the part 5(3) hashes to 5 ^ 3 =
        // 6.
        return value ^ checksumValue;
    }

    @Override
    public String toString() {
        return value + "(" + checksumValue + ')';
    }
}
