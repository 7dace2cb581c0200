package app.core;

import app.fontfile.FontFile;

import java.util.List;

/**
 * The charstring of one glyph of a CFF font: the font file and font it belongs to, the glyph's
 * name, its charstring commands, its index and its glyph id.
 */
public class Engine {
    public final FontFile file;
    public final String fontName;
    public final String glyphName;
    public final List sequence;
    public final int index;
    public final int gid;

    public Engine(FontFile file, String fontName, String glyphName, List sequence, int index, int gid) {
        this.file = file;
        this.fontName = fontName;
        this.glyphName = glyphName;
        this.sequence = sequence;
        this.index = index;
        this.gid = gid;
    }
}
