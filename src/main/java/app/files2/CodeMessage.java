/*
 * Pairs an integer code with a message text, both fixed at construction.
 */
package app.files2;

public final class CodeMessage {
    public final int code;
    public final String message;

    public CodeMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
