package app.notification;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;


import com.brideto.cashbox.view.general.NotificationPreviewView;

import animation.AnimationCallback;

/**
 * Behaviour depends on kind, and target must have the type that kind casts to (otherwise a
 * ClassCastException is thrown): 1 does nothing, 2 an AnimationCallback, 0 a
 * NotificationPreviewView.
 */
public final class ViewAnimatorListener extends AnimatorListenerAdapter {
    public final int kind;
    public final Object target;

    /**
     * anchor is not used. This constructor always sets kind 2, so start, end and cancel are passed
     * on to the callback.
     */
    public ViewAnimatorListener(AnimationCallback callback, View anchor) {
        this.kind = 2;
        this.target = callback;
    }

    public ViewAnimatorListener(int animationKind, ViewGroup group) {
        this.kind = animationKind;
        this.target = group;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        switch (kind) {
            case 1:
                // Kind 1 was appcompat's own action bar hide animation listener, inlined here by
                // the shrinker; appcompat on the class path has its own and nothing creates it.
                return;
            case 2:
                ((AnimationCallback) target).onCancel();
                return;
            default:
                super.onAnimationCancel(animator);
                return;
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        switch (kind) {
            case 1:
                return;
            case 2:
                ((AnimationCallback) target).onEnd();
                return;
            default:
                super.onAnimationEnd(animator);
                return;
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        switch (kind) {
            // Only kind 0 reacts to repeats. Each repetition posts the preview's sound runnable to
            // the view's queue, if one is set.
            case 0:
                super.onAnimationRepeat(animator);
                NotificationPreviewView preview = (NotificationPreviewView) target;
                Runnable runnable = preview.notificationSoundListener;
                if (runnable != null) {
                    preview.post(runnable);
                    return;
                }
                return;
            default:
                super.onAnimationRepeat(animator);
                return;
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        switch (kind) {
            case 2:
                ((AnimationCallback) target).onStart();
                return;
            default:
                super.onAnimationStart(animator);
                return;
        }
    }
}
