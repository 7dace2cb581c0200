package androidx.lifecycle;

/**
 * The project's base of view models: b is called once when the model is cleared.
 */
public abstract class p0_2 extends ViewModel {

    /** Releases what the model holds; nothing by default. */
    public void b() {
    }

    @Override
    protected void onCleared() {
        b();
    }
}
