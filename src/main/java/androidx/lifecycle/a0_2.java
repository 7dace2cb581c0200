package androidx.lifecycle;

/**
 * A live value that can be set: the project's name for {@link MutableLiveData}. e sets the value on
 * the main thread and dispatches it to the active observers.
 */
public class a0_2 extends MutableLiveData {
    public final void e(Object value) {
        setValue(value);
    }

    public a0_2() {
    }

    public a0_2(int value) {
        super(value);
    }
}
