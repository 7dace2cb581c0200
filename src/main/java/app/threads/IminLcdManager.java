package app.threads;

/**
 * Stand-in for the iMin D1 customer display SDK (its LCD manager). It does not drive the SPI
 * display; it keeps the lines and alignments of the last write and the font size, so the driver
 * code around it runs as on the device.
 */
public final class IminLcdManager {
    public static IminLcdManager instance;

    public int fontSize;
    public String[] lines = new String[0];
    public int[] alignments = new int[0];

    /**
     * Each line is written with the alignment at the same index.
     */
    public void writeLines(String[] lines, int[] alignments) {
        this.lines = lines.clone();
        this.alignments = alignments.clone();
    }
}
