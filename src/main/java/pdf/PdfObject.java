package pdf;

/**
 * One token of a Type 1 font program as the token reader returns it. type is the kind of token:
 * 2 string, 3 name, 4 literal name, 5 real, 6 integer, 7 and 8 start and end of an array, 9 and
 * 10 start and end of a procedure, 11 and 12 start and end of a dictionary, 13 binary charstring
 * data.
 */
public final class PdfObject {
    public static final int CHARSTRING = 13;

    public final String text;
    public final byte[] data;
    public final int type;

    public PdfObject(String text, int type) {
        this.text = text;
        this.data = null;
        this.type = type;
    }

    public PdfObject(char c, int type) {
        this(String.valueOf(c), type);
    }

    /** Binary charstring data. */
    public PdfObject(byte[] data) {
        this.text = null;
        this.data = data;
        this.type = CHARSTRING;
    }

    /** The value of an integer token; a real token's text is cut at its decimal point. */
    public int intValue() {
        return (int) Float.parseFloat(text);
    }
}
