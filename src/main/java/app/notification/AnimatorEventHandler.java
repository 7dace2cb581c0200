/*
 * Reacts only to the end of an animation; the start, repeat and cancel callbacks do nothing for
 * any kind. Kind 0 finishes a FilterSelectionBox animation: it rebinds the grid's adapter and
 * switches the filter button's icon according to the box's filtersApplied flag. Any other kind
 * hides the view once its animation ends.
 */
package app.notification;

import android.animation.Animator;
import android.view.View;
import android.widget.GridView;

import com.brideto.cashbox.view.general.FilterSelectionBox;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import app.model.tse.UIUtility;

public final class AnimatorEventHandler implements Animator.AnimatorListener {
    public final int kind;
    public final View view;

    public AnimatorEventHandler(View view2, int i) {
        this.kind = i;
        this.view = view2;
    }

    private final void onAnimationAbort(Animator animator) {
    }

    private final void onAnimationLoop(Animator animator) {
    }

    private final void onAnimationPause(Animator animator) {
    }

    private final void onAnimationResume(Animator animator) {
    }

    private final void onAnimationBegin(Animator animator) {
    }

    private final void onAnimationFinish(Animator animator) {
    }

    public final void onAnimationCancel(Animator animator) {
        switch (kind) {
        }
    }

    public final void onAnimationEnd(Animator animator) {
        switch (kind) {
            case 0:
                FilterSelectionBox filterSelectionBox = (FilterSelectionBox) view;
                ButtonWithScaledImage buttonWithScaledImage = filterSelectionBox.filterButton;
                GridView gridView = filterSelectionBox.gridView;
                // Setting the same adapter again makes the grid rebuild its item views for the
                // height it now has.
                gridView.setAdapter(gridView.getAdapter());
                if (filterSelectionBox.filtersApplied) {
                    // filtersApplied true shows the less icon and false shows more; the
                    // requestLayout below makes the button re-measure for the new drawable.
                    buttonWithScaledImage.setDrawableByPriority(null, null, null, UIUtility.getDrawableSafe(filterSelectionBox.getContext(), R.drawable.less));
                } else {
                    buttonWithScaledImage.setDrawableByPriority(null, null, null, UIUtility.getDrawableSafe(filterSelectionBox.getContext(), R.drawable.more));
                }
                buttonWithScaledImage.requestLayout();
                return;
            default:
                // 8 is View.GONE, so the view stops taking layout space instead of only not
                // drawing.
                view.setVisibility(8);
                return;
        }
    }

    public final void onAnimationRepeat(Animator animator) {
        switch (kind) {
        }
    }

    public final void onAnimationStart(Animator animator) {
        switch (kind) {
        }
    }
}
