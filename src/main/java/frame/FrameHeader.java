/*
 * Builds a fixed 13-byte header from constant byte groups plus a one-byte mode chosen at
 * construction. The constructor stores the mode and picks two trailing bytes for it from the MODE_
 * tables, and toBytes lays all groups out in a fixed order.
 */
package frame;

public final class FrameHeader {
    public static final byte[] MODE_00 = new byte[]{8, 0};
    public static final byte[] MODE_40 = new byte[]{8, 0};
    public static final byte[] MODE_80 = new byte[]{0, 0};
    public static final byte[] MODE_88 = new byte[]{-128, 0};
    public final byte[] signature = new byte[]{83, 73, 73};
    public final byte[] reserved = new byte[]{0, 0};
    public final byte[] flags = new byte[]{-64};
    public final byte[] padding = new byte[]{0, 0};
    public final byte[] version = new byte[]{0, 0};
    public final byte[] value = new byte[1];
    /**
     * Modes 0, 64, -128 and -120 (0x00, 0x40, 0x80, 0x88) get two bytes, with 0 and 64 sharing the
     * same values; any other mode gets an empty array, so the last two header bytes stay zero.
     */
    public final byte[] modeBytes;

    public FrameHeader(byte mode) {
        this.value[0] = mode;
        if (mode == 0) {
            this.modeBytes = MODE_00;
        } else if (mode == 64) {
            this.modeBytes = MODE_40;
        } else if (mode == -128) {
            this.modeBytes = MODE_80;
        } else if (mode == -120) {
            this.modeBytes = MODE_88;
        } else {
            this.modeBytes = new byte[0];
        }
    }

    /**
     * The layout is signature at 0–2, reserved 3–4, flags 5, mode 6, padding 7–8, version 9–10 and
     * mode bytes 11–12.
     */
    public final byte[] toBytes() {
        // joins all parts of the frame into one array
        byte[] bytes = new byte[13];
        int pos = 0;
        System.arraycopy(this.signature, 0, bytes, pos, this.signature.length);
        pos += this.signature.length;
        System.arraycopy(this.reserved, 0, bytes, pos, this.reserved.length);
        pos += this.reserved.length;
        System.arraycopy(this.flags, 0, bytes, pos, this.flags.length);
        pos += this.flags.length;
        System.arraycopy(this.value, 0, bytes, pos, this.value.length);
        pos += this.value.length;
        System.arraycopy(this.padding, 0, bytes, pos, this.padding.length);
        pos += this.padding.length;
        System.arraycopy(this.version, 0, bytes, pos, this.version.length);
        pos += this.version.length;
        System.arraycopy(this.modeBytes, 0, bytes, pos, this.modeBytes.length);
        return bytes;
    }
}
