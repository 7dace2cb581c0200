/*
 * Gives this package's QR versions, built from ZXing's version table on first request and cached
 * after that. getVersionForNumber checks the number, then returns the cached entry or builds it
 * once. Building copies the number, the codeword count and the alignment centres, and turns each
 * level's error correction blocks into EccBlockGroup entries. The method is synchronized, so only
 * one thread fills a slot at a time.
 */
package qrcode;

import app.core.EccBlockSpec;
import app.ecc.EccBlockGroup;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * A QR code version (1 to 40): its number, total codewords, alignment pattern centres and the
 * error correction blocks per level (indexed by {@link EcLevel#ordinal()}). The table is taken
 * from ZXing's QR version table.
 */
public final class Version {
    private static final Version[] VERSIONS = new Version[40];

    public final int versionNumber;
    public final int totalCodewords;
    public final int[] alignmentPatternCenters;
    public final EccBlockGroup[] ecBlocks;

    private Version(com.google.zxing.qrcode.decoder.Version source) {
        versionNumber = source.getVersionNumber();
        totalCodewords = source.getTotalCodewords();
        alignmentPatternCenters = source.getAlignmentPatternCenters();
        EcLevel[] levels = EcLevel.values();
        ecBlocks = new EccBlockGroup[levels.length];
        for (EcLevel level : levels) {
            com.google.zxing.qrcode.decoder.Version.ECBlocks blocks =
                    source.getECBlocksForLevel(ErrorCorrectionLevel.valueOf(level.name()));
            com.google.zxing.qrcode.decoder.Version.ECB[] ecb = blocks.getECBlocks();
            EccBlockSpec[] specs = new EccBlockSpec[ecb.length];
            for (int i = 0; i < ecb.length; i++) {
                specs[i] = new EccBlockSpec(ecb[i].getCount(), ecb[i].getDataCodewords());
            }
            // Stored by ordinal, not by format bits: M has ordinal 1 but bits 0.
            ecBlocks[level.ordinal()] = new EccBlockGroup(blocks.getECCodewordsPerBlock(), specs);
        }
    }

    public static synchronized Version getVersionForNumber(int versionNumber) {
        if (versionNumber < 1 || versionNumber > 40) {
            throw new IllegalArgumentException();
        }
        // Version n is in slot n minus one, so version 1 is in slot 0 and version 40 in slot 39.
        Version version = VERSIONS[versionNumber - 1];
        if (version == null) {
            version = new Version(com.google.zxing.qrcode.decoder.Version.getVersionForNumber(versionNumber));
            VERSIONS[versionNumber - 1] = version;
        }
        return version;
    }
}
