package http;

/** Thrown by HttpConnection when a request read from the socket cannot be accepted. */
public class MalformedRequestException extends Exception {

    public MalformedRequestException(String message) {
        super(message);
    }
}
