package app.card;

/**
 * A card's answer could not be decoded (e.g. an error status word).
 */
public class DecodeException extends Exception {

    public DecodeException() {
        super();
    }

    public DecodeException(String message) {
        super(message);
    }
}
