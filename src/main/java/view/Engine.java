package view;

import android.view.KeyEvent;
import android.view.View;

import androidx.core.view.ViewCompat;

import java.util.WeakHashMap;

/**
 * View helpers for key events that no view handled.
 */
public final class Engine {
    public static final WeakHashMap weakTags = new WeakHashMap();

    private Engine() {
    }

    /** Offers the event to the unhandled-key listeners of the view and its children. */
    public static boolean dispatchUnhandled(View view, KeyEvent event) {
        return androidx.core.view.KeyEventDispatcher.dispatchBeforeHierarchy(view, event);
    }
}
