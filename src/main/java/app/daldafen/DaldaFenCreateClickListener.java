/*
 * Handles navigation clicks in a DaldaFenCreateActivity, with the kind fixed at construction: kind
 * 0 moves back one step and any other kind moves forward.
 */
package app.daldafen;

import android.view.View;

import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;

import app.core.TypedHolder;

public final class DaldaFenCreateClickListener implements View.OnClickListener {

    public final int kind;
    public final DaldaFenCreateActivity activity;

    public DaldaFenCreateClickListener(DaldaFenCreateActivity daldaFenCreateActivity, int i) {
        this.kind = i;
        this.activity = daldaFenCreateActivity;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        DaldaFenCreateActivity activity = this.activity;

        // Both buttons are disabled before step is moved to the previous index and the step is
        // redrawn, so neither button can be pressed again until something enables it.
        if (kind == 0) {
            TypedHolder flags = DaldaFenCreateActivity.sharedFlags;
            activity.updateForwardButton(false);
            activity.updateBackButton(false);
            activity.step = activity.getPreviousStepIndex();
            activity.showCurrentStep();
        } else {
            TypedHolder flags = DaldaFenCreateActivity.sharedFlags;
            // Forward navigation is left entirely to goToNextStep.
            activity.goToNextStep();
        }
    }

}
