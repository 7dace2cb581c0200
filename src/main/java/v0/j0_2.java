package v0;

import java.util.WeakHashMap;

/** The view property animators in use, per view. */
public final class j0_2 {

    public static final WeakHashMap a = new WeakHashMap();

    private j0_2() {
    }
}
