package keyparts;

/**
 * The finder pattern between the two characters of a barcode pair, by its value.
 */
public final class KeyIndex {
    public final int value;

    public KeyIndex(int value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeyIndex && value == ((KeyIndex) o).value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
