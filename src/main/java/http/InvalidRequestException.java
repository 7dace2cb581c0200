package http;

/** Thrown by HttpConnection when a request read from the socket cannot be accepted. */
public class InvalidRequestException extends Exception {

    public InvalidRequestException(String message) {
        super(message);
    }
}
