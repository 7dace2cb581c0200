package exceptions;

/**
 * A CSV text that cannot be read as the reader expects; lineNumber is where it went wrong (0 when
 * not known).
 */
public class CsvException extends RuntimeException {
    public final int lineNumber;

    public CsvException(String message, int lineNumber) {
        super(message);
        this.lineNumber = lineNumber;
    }
}
