/*
 * A token of type 1 that collects a doctype's name, public id and system id in three
 * StringBuilders reused across resets. reset empties all three and sets forceQuirks back to false.
 */
package html.parser;

public final class DoctypeToken extends Token {
    public final StringBuilder name = new StringBuilder();

    public final StringBuilder publicId = new StringBuilder();
    public final StringBuilder systemId = new StringBuilder();
    public boolean forceQuirks = false;

    @Override
    public final Token reset() {
        Token.reset(this.name);
        Token.reset(this.publicId);
        Token.reset(this.systemId);
        this.forceQuirks = false;
        return this;
    }

    public DoctypeToken() {
        this.type = 1;
    }


}
