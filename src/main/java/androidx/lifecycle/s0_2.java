package androidx.lifecycle;

import app.extras.MutableExtras;

/**
 * Creates view models: b returns the view model for modelClass, built with the given extras.
 */
public interface s0_2 {

    p0_2 b(Class modelClass, MutableExtras extras);
}
