package app.dispatch;

/**
 * The dispatcher's view of its group's request store: the requests in flight (entries) and the
 * saved copies of finished ones (data), both keyed by request id.
 */
public final class SubsumptionCache {
    public final GlyphMatrix matrix;

    public SubsumptionCache(GlyphMatrix matrix) {
        this.matrix = matrix;
    }
}
