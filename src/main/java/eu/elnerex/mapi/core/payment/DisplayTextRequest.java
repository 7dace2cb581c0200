package eu.elnerex.mapi.core.payment;

/**
 * A text the terminal asks to show on a display.
 */
public class DisplayTextRequest {

    private final String text;

    public DisplayTextRequest(String text) {
        this.text = text;
    }

    public String text() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
