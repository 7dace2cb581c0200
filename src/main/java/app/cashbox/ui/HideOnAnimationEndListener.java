/*
 * Hides the activity's command list background once an animation finishes. It uses GONE, so the
 * background also stops taking layout space, and start and repeat events are ignored.
 */
package app.cashbox.ui;

import android.view.View;
import android.view.animation.Animation;

import com.brideto.cashbox.view.main.MainActivity;

public final class HideOnAnimationEndListener implements Animation.AnimationListener {
    public final MainActivity activity;

    public HideOnAnimationEndListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.commandListMoreBackground.setVisibility(View.GONE);
    }
}
