package defaults;

import functions.Callable;

/** The defaults of the log settings. */
public final class Defaults {

    /** The transform of log records when none is given: it gives none, so records stay as they are. */
    public static final Callable DEFAULT_TRANSFORM = () -> null;

    /** Builds the default transform, for settings that make it lazily. */
    public static final Callable INITIALIZER = () -> DEFAULT_TRANSFORM;

    private Defaults() {
    }
}
