package app.ecc;

import app.core.EccBlockSpec;

/**
 * The error correction blocks of a 2D code version: how many error correction codewords each block
 * has, and the kinds of blocks (count and data codewords).
 */
public final class EccBlockGroup {

    public final int ecCodewordsPerBlock;
    /** The same count under the names other callers use. */
    public final int eccCodewordsPerBlock;
    public final int codewordsPerBlock;
    public final EccBlockSpec[] blocks;

    public EccBlockGroup(int ecCodewordsPerBlock, EccBlockSpec... blocks) {
        this.ecCodewordsPerBlock = ecCodewordsPerBlock;
        this.eccCodewordsPerBlock = ecCodewordsPerBlock;
        this.codewordsPerBlock = ecCodewordsPerBlock;
        this.blocks = blocks;
    }

    /**
     * The 144x144 Data Matrix symbol, the one version with two kinds of blocks; it has 62 error
     * correction codewords per block (ISO/IEC 16022, table 7).
     */
    public EccBlockGroup(EccBlockSpec first, EccBlockSpec second) {
        this(62, first, second);
    }

    public int getNumBlocks() {
        int total = 0;
        for (EccBlockSpec block : blocks) {
            total += block.count;
        }
        return total;
    }

    @Override
    public String toString() {
        return "EccBlockGroup{ec=" + ecCodewordsPerBlock + ", blocks=" + java.util.Arrays.toString(blocks) + "}";
    }
}
