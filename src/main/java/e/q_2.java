package e;

import androidx.activity.OnBackPressedCallback;

/**
 * A back press handler, registered with an activity's back press dispatcher. b handles the press;
 * a (cancelled), c (progress) and d (started) are the steps of a predictive back gesture, which
 * do nothing unless a handler overrides them.
 */
public abstract class q_2 extends OnBackPressedCallback {

    public q_2(boolean enabled) {
        super(enabled);
    }

    /** The back press itself. */
    public abstract void b();

    public void a() {
    }

    public void c(a_2 backEvent) {
    }

    public void d(a_2 backEvent) {
    }

    @Override
    public final void handleOnBackPressed() {
        b();
    }
}
