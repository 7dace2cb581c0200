/*
 * Checked exception for device control failures that carries a numeric error code beside its
 * message.
 */
package jaldaza.control;

public final class JposException extends Exception {
    public final int errorCode;

    public JposException(int errorCode2, String message, int extendedCode) {
        super(message);
        this.errorCode = errorCode2;
    }
}
