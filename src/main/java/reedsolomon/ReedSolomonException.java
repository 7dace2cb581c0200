package reedsolomon;

/**
 * Thrown when the Reed-Solomon error correction cannot restore the codewords.
 */
public final class ReedSolomonException extends Exception {

    public ReedSolomonException(String message) {
        super(message);
    }
}
