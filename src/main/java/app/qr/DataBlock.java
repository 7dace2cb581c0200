package app.qr;

/**
 * One block of a 2D code's codewords: its data codewords followed by its error correction
 * codewords.
 */
public final class DataBlock {

    public final int numDataCodewords;
    public final byte[] codewords;

    public DataBlock(int numDataCodewords, byte[] codewords) {
        this.numDataCodewords = numDataCodewords;
        this.codewords = codewords;
    }
}
