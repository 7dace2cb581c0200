package detector;

/**
 * Thrown when a barcode or one of its patterns is not found in an image. One shared instance is
 * thrown; it carries no stack trace.
 */
public final class NotFoundException extends Exception {
    public static final NotFoundException INSTANCE = new NotFoundException();

    private NotFoundException() {
        super(null, null, false, false);
    }
}
