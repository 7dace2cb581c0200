/*
 * Holds one shared lifecycle owner, x, whose a() counts calls in i and acts only when the count
 * becomes one. While r is still true, it moves registry u to resumed and clears r. On any later
 * count of one, it removes task v from handler t.
 */
package androidx.lifecycle;

import android.os.Handler;

import report.IndexedCallback;
import support.types.ObjectUtils;
import app.pelsavio.TaskDispatcher;

public final class e0_2 implements t_2 {
    public static final e0_2 x = new e0_2();
    public Handler t;
    public int e = 0;
    public int i = 0;
    public final LifecycleRegistry u = new LifecycleRegistry(this);
    public final TaskDispatcher v = new TaskDispatcher(4, this);
    public final IndexedCallback w = new IndexedCallback(5, this);
    public boolean r = true;
    public boolean s = true;

    @Override
    public final Lifecycle getLifecycle() {
        return this.u;
    }

    public final void a() {
        int count = this.i + 1;
        this.i = count;
        if (count == 1) {
            if (this.r) {
                this.u.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
                this.r = false;
                return;
            }
            Handler handler = this.t;
            // t must be set before this path runs.
            ObjectUtils.requireNonNull(handler);
            handler.removeCallbacks(this.v);
        }
    }
}
