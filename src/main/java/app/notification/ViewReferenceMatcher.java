/*
 * Predicate that tells whether a weak reference in the adapter's pending list points at a given
 * icon view. Both modes do the same equality check, and a cleared reference yields false, since
 * equals(null) is false.
 */
package app.notification;

import android.widget.ImageView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.function.Predicate;

public final class ViewReferenceMatcher implements Predicate {
    public final int mode;
    public final ImageView imageView;
    public ViewReferenceMatcher(ImageView imageView, int mode) {
        this.mode = mode;
        this.imageView = imageView;
    }

    @Override
    public final boolean test(Object t) {
        switch (mode) {
            case 0:
                Reference reference = (WeakReference)t;
                return this.imageView.equals(reference.get());
            default:
                WeakReference itemRef = (WeakReference)t;
                return this.imageView.equals(itemRef.get());
        }
    }
}
