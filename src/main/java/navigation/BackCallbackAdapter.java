package navigation;

import android.window.OnBackInvokedCallback;

import app.accounting.BackCallback;

/**
 * Hands the platform's back navigation (Android 13 and later) to a BackCallback. kind is the
 * priority group it was registered for.
 */
public final class BackCallbackAdapter implements OnBackInvokedCallback {
    public final int kind;
    public final BackCallback callback;

    public BackCallbackAdapter(int kind, BackCallback callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onBackInvoked() {
        callback.onBackInvoked();
    }
}
