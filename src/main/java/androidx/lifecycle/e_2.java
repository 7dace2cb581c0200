package androidx.lifecycle;

/**
 * Every callback defaults to a no-op, so implementers override only the events they need.
 * The lifecycle calls the DefaultLifecycleObserver steps, which hand on to d (create), onResume
 * and onDestroy with the owner seen as a t_2.
 */
public interface e_2 extends DefaultLifecycleObserver {
    default void onResume(t_2 listener) {
    }

    default void d(t_2 listener) {
    }

    default void onDestroy(t_2 listener) {
    }

    @Override
    default void onCreate(LifecycleOwner owner) {
        d(owner::getLifecycle);
    }

    @Override
    default void onResume(LifecycleOwner owner) {
        onResume((t_2) owner::getLifecycle);
    }

    @Override
    default void onDestroy(LifecycleOwner owner) {
        onDestroy((t_2) owner::getLifecycle);
    }
}
