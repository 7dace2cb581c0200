package eu.elnerex.mapi.opi.nl.util;

/**
 * CRC-16 of the OPI NL frame. CCITT polynomial 0x1021, bits taken most significant first,
 * initial value 0xFFFF and no final XOR; the two CRC bytes are returned high byte first.
 */
public final class CrcCalculator {

    private CrcCalculator() {
    }

    public static byte[] calculateCrc16CcittM(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return new byte[] {(byte) (crc >> 8), (byte) crc};
    }
}
