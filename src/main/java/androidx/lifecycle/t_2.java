package androidx.lifecycle;

/** The project's name for a lifecycle owner: anything that has a {@link Lifecycle}. */
public interface t_2 extends LifecycleOwner {
}
