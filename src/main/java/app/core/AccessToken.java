package app.core;

/**
 * One entry of a CFF font's charset: the glyph code and the string id (SID) of its name.
 */
public final class AccessToken {
    public final int kind;
    public int code;
    public int sid;

    public AccessToken(int kind) {
        this.kind = kind;
    }
}
