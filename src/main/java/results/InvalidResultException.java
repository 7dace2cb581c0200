package results;

/**
 * Thrown when an activity result does not carry the result that was asked for.
 */
public class InvalidResultException extends Exception {
    public InvalidResultException(String message) {
        super(message);
    }
}
