package binding;

import android.content.ComponentName;

/**
 * The binding of a client connection to the payment app's service: 0 while it is not bound, and
 * the component a bind was started for (null when none was found).
 */
public final class BinderState {
    public ComponentName component;
    public int state;

    public synchronized int getState() {
        return state;
    }
}
