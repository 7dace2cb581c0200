package app.dispatch;

/**
 * The success filter a request definition gets unless it opts out: any result other than an
 * error record (an ActionResult) counts as a success.
 */
public final class DefaultSuccessFilter implements jb.l {
    public static final DefaultSuccessFilter INSTANCE = new DefaultSuccessFilter();

    private DefaultSuccessFilter() {
    }

    @Override
    public final Object e(Object input) {
        return !(input instanceof ActionResult);
    }
}
