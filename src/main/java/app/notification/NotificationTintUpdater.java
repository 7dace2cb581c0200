/*
 * Animation listener that paints the animated colour onto flagged children of a
 * NotificationPreviewView; child i is tinted when urgentFlags[i] is true.
 */
package app.notification;

import android.animation.ValueAnimator;

import com.brideto.cashbox.view.general.NotificationPreviewView;

public final class NotificationTintUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final NotificationPreviewView view;

    public NotificationTintUpdater(NotificationPreviewView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator value) {
        int i = 0;
        for (; i < view.urgentFlags.length; i++) {
            // The animator must yield Integer values, and the view needs a child for each flag
            // index.
            if (view.urgentFlags[i])
                view.getChildAt(i).setBackgroundColor(((Integer)value.getAnimatedValue()).intValue());
        }
    }
}
