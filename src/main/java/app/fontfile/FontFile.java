package app.fontfile;

/**
 * The font file that a glyph's charstring comes from.
 */
public interface FontFile {
}
