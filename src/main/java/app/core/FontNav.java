package app.core;

import java.util.Arrays;

/**
 * The key of a CFF DICT operator: one byte, or the escape byte 12 followed by a second byte.
 */
public final class FontNav {
    private final int[] value;

    public FontNav(int b0) {
        this.value = new int[]{b0};
    }

    public FontNav(int b0, int b1) {
        this.value = new int[]{b0, b1};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FontNav && Arrays.equals(value, ((FontNav) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return Arrays.toString(value);
    }
}
