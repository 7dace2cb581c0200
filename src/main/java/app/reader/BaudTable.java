package app.reader;

public abstract class BaudTable {

    // Number of set bits in each 4-bit value
    public static final byte[] nibbleBits = new byte[]{((byte) 0), ((byte) 1), ((byte) 1),
            ((byte) 2), ((byte) 1), ((byte) 2), ((byte) 2), ((byte) 3), ((byte) 1), ((byte) 2),
            ((byte) 2), ((byte) 3), ((byte) 2), ((byte) 3), ((byte) 3), ((byte) 4)};

    public static final int[] divisors;

    public static final int[] scales;

    static {
        divisors = new int[]{};
        scales = new int[]{};
    }

    // Keeps the default setting 0x11 unless the ratio for the given value is below the default ratio
    public static byte mapBaudRate(byte value) {
        int[] scales = BaudTable.scales;
        float defaultScale = scales[1];
        int[] divisors = BaudTable.divisors;
        return defaultScale / divisors[1] <= (float) scales[value & 0xf] / divisors[value >> 4 & 0xf]
                ? (byte) 17
                : value;
    }
}
