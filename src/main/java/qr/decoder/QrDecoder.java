/*
 * Decodes a QR-style symbol held in a BitMatrix into text plus its raw data bytes. decode checks
 * the size, tries decodeMatrix, and on failure resets the version and format fields of the
 * RemoteSupport holder, transposes the matrix and tries once more. decodeMatrix removes the data
 * mask, marks the function-pattern cells, reads codewords in zigzag two-column strips and spreads
 * them over error-correction blocks. It then corrects each block through correctErrors and parses
 * the joined data bytes as segments, each tagged with a mode. The matrix is changed in place by
 * both unmasking and transposing. Failures reach the caller as FormatException or
 * ChecksumException, which rethrow raises unchecked.
 */
package qr.decoder;

import app.core.EccBlockSpec;
import app.db.CommonUtils;
import app.export.dsfinvk.RemoteSupport;
import app.misc.TaggedAdapter;
import app.qr.ByteReader;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import bitbuffer.BitBuffer;
import com.google.zxing.common.BitMatrix;
import app.decoding.DecoderResult;
import common.EciCharset;
import app.ecc.EccBlockGroup;
import qrcode.EcLevel;
import qrcode.ExtraInfo;
import qrcode.FormatInfo;
import qrcode.Mode;
import qrcode.SegmentDecoder;
import qrcode.Version;
import app.reedsolomon.GaloisField;
import reedsolomon.ReedSolomonException;
import enums.BarcodeTypes;

import java.util.ArrayList;
import java.util.Map;

public final class QrDecoder {
    /**
     * Reed-Solomon corrector used by correctErrors. Its field is fixed once in the constructor.
     */
    public final TaggedAdapter decoder;

    // variant 1 selects the MaxiCode field, any other value the QR code field
    public QrDecoder(int variant) {
        switch (variant) {
            case 1:
                this.decoder = new TaggedAdapter(11, GaloisField.MAXICODE_FIELD_64);
                return;
            default:
                this.decoder = new TaggedAdapter(11, GaloisField.QR_CODE_FIELD_256);
                return;
        }
    }

    // mode 0 corrects all codewords, mode 1 and 2 only the even or odd ones
    public void correctErrors(int start, int dataCodewords, int ecCodewords, int mode, byte[] codewordBytes) throws ChecksumException {
        int codewords = dataCodewords + ecCodewords;
        // In modes 1 and 2 only half the codewords are taken, so the working array is half the
        // length.
        int[] codewordsInts = new int[(mode == 0 ? codewords : codewords / 2)];
        for (int i = 0; i < codewords; i++) {
            if (mode == 0 || i % 2 == mode - 1) {
                codewordsInts[i / (mode == 0 ? 1 : 2)] = codewordBytes[i + start] & 255;
            }
        }
        try {
            // The error-correction count is halved with the codewords, so the corrector sees one
            // interleaved half as a complete code word.
            this.decoder.correctErrors(codewordsInts, ecCodewords / (mode == 0 ? 1 : 2));
            // Only the data codewords are copied back; the error-correction bytes in the caller's
            // array stay as they were read.
            for (int i = 0; i < dataCodewords; i++) {
                if (mode == 0 || i % 2 == mode - 1) {
                    codewordBytes[i + start] = (byte) codewordsInts[i / (mode == 0 ? 1 : 2)];
                }
            }
        } catch (ReedSolomonException e) {
            // Any Reed-Solomon failure becomes ZXing's shared ChecksumException, without the
            // original detail.
            throw ChecksumException.getChecksumInstance();
        }
    }

    /**
     * Returns the first successful decode. If both passes fail, it throws the first pass's error,
     * not the second's.
     */
    public DecoderResult decode(BitMatrix bitMatrix, Map map) {
        try {
            RemoteSupport dataMask = new RemoteSupport();
            int dimension = bitMatrix.getHeight();
            // A valid side is at least 21 and leaves remainder 1 when divided by 4: 21 and 25
            // pass, while 22 or 23 fail before any reading.
            if (dimension < 21 || (dimension & 3) != 1) {
                throw FormatException.getFormatInstance();
            }
            dataMask.matrix = bitMatrix;
            // Keeps the first pass's error so it can be reported if the second pass also fails.
            FormatException formatError = null;
            ChecksumException checksumError = null;
            try {
                return decodeMatrix(dataMask, map);
            } catch (FormatException e) {
                formatError = e;
            } catch (ChecksumException e) {
                checksumError = e;
            }
            // second attempt on the mirrored matrix
            try {
                dataMask.applyMask();
                // The version and format fields are cleared before being read again, so the second
                // pass does not reuse values from the first.
                dataMask.versionInfo = null;
                dataMask.formatInfo = null;
                dataMask.running = true;
                dataMask.readVersionInfo();
                dataMask.readFormatInfo();
                BitMatrix matrix = (BitMatrix) dataMask.matrix;
                int width = matrix.getWidth();
                // Flipping both cells of a differing pair swaps them, so this loop transposes the
                // matrix across its main diagonal in place; equal pairs are left alone.
                for (int x = 0; x < width; x++) {
                    for (int y = x + 1; y < matrix.getHeight(); y++) {
                        if (matrix.get(x, y) != matrix.get(y, x)) {
                            matrix.flip(y, x);
                            matrix.flip(x, y);
                        }
                    }
                }
                DecoderResult result = decodeMatrix(dataMask, map);
                // Only results from the second pass carry an ExtraInfo in other.
                result.other = new ExtraInfo();
                return result;
            } catch (FormatException | ChecksumException e) {
                // A format error from the first pass takes precedence over a checksum error;
                // whatever the second pass threw is dropped.
                if (formatError != null) {
                    throw formatError;
                }
                throw checksumError;
            }
        } catch (Throwable th) {
            // Any throwable, including the checked Format and Checksum exceptions, leaves decode
            // unchecked through rethrow.
            throw rethrow(th);
        }
    }

    /**
     * Runs the full pipeline on the matrix in dataMask: unmask, locate data cells, read codewords,
     * de-interleave, correct, then parse segments until a terminator is reached.
     */
    public DecoderResult decodeMatrix(RemoteSupport dataMask, Map map) throws ChecksumException, FormatException {
        Version version = dataMask.readVersionInfo();
        EcLevel ecLevel = dataMask.readFormatInfo().errorCorrectionLevel;
        FormatInfo formatInfo = dataMask.readFormatInfo();
        Version parsedVersion = dataMask.readVersionInfo();
        int mask = BarcodeTypes.values(8)[formatInfo.dataMask];
        BitMatrix bits = (BitMatrix) dataMask.matrix;
        int dimension = bits.getHeight();
        // remove the data mask
        for (int row = 0; row < dimension; row++) {
            for (int col = 0; col < dimension; col++) {
                // Flipping is its own inverse, so running this loop twice on one matrix would
                // restore the masked bits.
                if (CommonUtils.isSelected(mask, row, col)) {
                    bits.flip(col, row);
                }
            }
        }
        // The side of a version v symbol is 4v + 17, so version 1 gives 21 and version 7 gives 45.
        int versionSize = parsedVersion.versionNumber * 4;
        int functionDimension = versionSize + 17;
        int totalCodewords = parsedVersion.totalCodewords;
        // marks the function patterns, which carry no data bits
        BitMatrix functionPattern = new BitMatrix(functionDimension, functionDimension);
        // The three 9-by-9 and 8-by-9 regions cover the finder patterns with their separators and
        // format-info cells. For version 1 the offset is 13, so the right-hand region covers
        // columns 13 to 20.
        functionPattern.setRegion(0, 0, 9, 9);
        int finderOffset = versionSize + 9;
        functionPattern.setRegion(finderOffset, 0, 8, 9);
        functionPattern.setRegion(0, finderOffset, 9, 8);
        int[] alignmentCenters = parsedVersion.alignmentPatternCenters;
        int max = alignmentCenters.length;
        for (int x = 0; x < max; x++) {
            int top = alignmentCenters[x] - 2;
            for (int y = 0; y < max; y++) {
                // Skips the three center combinations that overlap finder patterns: first with
                // first, first with last, and last with first.
                if ((x != 0 || (y != 0 && y != max - 1)) && (x != max - 1 || y != 0)) {
                    functionPattern.setRegion(alignmentCenters[y] - 2, top, 5, 5);
                }
            }
        }
        // Column 6 and row 6 between the finders hold the timing patterns: 4v cells from index 9,
        // for example 9 to 12 in version 1.
        functionPattern.setRegion(6, 9, 1, versionSize);
        functionPattern.setRegion(9, 6, versionSize, 1);
        // Version 7 and above carry two 3-by-6 version-info blocks. For version 7 the offset is 34
        // in a 45-wide matrix, covering columns or rows 34 to 36.
        if (parsedVersion.versionNumber > 6) {
            int versionInfoOffset = versionSize + 6;
            functionPattern.setRegion(versionInfoOffset, 0, 3, 6);
            functionPattern.setRegion(0, versionInfoOffset, 6, 3);
        }
        byte[] codewords = new byte[totalCodewords];
        int lastIndex = dimension - 1;
        int column = lastIndex;
        int readingUp = 1;
        int resultOffset = 0;
        int bitsRead = 0;
        int currentByte = 0;
        // read the codewords in two-column strips from the right
        while (column > 0) {
            // Column 6 is the vertical timing pattern, so the strip starting there shifts left by
            // one and covers columns 5 and 4.
            if (column == 6) {
                column--;
            }
            for (int count = 0; count < dimension; count++) {
                // The direction alternates per strip: the first, rightmost strip reads bottom to
                // top, the next top to bottom.
                int row = readingUp != 0 ? lastIndex - count : count;
                for (int col = 0; col < 2; col++) {
                    int x = column - col;
                    // Function-pattern cells are skipped, so only data and error-correction
                    // modules feed the byte stream.
                    if (!functionPattern.get(x, row)) {
                        bitsRead++;
                        currentByte <<= 1;
                        if (bits.get(x, row)) {
                            currentByte |= 1;
                        }
                        // Bits are packed most significant first; any trailing bits that do not
                        // complete a byte are dropped.
                        if (bitsRead == 8) {
                            codewords[resultOffset] = (byte) currentByte;
                            resultOffset++;
                            bitsRead = 0;
                            currentByte = 0;
                        }
                    }
                }
            }
            readingUp ^= 1;
            column -= 2;
        }
        // The strips must produce exactly the version's codeword count; more would overflow the
        // array, fewer leave this check failing.
        if (resultOffset != totalCodewords) {
            throw FormatException.getFormatInstance();
        }
        if (totalCodewords != version.totalCodewords) {
            throw new IllegalArgumentException();
        }
        // The error-correction level's ordinal picks the block layout; every block in it shares
        // the same number of error-correction codewords.
        EccBlockGroup ecBlocks = version.ecBlocks[ecLevel.ordinal()];
        EccBlockSpec[] blockSpecs = (EccBlockSpec[]) ecBlocks.blocks;
        int ecCodewords = ecBlocks.ecCodewordsPerBlock;
        int totalBlocks = 0;
        for (EccBlockSpec blockSpec : blockSpecs) {
            totalBlocks += blockSpec.count;
        }
        ByteReader[] blocks = new ByteReader[totalBlocks];
        int numBlocks = 0;
        for (EccBlockSpec blockSpec : blockSpecs) {
            int i = 0;
            while (i < blockSpec.count) {
                int dataCodewords = blockSpec.dataCodewords;
                // Each block buffer holds its data codewords followed by its error-correction
                // codewords, with blocks created in spec order.
                blocks[numBlocks] = new ByteReader(dataCodewords, new byte[ecCodewords + dataCodewords]);
                i++;
                numBlocks++;
            }
        }
        int shorterBlocksTotalCodewords = blocks[0].data.length;
        int longerBlocksStartAt = totalBlocks - 1;
        // Finds the first block longer than block 0. With lengths 33, 33, 34, 34 the scan stops at
        // index 1, so longer blocks start at 2.
        while (longerBlocksStartAt >= 0 && blocks[longerBlocksStartAt].data.length != shorterBlocksTotalCodewords) {
            longerBlocksStartAt--;
        }
        longerBlocksStartAt++;
        // Data codewords shared by all blocks. With 33 codewords and 18 for error correction this
        // is 15, so 60 bytes fill indices 0 to 14 round-robin.
        int shorterBlocksNumDataCodewords = shorterBlocksTotalCodewords - ecCodewords;
        int rawCodewordsOffset = 0;
        // spread the interleaved codewords over the blocks
        for (int i = 0; i < shorterBlocksNumDataCodewords; i++) {
            for (int j = 0; j < numBlocks; j++) {
                blocks[j].data[i] = codewords[rawCodewordsOffset];
                rawCodewordsOffset++;
            }
        }
        // Only the longer blocks get one extra data codeword; in the example above, blocks 2 and 3
        // take the next 2 bytes.
        for (int j = longerBlocksStartAt; j < numBlocks; j++) {
            blocks[j].data[shorterBlocksNumDataCodewords] = codewords[rawCodewordsOffset];
            rawCodewordsOffset++;
        }
        int blockLength = blocks[0].data.length;
        for (int i = shorterBlocksNumDataCodewords; i < blockLength; i++) {
            for (int j = 0; j < numBlocks; j++) {
                // Error-correction bytes sit one position later in longer blocks. Then 4 times 18
                // bytes complete the example's 134 codewords.
                int offset = j < longerBlocksStartAt ? i : i + 1;
                blocks[j].data[offset] = codewords[rawCodewordsOffset];
                rawCodewordsOffset++;
            }
        }
        int totalBytes = 0;
        for (int i = 0; i < totalBlocks; i++) {
            // position is used as each block's data codeword count, so this totals the data bytes
            // across all blocks.
            totalBytes += blocks[i].position;
        }
        byte[] resultBytes = new byte[totalBytes];
        int resultBytesOffset = 0;
        for (int i = 0; i < totalBlocks; i++) {
            ByteReader block = blocks[i];
            // Corrects the whole block in mode 0; the data part is then copied into resultBytes in
            // block order.
            correctErrors(0, block.position, block.data.length - block.position, 0, block.data);
            for (int j = 0; j < block.position; j++) {
                resultBytes[resultBytesOffset] = block.data[j];
                resultBytesOffset++;
            }
        }
        char[] alphanumericChars = SegmentDecoder.ALPHANUMERIC_CHARS;
        BitBuffer bitBuffer = new BitBuffer(resultBytes);
        StringBuilder sb = new StringBuilder(50);
        ArrayList byteSegments = new ArrayList(1);
        int symbolSequence = -1;
        int parityData = -1;
        boolean fc1InEffect = false;
        EciCharset currentCharset = null;
        // Each pass reads one segment; the loop ends only by returning at a terminator or by
        // throwing.
        while (true) {
            try {
                Mode mode;
                // With fewer than 4 bits left, no mode nibble can be read, so the stream counts as
                // ended.
                if (bitBuffer.remainingBits() < 4) {
                    mode = Mode.TERMINATOR;
                } else {
                    int modeBits = bitBuffer.readBits(4);
                    switch (modeBits) {
                        case 0:
                            mode = Mode.TERMINATOR;
                            break;
                        case 1:
                            mode = Mode.NUMERIC;
                            break;
                        case 2:
                            mode = Mode.ALPHANUMERIC;
                            break;
                        case 3:
                            mode = Mode.STRUCTURED_APPEND;
                            break;
                        case 4:
                            mode = Mode.BYTE;
                            break;
                        case 5:
                            mode = Mode.FNC1_FIRST_POSITION;
                            break;
                        case 6:
                        // Nibble 6 and any unlisted value throw IllegalArgumentException, which
                        // the catch below turns into FormatException.
                        default:
                            throw new IllegalArgumentException();
                        case 7:
                            mode = Mode.ECI;
                            break;
                        case 8:
                            mode = Mode.KANJI;
                            break;
                        case 9:
                            mode = Mode.FNC1_SECOND_POSITION;
                            break;
                        case 13:
                            mode = Mode.HANZI;
                            break;
                    }
                }
                // The branches are chosen by the mode's ordinal, and the default branch checks the
                // ordinal again to pick a segment decoder.
                switch (mode.ordinal()) {
                    case 0:
                        break;
                    case 3:
                        // Reads two 8-bit fields, the symbol sequence and the parity data, which
                        // are returned in the result; fewer than 16 remaining bits is a format
                        // error.
                        if (bitBuffer.remainingBits() >= 16) {
                            symbolSequence = bitBuffer.readBits(8);
                            parityData = bitBuffer.readBits(8);
                            break;
                        } else {
                            throw FormatException.getFormatInstance();
                        }
                    case 5: {
                        int firstByte = bitBuffer.readBits(8);
                        int eciValue;
                        // The designator is 1, 2 or 3 bytes long, chosen by the leading bits: 0
                        // gives 7 value bits, 10 gives 14, and 110 gives 21. For example, a first
                        // byte of 129 plus a next byte of 5 gives (1 << 8) | 5 = 261.
                        if ((firstByte & 128) == 0) {
                            eciValue = firstByte & 127;
                        } else if ((firstByte & 192) == 128) {
                            eciValue = ((firstByte & 63) << 8) | bitBuffer.readBits(8);
                        } else if ((firstByte & 224) == 192) {
                            eciValue = bitBuffer.readBits(16) | ((firstByte & 31) << 16);
                        } else {
                            throw FormatException.getFormatInstance();
                        }
                        // Values outside 0 to 899, and values with no entry in the charset table,
                        // are rejected.
                        if (eciValue < 0 || eciValue >= 900) {
                            throw FormatException.getFormatInstance();
                        }
                        // The charset stays in effect for every later byte segment until another
                        // ECI segment replaces it.
                        currentCharset = (EciCharset) EciCharset.VALUE_TO_ECI.get(eciValue);
                        if (currentCharset == null) {
                            throw FormatException.getFormatInstance();
                        }
                        break;
                    }
                    case 7:
                    case 8:
                        // Once set, the flag is never cleared and is passed to every later
                        // alphanumeric segment.
                        fc1InEffect = true;
                        break;
                    case 9: {
                        // A 4-bit subset then a character count are always read; only subset 1 is
                        // passed to the Hanzi decoder.
                        int subset = bitBuffer.readBits(4);
                        int countHanzi = bitBuffer.readBits(mode.getCharacterCountBits(version));
                        if (subset == 1) {
                            SegmentDecoder.decodeHanziSegment(bitBuffer, sb, countHanzi);
                        }
                        break;
                    }
                    default: {
                        // The width of the count field depends on both the mode and the symbol
                        // version.
                        int count = bitBuffer.readBits(mode.getCharacterCountBits(version));
                        int ordinal = mode.ordinal();
                        if (ordinal == 1) {
                            SegmentDecoder.decodeNumericSegment(bitBuffer, sb, count);
                        } else if (ordinal == 2) {
                            SegmentDecoder.decodeAlphanumericSegment(bitBuffer, sb, count, fc1InEffect);
                        } else if (ordinal == 4) {
                            SegmentDecoder.decodeByteSegment(bitBuffer, sb, count, currentCharset, byteSegments, map);
                        } else if (ordinal == 6) {
                            SegmentDecoder.decodeKanjiSegment(bitBuffer, sb, count);
                        } else {
                            throw FormatException.getFormatInstance();
                        }
                        break;
                    }
                }
                if (mode == Mode.TERMINATOR) {
                    String text = sb.toString();
                    // An empty byte-segment list is reported as null.
                    if (byteSegments.isEmpty()) {
                        byteSegments = null;
                    }
                    return new DecoderResult(resultBytes, text, byteSegments, ecLevel.toString(), symbolSequence, parityData);
                }
            } catch (IllegalArgumentException e) {
                throw FormatException.getFormatInstance();
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
