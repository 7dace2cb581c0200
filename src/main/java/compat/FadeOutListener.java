package compat;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListener;

import app.core.TypedHolder;

/**
 * Ends the fade of an action mode bar. Kind 2: once the bar has faded out it is hidden, its popup
 * closed, and the finished animation dropped (holder.second is the DelegateImpl).
 */
public final class FadeOutListener implements ViewPropertyAnimatorListener {
    public final int kind;
    public final TypedHolder holder;

    public FadeOutListener(int kind, TypedHolder holder) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public void onAnimationStart(View view) {
    }

    @Override
    public void onAnimationEnd(View view) {
        DelegateImpl delegate = (DelegateImpl) holder.second;
        delegate.actionModeView.setVisibility(View.GONE);
        if (delegate.actionModePopup != null) {
            delegate.actionModePopup.dismiss();
        }
        if (delegate.fadeAnim != null) {
            delegate.fadeAnim.setListener(null);
        }
        delegate.fadeAnim = null;
    }

    @Override
    public void onAnimationCancel(View view) {
    }
}
