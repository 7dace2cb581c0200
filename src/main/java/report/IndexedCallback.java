package report;

import androidx.lifecycle.e0_2;

/**
 * A step that a lifecycle owner hands to the activities it watches; kind picks what it does to
 * target. Kind 5: an activity of the process resumed, so the process owner (e0_2) counts it.
 */
public final class IndexedCallback implements Runnable {
    public final int kind;
    public final Object target;

    public IndexedCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 5) {
            ((e0_2) target).a();
        }
    }
}
