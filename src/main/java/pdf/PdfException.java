package pdf;

import java.io.IOException;

/**
 * Thrown when the token reader meets a token it cannot read, such as a damaged font program.
 */
public class PdfException extends IOException {

    public PdfException(String message) {
        super(message);
    }
}
