package cache;

import app.dispatch.GlyphMatrix;
import app.resolver.ComponentFinder;

/**
 * The queue of a service connection: at most maxSize requests wait in pending (keyed by request
 * id, in arrival order); finder resolves the service component the requests go to.
 */
public final class BoundedCache {
    public final int maxSize;
    public final ComponentFinder finder;
    public final GlyphMatrix pending = new GlyphMatrix();

    public BoundedCache(int maxSize, ComponentFinder finder) {
        this.maxSize = maxSize;
        this.finder = finder;
    }
}
