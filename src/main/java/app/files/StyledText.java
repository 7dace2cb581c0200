package app.files;

import device.PdfFont;

/**
 * A label with its font, an x/y offset and raw bytes. Fields start as null or zero.
 */
public final class StyledText {

    public PdfFont anchor;

    public String label;

    public float offsetX;

    public float offsetY;

    public byte[] data;
}
