/*
 * A token of type 5 carrying a run of character data as one String. reset clears it to null, so
 * toString returns null after a reset.
 */
package html.parser;

public final class CharacterToken extends Token {
    public String data;

    @Override
    public final Token reset() {
        this.data = (String) null;
        return this;
    }


    @Override
    public final String toString() {
        return this.data;
    }

    public CharacterToken() {
        this.type = 5;
    }
}
