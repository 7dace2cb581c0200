/*
 * Applies each frame of an integer ValueAnimator to a target chosen by kind. Kind 0 sets the
 * height of a FilterSelectionBox's grid, kind 1 paints a background colour on each still-attached
 * view that a NotificationListAdapter holds weakly, and kind 2 sets the height of a plain view.
 * The caller must pass a target whose type matches the kind, and any other kind does nothing.
 * Every branch unboxes getAnimatedValue() as an Integer, so the animator must produce int values.
 */
package app.notification;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.brideto.cashbox.view.general.FilterSelectionBox;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public final class AnimationUpdateHandler implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target;

    public AnimationUpdateHandler(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        int i = kind;
        Object obj = target;
        switch (i) {
            case 0:
                FilterSelectionBox filterSelectionBox = (FilterSelectionBox) obj;
                int i2 = FilterSelectionBox.DEFAULT_FLAGS;
                // getClass() throws NullPointerException on a null target before any layout work
                // starts.
                filterSelectionBox.getClass();
                int intValue = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                View view = filterSelectionBox.gridView;
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // The new height only takes effect once the params are set back on the view,
                // because setLayoutParams is what requests a new layout.
                layoutParams.height = intValue;
                view.setLayoutParams(layoutParams);
                return;
            case 1:
                Iterator it = ((NotificationListAdapter) obj).pendingViews.iterator();
                while (it.hasNext()) {
                    View view2 = (View) ((WeakReference) it.next()).get();
                    // Collected or detached views are removed through the iterator, the only way
                    // to drop them during iteration without a ConcurrentModificationException.
                    if (view2 == null || !view2.isAttachedToWindow()) {
                        it.remove();
                    } else {
                        view2.setBackgroundColor(((Integer) valueAnimator.getAnimatedValue()).intValue());
                    }
                }
                return;
            case 2:
                View view3 = (View) obj;
                int intValue2 = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                ViewGroup.LayoutParams layoutParams2 = view3.getLayoutParams();
                layoutParams2.height = intValue2;
                view3.setLayoutParams(layoutParams2);
                return;
            default:
                // Kind 3 was appcompat's own action bar animation listener, inlined here by the
                // shrinker. appcompat on the class path has its own; nothing in the app creates it.
                return;
        }
    }
}
