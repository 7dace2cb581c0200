package app.export.dsfinvk;

import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;

import app.db.CommonUtils;
import enums.BarcodeTypes;
import qrcode.FormatInfo;
import qrcode.Version;

/**
 * Four general slots with a flag, used in two ways. QrDecoder uses it as the parser of a QR code's
 * module matrix: matrix holds the BitMatrix, versionInfo and formatInfo cache the Version and
 * FormatInfo read from it, and running makes every read swap row and column (a mirrored code).
 * The DSFinV-K booking info of a position (CashboxUtils.buildBookingInfo) keeps its business case
 * type, name and voucher number in the three slots, and running marks a position that books
 * nothing.
 */
public final class RemoteSupport {
    // the format information is masked with this pattern in the code
    private static final int FORMAT_INFO_MASK = 0x5412;
    // BCH generator polynomials of the format (15,5) and version (18,6) information
    private static final int FORMAT_INFO_GENERATOR = 0x537;
    private static final int VERSION_INFO_GENERATOR = 0x1F25;

    public Object matrix;
    public Object versionInfo;
    public Object formatInfo;
    public boolean running;

    private boolean readBit(int i, int j) {
        BitMatrix bits = (BitMatrix) matrix;
        return running ? bits.get(j, i) : bits.get(i, j);
    }

    private int copyBit(int i, int j, int value) {
        return readBit(i, j) ? (value << 1) | 1 : value << 1;
    }

    private static int bchCode(int value, int generator) {
        int generatorBits = 32 - Integer.numberOfLeadingZeros(generator);
        value <<= generatorBits - 1;
        while (32 - Integer.numberOfLeadingZeros(value) >= generatorBits) {
            value ^= generator << ((32 - Integer.numberOfLeadingZeros(value)) - generatorBits);
        }
        return value;
    }

    /**
     * The 5 format bits whose masked codeword is nearest to either read copy, or -1 when none is
     * within 3 bits.
     */
    private static int decodeFormatBits(int first, int second) {
        int bestDifference = Integer.MAX_VALUE;
        int best = -1;
        for (int data = 0; data < 32; data++) {
            int encoded = ((data << 10) | bchCode(data, FORMAT_INFO_GENERATOR)) ^ FORMAT_INFO_MASK;
            if (encoded == first || encoded == second) {
                return data;
            }
            int difference = Integer.bitCount(first ^ encoded);
            if (difference < bestDifference) {
                bestDifference = difference;
                best = data;
            }
            if (first != second) {
                difference = Integer.bitCount(second ^ encoded);
                if (difference < bestDifference) {
                    bestDifference = difference;
                    best = data;
                }
            }
        }
        return bestDifference <= 3 ? best : -1;
    }

    /**
     * Reads the format information from both of its copies beside the finder patterns; kept until
     * formatInfo is cleared. Codes written without the mask are accepted too.
     */
    public FormatInfo readFormatInfo() throws FormatException {
        if (formatInfo != null) {
            return (FormatInfo) formatInfo;
        }
        int first = 0;
        for (int i = 0; i < 6; i++) {
            first = copyBit(i, 8, first);
        }
        first = copyBit(7, 8, first);
        first = copyBit(8, 8, first);
        first = copyBit(8, 7, first);
        for (int j = 5; j >= 0; j--) {
            first = copyBit(8, j, first);
        }
        int dimension = ((BitMatrix) matrix).getHeight();
        int second = 0;
        int jMin = dimension - 7;
        for (int j = dimension - 1; j >= jMin; j--) {
            second = copyBit(8, j, second);
        }
        for (int i = dimension - 8; i < dimension; i++) {
            second = copyBit(i, 8, second);
        }
        int data = decodeFormatBits(first, second);
        if (data < 0) {
            data = decodeFormatBits(first ^ FORMAT_INFO_MASK, second ^ FORMAT_INFO_MASK);
        }
        if (data < 0) {
            throw FormatException.getFormatInstance();
        }
        FormatInfo info = new FormatInfo(data);
        formatInfo = info;
        return info;
    }

    /** The version whose 18-bit version information is within 3 bits of the read one, or null. */
    private static Version decodeVersionBits(int versionBits) {
        int bestDifference = Integer.MAX_VALUE;
        int best = 0;
        for (int number = 7; number <= 40; number++) {
            int encoded = (number << 12) | bchCode(number, VERSION_INFO_GENERATOR);
            if (encoded == versionBits) {
                return Version.getVersionForNumber(number);
            }
            int difference = Integer.bitCount(versionBits ^ encoded);
            if (difference < bestDifference) {
                bestDifference = difference;
                best = number;
            }
        }
        return bestDifference <= 3 ? Version.getVersionForNumber(best) : null;
    }

    /**
     * Reads the version: up to version 6 it follows from the size, above that from one of the two
     * version information blocks, which must agree with the size. Kept until versionInfo is
     * cleared.
     */
    public Version readVersionInfo() throws FormatException {
        if (versionInfo != null) {
            return (Version) versionInfo;
        }
        int dimension = ((BitMatrix) matrix).getHeight();
        int provisional = (dimension - 17) / 4;
        if (provisional <= 6) {
            Version version = Version.getVersionForNumber(provisional);
            versionInfo = version;
            return version;
        }
        int ijMin = dimension - 11;
        int versionBits = 0;
        for (int j = 5; j >= 0; j--) {
            for (int i = dimension - 9; i >= ijMin; i--) {
                versionBits = copyBit(i, j, versionBits);
            }
        }
        Version version = decodeVersionBits(versionBits);
        if (version != null && version.versionNumber * 4 + 17 == dimension) {
            versionInfo = version;
            return version;
        }
        versionBits = 0;
        for (int i = 5; i >= 0; i--) {
            for (int j = dimension - 9; j >= ijMin; j--) {
                versionBits = copyBit(i, j, versionBits);
            }
        }
        version = decodeVersionBits(versionBits);
        if (version != null && version.versionNumber * 4 + 17 == dimension) {
            versionInfo = version;
            return version;
        }
        throw FormatException.getFormatInstance();
    }

    /**
     * Takes the data mask of the read format information off the matrix again (decoding flipped
     * it), so the matrix can be read once more. Does nothing before the format information is
     * read.
     */
    public void applyMask() {
        if (formatInfo == null) {
            return;
        }
        int mask = BarcodeTypes.values(8)[((FormatInfo) formatInfo).dataMask];
        BitMatrix bits = (BitMatrix) matrix;
        int dimension = bits.getHeight();
        for (int row = 0; row < dimension; row++) {
            for (int col = 0; col < dimension; col++) {
                if (CommonUtils.isSelected(mask, row, col)) {
                    bits.flip(col, row);
                }
            }
        }
    }
}
