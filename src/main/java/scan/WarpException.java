package scan;

/**
 * A barcode image could not be sampled: a grid point falls outside the image. One shared instance
 * without a stack trace, as the sampling throws it often while searching.
 */
public final class WarpException extends Exception {

    public static final WarpException INSTANCE = new WarpException();

    private WarpException() {
        super(null, null, false, false);
    }
}
