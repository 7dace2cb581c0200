/*
 * A tag token of type 3 whose toString renders the closing tag from the name.
 */
package html.parser;

public final class EndTagToken extends Tag2 {

    public EndTagToken() {
        this.type = 3;
    }


    @Override
    public final String toString() {
        return "</" + this.name() + ">";
    }
}
