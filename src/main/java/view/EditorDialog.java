package view;

import android.util.SparseArray;

import java.lang.ref.Reference;
import java.util.ArrayList;

/**
 * Per-view state for unhandled key events, kept as a view tag: the last event seen (held weakly),
 * the views that took a key down by key code, and the first listener.
 */
public final class EditorDialog {
    public static final ArrayList pendingListeners = new ArrayList();

    public Object firstListener;
    public SparseArray keyReferences;
    public Reference lastEvent;
}
