/*
 * An Expirable that can be released; disposeOf calls dispose on it.
 */
package app.dispatch;

import app.data.Expirable;

public interface Disposable extends Expirable {
    static void disposeOf(final Disposable disposable) {
        disposable.dispose();
    }

    void dispose();
}
