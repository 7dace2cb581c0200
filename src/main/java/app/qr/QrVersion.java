/*
 * Describes each supported symbol size: its number, outer width and height, data area width and
 * height, and error correction block layout. The constructor derives the total codeword count once
 * from the block layout. VERSIONS holds the fixed table of instances, built when the class
 * initializes.
 */
package app.qr;

import app.core.EccBlockSpec;
import app.ecc.EccBlockGroup;

public final class QrVersion
{

    /**
     * The error correction codewords per block together with the blocks of this
     * version; each block spec gives a block count and the data codewords per block.
     */
    public final EccBlockGroup eccBlocks;


    /**
     * Equals the position in VERSIONS plus one, since the table lists numbers 1 to 30 in order;
     * toString reports only this value.
     */
    public final  int number;
    /**
     * For numbers 1 to 24 height equals width, while 25 to 30 differ, e.g. number 25 is 8 wide and
     * 18 high.
     */
    public final  int symbolHeight;
    public final  int symbolWidth;

    /**
     * Sum over all block specs of block count times data plus error correction codewords, fixed at
     * construction.
     */
    public final  int totalCodewords;
    /**
     * Given separately from the symbol size and smaller in every table row; from number 10 on the
     * gap is large, e.g. 14 against 32.
     */
    public final  int dataHeight;
    public final  int dataWidth;

    public QrVersion
    (
        final int versionNumber,
        final int symbolWidth,
        final int symbolHeight,
        final int dataWidth,
        final int dataHeight,
        final EccBlockGroup eccBlocks
    )
    {
        // Arguments run width before height for both the symbol and the data area, matching every
        // VERSIONS entry.
        number = versionNumber;
        this.symbolWidth  = symbolWidth;
        this.symbolHeight = symbolHeight;
        this.dataWidth    = dataWidth;
        this.dataHeight   = dataHeight;
        this.eccBlocks    = eccBlocks;

        // every block holds its data codewords plus the error correction codewords
        var total    = 0;
        // The cast requires eccBlocks.blocks to hold an EccBlockSpec array at run time; otherwise
        // a ClassCastException is thrown while VERSIONS is initialized.
        for (final var spec : (EccBlockSpec[]) eccBlocks.blocks)
        {
            // Example: a spec of 2 blocks with 10 data codewords each, in a group with 7 error
            // correction codewords per block, adds 2 × (10 + 7) = 34.
            total += spec.blockCount * (spec.dataCodewords + eccBlocks.eccCodewordsPerBlock);
        }
        totalCodewords = total;
    }


    /**
     * Final fixes only the array reference, so its slots can still be replaced by any caller.
     * Number 24 is the only entry with two block specs, and both specs add to its totalCodewords.
     */
    public final static QrVersion[]
    VERSIONS =
    {
        new QrVersion( 1, 10, 10, 8, 8,
                       new EccBlockGroup( 5, new EccBlockSpec( 1, 3, 1 ) ) ),
        new QrVersion( 2, 12, 12, 10, 10,
                       new EccBlockGroup( 7, new EccBlockSpec( 1, 5, 1 ) ) ),
        new QrVersion( 3, 14, 14, 12, 12,
                       new EccBlockGroup( 10, new EccBlockSpec( 1, 8, 1 ) ) ),
        new QrVersion( 4, 16, 16, 14, 14,
                       new EccBlockGroup( 12, new EccBlockSpec( 1, 12, 1 ) ) ),
        new QrVersion( 5, 18, 18, 16, 16,
                       new EccBlockGroup( 14, new EccBlockSpec( 1, 18, 1 ) ) ),
        new QrVersion( 6, 20, 20, 18, 18,
                       new EccBlockGroup( 18, new EccBlockSpec( 1, 22, 1 ) ) ),
        new QrVersion( 7, 22, 22, 20, 20,
                       new EccBlockGroup( 20, new EccBlockSpec( 1, 30, 1 ) ) ),
        new QrVersion( 8, 24, 24, 22, 22,
                       new EccBlockGroup( 24, new EccBlockSpec( 1, 36, 1 ) ) ),
        new QrVersion( 9, 26, 26, 24, 24,
                       new EccBlockGroup( 28, new EccBlockSpec( 1, 44, 1 ) ) ),
        new QrVersion( 10, 32, 32, 14, 14,
                       new EccBlockGroup( 36, new EccBlockSpec( 1, 62, 1 ) ) ),
        new QrVersion( 11, 36, 36, 16, 16,
                       new EccBlockGroup( 42, new EccBlockSpec( 1, 86, 1 ) ) ),
        new QrVersion( 12, 40, 40, 18, 18,
                       new EccBlockGroup( 48, new EccBlockSpec( 1, 114, 1 ) ) ),
        new QrVersion( 13, 44, 44, 20, 20,
                       new EccBlockGroup( 56, new EccBlockSpec( 1, 144, 1 ) ) ),
        new QrVersion( 14, 48, 48, 22, 22,
                       new EccBlockGroup( 68, new EccBlockSpec( 1, 174, 1 ) ) ),
        new QrVersion( 15, 52, 52, 24, 24,
                       new EccBlockGroup( 42, new EccBlockSpec( 2, 102, 1 ) ) ),
        new QrVersion( 16, 64, 64, 14, 14,
                       new EccBlockGroup( 56, new EccBlockSpec( 2, 140, 1 ) ) ),
        new QrVersion( 17, 72, 72, 16, 16,
                       new EccBlockGroup( 36, new EccBlockSpec( 4, 92, 1 ) ) ),
        new QrVersion( 18, 80, 80, 18, 18,
                       new EccBlockGroup( 48, new EccBlockSpec( 4, 114, 1 ) ) ),
        new QrVersion( 19, 88, 88, 20, 20,
                       new EccBlockGroup( 56, new EccBlockSpec( 4, 144, 1 ) ) ),
        new QrVersion( 20, 96, 96, 22, 22,
                       new EccBlockGroup( 68, new EccBlockSpec( 4, 174, 1 ) ) ),
        new QrVersion( 21, 104, 104, 24, 24,
                       new EccBlockGroup( 56, new EccBlockSpec( 6, 136, 1 ) ) ),
        new QrVersion( 22, 120, 120, 18, 18,
                       new EccBlockGroup( 68, new EccBlockSpec( 6, 175, 1 ) ) ),
        new QrVersion( 23, 132, 132, 20, 20,
                       new EccBlockGroup( 62, new EccBlockSpec( 8, 163, 1 ) ) ),
        new QrVersion( 24, 144, 144, 22, 22,
                       new EccBlockGroup( new EccBlockSpec( 8, 156, 1 ),
                                          new EccBlockSpec( 2, 155, 1 ) ) ),
        new QrVersion( 25, 8, 18, 6, 16,
                       new EccBlockGroup( 7, new EccBlockSpec( 1, 5, 1 ) ) ),
        new QrVersion( 26, 8, 32, 6, 14,
                       new EccBlockGroup( 11, new EccBlockSpec( 1, 10, 1 ) ) ),
        new QrVersion( 27, 12, 26, 10, 24,
                       new EccBlockGroup( 14, new EccBlockSpec( 1, 16, 1 ) ) ),
        new QrVersion( 28, 12, 36, 10, 16,
                       new EccBlockGroup( 18, new EccBlockSpec( 1, 22, 1 ) ) ),
        new QrVersion( 29, 16, 36, 14, 16,
                       new EccBlockGroup( 24, new EccBlockSpec( 1, 32, 1 ) ) ),
        new QrVersion( 30, 16, 48, 14, 22,
                       new EccBlockGroup( 28, new EccBlockSpec( 1, 49, 1 ) ) )
    };

    @Override
    public final String toString()
    {
        // Returns just the number, e.g. "25" for the 8 by 18 entry.
        return String.valueOf(number);
    }

}
