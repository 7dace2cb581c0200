package app.files;

import com.tom_roush.pdfbox.pdmodel.font.PDFont;

/**
 * A text with its font, font size, line height and raw bytes. Fields start as null or zero.
 */
public final class StyledText {

    public PDFont font;

    public String text;

    public float fontSize;

    public float lineHeight;

    public byte[] rawBytes;
}
