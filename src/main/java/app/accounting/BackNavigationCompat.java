/*
 * Adapts a back-navigation callback so it can be registered with, and later removed from, a
 * back-invoked dispatcher obtained from a wrapper object. The object returned by
 * registerBackCallback is the handle that must later be passed to unregisterBackCallback.
 */
package app.accounting;

import android.app.Activity;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Objects;

import app.dispatch3.ClockDispatcher;
import navigation.BackCallbackAdapter;

public abstract class BackNavigationCompat {

    public static OnBackInvokedDispatcher getBackInvokedDispatcher(Activity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    public static OnBackInvokedCallback registerBackCallback(
            Object dispatcherWrapper,
            BackCallback onBackInvokedCallback) {
        // The caller's callback is wrapped, and a null callback fails here before anything is
        // registered.
        BackCallbackAdapter backCallbackAdapter = new BackCallbackAdapter(
                1,
                Objects.requireNonNull(onBackInvokedCallback));
        ClockDispatcher.asBackInvokedDispatcher(dispatcherWrapper).registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                backCallbackAdapter);
        // The adapter itself is returned because unregisterBackCallback needs that exact
        // registered instance, which it casts back to OnBackInvokedCallback.
        return backCallbackAdapter;
    }

    public static void unregisterBackCallback(Object dispatcherWrapper, Object backCallback) {
        ClockDispatcher.asBackInvokedDispatcher(dispatcherWrapper).unregisterOnBackInvokedCallback(
                (OnBackInvokedCallback) backCallback);
    }
}
