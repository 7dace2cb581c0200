package qrcode;

import bitbuffer.BitBuffer;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.StringUtils;
import common.EciCharset;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;

/**
 * Decodes the data segments of a QR code bit stream into text: numeric, alphanumeric, byte, Kanji
 * and Hanzi segments, as laid down in ISO/IEC 18004 and GB/T 18284. A segment that needs more bits
 * than are left, or holds a value outside its alphabet, is a FormatException.
 */
public final class SegmentDecoder {

    public static final char[] ALPHANUMERIC_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:".toCharArray();

    private SegmentDecoder() {
    }

    public static void decodeHanziSegment(BitBuffer bits, StringBuilder result, int count) throws FormatException {
        if (count * 13 > bits.remainingBits()) {
            throw FormatException.getFormatInstance();
        }
        // Each 13-bit value is one GB2312 character: the two bytes are rebuilt from it.
        byte[] buffer = new byte[2 * count];
        int offset = 0;
        while (count > 0) {
            int twoBytes = bits.readBits(13);
            int assembledTwoBytes = ((twoBytes / 0x060) << 8) | (twoBytes % 0x060);
            if (assembledTwoBytes < 0x00A00) {
                assembledTwoBytes += 0x0A1A1;
            } else {
                assembledTwoBytes += 0x0A6A1;
            }
            buffer[offset] = (byte) ((assembledTwoBytes >> 8) & 0xFF);
            buffer[offset + 1] = (byte) (assembledTwoBytes & 0xFF);
            offset += 2;
            count--;
        }
        result.append(new String(buffer, StringUtils.GB2312_CHARSET));
    }

    public static void decodeKanjiSegment(BitBuffer bits, StringBuilder result, int count) throws FormatException {
        if (count * 13 > bits.remainingBits()) {
            throw FormatException.getFormatInstance();
        }
        // Each 13-bit value is one Shift_JIS character: the two bytes are rebuilt from it.
        byte[] buffer = new byte[2 * count];
        int offset = 0;
        while (count > 0) {
            int twoBytes = bits.readBits(13);
            int assembledTwoBytes = ((twoBytes / 0x0C0) << 8) | (twoBytes % 0x0C0);
            if (assembledTwoBytes < 0x01F00) {
                assembledTwoBytes += 0x08140;
            } else {
                assembledTwoBytes += 0x0C140;
            }
            buffer[offset] = (byte) (assembledTwoBytes >> 8);
            buffer[offset + 1] = (byte) assembledTwoBytes;
            offset += 2;
            count--;
        }
        result.append(new String(buffer, StringUtils.SHIFT_JIS_CHARSET));
    }

    /**
     * Without an ECI charset the encoding is guessed from the bytes and the hints. The raw bytes
     * are added to byteSegments.
     */
    public static void decodeByteSegment(BitBuffer bits, StringBuilder result, int count, EciCharset currentCharset,
                                         Collection byteSegments, Map hints) throws FormatException {
        if (8 * count > bits.remainingBits()) {
            throw FormatException.getFormatInstance();
        }
        byte[] readBytes = new byte[count];
        for (int i = 0; i < count; i++) {
            readBytes[i] = (byte) bits.readBits(8);
        }
        Charset encoding;
        if (currentCharset == null) {
            encoding = StringUtils.guessCharset(readBytes, (Map<DecodeHintType, ?>) hints);
        } else {
            encoding = currentCharset.getCharset();
        }
        result.append(new String(readBytes, encoding));
        byteSegments.add(readBytes);
    }

    /**
     * Two characters per 11 bits, a last odd one in 6 bits. In FNC1 mode "%%" stands for "%" and a
     * single "%" for the group separator 0x1D.
     */
    public static void decodeAlphanumericSegment(BitBuffer bits, StringBuilder result, int count, boolean fc1InEffect) throws FormatException {
        int start = result.length();
        while (count > 1) {
            if (bits.remainingBits() < 11) {
                throw FormatException.getFormatInstance();
            }
            int nextTwoCharsBits = bits.readBits(11);
            result.append(toAlphaNumericChar(nextTwoCharsBits / 45));
            result.append(toAlphaNumericChar(nextTwoCharsBits % 45));
            count -= 2;
        }
        if (count == 1) {
            if (bits.remainingBits() < 6) {
                throw FormatException.getFormatInstance();
            }
            result.append(toAlphaNumericChar(bits.readBits(6)));
        }
        if (fc1InEffect) {
            for (int i = start; i < result.length(); i++) {
                if (result.charAt(i) == '%') {
                    if (i < result.length() - 1 && result.charAt(i + 1) == '%') {
                        result.deleteCharAt(i + 1);
                    } else {
                        result.setCharAt(i, (char) 0x1D);
                    }
                }
            }
        }
    }

    /**
     * Three digits per 10 bits; a remainder of two digits takes 7 bits, one digit 4 bits.
     */
    public static void decodeNumericSegment(BitBuffer bits, StringBuilder result, int count) throws FormatException {
        while (count >= 3) {
            if (bits.remainingBits() < 10) {
                throw FormatException.getFormatInstance();
            }
            int threeDigitsBits = bits.readBits(10);
            if (threeDigitsBits >= 1000) {
                throw FormatException.getFormatInstance();
            }
            result.append(toAlphaNumericChar(threeDigitsBits / 100));
            result.append(toAlphaNumericChar((threeDigitsBits / 10) % 10));
            result.append(toAlphaNumericChar(threeDigitsBits % 10));
            count -= 3;
        }
        if (count == 2) {
            if (bits.remainingBits() < 7) {
                throw FormatException.getFormatInstance();
            }
            int twoDigitsBits = bits.readBits(7);
            if (twoDigitsBits >= 100) {
                throw FormatException.getFormatInstance();
            }
            result.append(toAlphaNumericChar(twoDigitsBits / 10));
            result.append(toAlphaNumericChar(twoDigitsBits % 10));
        } else if (count == 1) {
            if (bits.remainingBits() < 4) {
                throw FormatException.getFormatInstance();
            }
            int digitBits = bits.readBits(4);
            if (digitBits >= 10) {
                throw FormatException.getFormatInstance();
            }
            result.append(toAlphaNumericChar(digitBits));
        }
    }

    private static char toAlphaNumericChar(int value) throws FormatException {
        if (value >= ALPHANUMERIC_CHARS.length) {
            throw FormatException.getFormatInstance();
        }
        return ALPHANUMERIC_CHARS[value];
    }
}
