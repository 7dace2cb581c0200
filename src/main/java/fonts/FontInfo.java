package fonts;

/**
 * The answer of a font provider to a font request: resultCode 0 when the font was found (other
 * codes tell why not), and the path of the font file.
 */
public final class FontInfo {
    public final int resultCode;
    public final String filePath;

    public FontInfo(int resultCode, String filePath) {
        this.resultCode = resultCode;
        this.filePath = filePath;
    }
}
