/*
 * A token of type 6 that carries no state, so reset just returns the same instance.
 */
package html.parser;

public final class EofToken extends Token {

    @Override
    public final Token reset() {
        return this;
    }

    public EofToken() {
        this.type = 6;
    }
}
