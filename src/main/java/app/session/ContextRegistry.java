package app.session;

import android.content.Context;

/**
 * Process-wide holder of the context that DbUtility.init sets.
 */
public final class ContextRegistry {
    public static final ContextRegistry instance = new ContextRegistry();
    public Context context;
}
