/*
 * A token of type 4 that collects comment text in a StringBuilder reused across resets. reset
 * empties the builder and clears hasPendingDash, and toString wraps the text in comment
 * delimiters.
 */
package html.parser;

public final class CommentToken extends Token {
    public final StringBuilder data = new StringBuilder();
    public boolean hasPendingDash = false;

    @Override
    public final Token reset() {
        Token.reset(this.data);
        this.hasPendingDash = false;
        return this;
    }


    @Override
    public final String toString() {
        return "<!--" + this.data.toString() + "-->";
    }

    public CommentToken() {
        this.type = 4;
    }
}
