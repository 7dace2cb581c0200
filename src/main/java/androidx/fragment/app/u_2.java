/*
 * Stands in for a real ActivityResultLauncher until one appears in the shared reference. launch
 * and getContract read the reference on each call, while unregister clears it.
 */
package androidx.fragment.app;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The launcher a fragment hands out before its registration ran: it passes every call to the
 * launcher in the reference, which the registration sets.
 */
public final class u_2 extends ActivityResultLauncher<Object> {
    public final AtomicReference reference;

    public u_2(AtomicReference reference) {
        this.reference = reference;
    }

    /**
     * Fails fast when the registration has not yet stored a launcher, or after unregister has set
     * it to null.
     */
    private ActivityResultLauncher delegate() {
        ActivityResultLauncher launcher = (ActivityResultLauncher) reference.get();
        if (launcher == null) {
            throw new IllegalStateException("Operation cannot be started before fragment is in created state");
        }
        return launcher;
    }

    @Override
    public void launch(Object input, ActivityOptionsCompat options) {
        delegate().launch(input, options);
    }

    @Override
    public void unregister() {
        // getAndSet takes and clears the launcher in one step, so a second unregister finds null
        // and does nothing.
        ActivityResultLauncher launcher = (ActivityResultLauncher) reference.getAndSet(null);
        if (launcher != null) {
            launcher.unregister();
        }
    }

    @Override
    public ActivityResultContract<Object, ?> getContract() {
        // Also throws before registration, since the contract comes from the real launcher.
        return delegate().getContract();
    }
}
