package app.core;

/**
 * One kind of error correction block of a 2D code version: how many such blocks there are and how
 * many data codewords each holds. The third value of the version tables is kept as given.
 */
public final class EccBlockSpec {

    public final int count;
    /** The same count under the name other callers use. */
    public final int blockCount;
    public final int dataCodewords;
    public final int multiplier;

    public EccBlockSpec(int count, int dataCodewords, int multiplier) {
        this.count = count;
        this.blockCount = count;
        this.dataCodewords = dataCodewords;
        this.multiplier = multiplier;
    }

    public EccBlockSpec(int count, int dataCodewords) {
        this(count, dataCodewords, 1);
    }

    @Override
    public String toString() {
        return count + "x" + dataCodewords;
    }
}
