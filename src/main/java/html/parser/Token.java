package html.parser;

/**
 * A token of the HTML tokenizer. The type says which kind: 1 doctype, 2 start tag, 3 end tag,
 * 4 comment, 5 characters, 6 end of file. reset() clears the token so it can be reused.
 */
public abstract class Token {

    public int type;

    public abstract Token reset();

    /** Clears the builder in place. */
    public static void reset(StringBuilder sb) {
        if (sb != null) {
            sb.delete(0, sb.length());
        }
    }
}
