package androidx.lifecycle;

/**
 * Every callback defaults to a no-op, so implementers override only the events they need.
 */
public interface e_2 extends s_2 {
    default void onResume(t_2 listener) {
    }

    default void d(t_2 listener) {
    }

    default void onDestroy(t_2 listener) {
    }
}
