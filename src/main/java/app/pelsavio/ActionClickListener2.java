/*
 * Handles one button of an image-region editor, picked by the action code given at construction,
 * and applies it to the editor's current image view. Codes 0 and 1 step the text size down or up
 * by 1 sp, but only when the image is a CustomerGridItemView. Code 2 commits through updateLayout
 * and closes the editor, and 3 only closes it. Code 4 toggles the shared static adjustMode between
 * 1 and 2. Codes 5 to 8 resize the view when adjustMode is 1 and otherwise move it by its margins,
 * and 9 and any other code rotate it by one degree. Every adjusting branch ends with updateInfo on
 * the editor.
 */
package app.pelsavio;

import android.view.View;
import android.widget.FrameLayout;

public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Chooses the branch in onClick; any code above 9 falls into the default and rotates
     * clockwise.
     */
    public final int action;
    public final ImageEditOverlay editor;

    public ActionClickListener2(ImageEditOverlay imageEditOverlay, int i) {
        this.action = i;
        this.editor = imageEditOverlay;
    }

    @Override
    public final void onClick(View view) {
        ImageEditOverlay pelsaVioRegionEditor = this.editor;
        switch (this.action) {
            case 0:
                // Views of other types are left alone, and no updateInfo is called for them.
                if ((pelsaVioRegionEditor.image instanceof CustomerGridItemView)) {
                    CustomerGridItemView customerGridItemView = (CustomerGridItemView) pelsaVioRegionEditor.image;
                    // Example: 20 sp becomes 19 sp for the name, and setTextSizeSp sets the
                    // receipt lines to 85% of that, 16.15 sp.
                    customerGridItemView.setTextSizeSp(customerGridItemView.getTextSizeSp() - 1.0f);
                    pelsaVioRegionEditor.updateInfo();
                    return;
                }
                return;
            case 1:
                if ((pelsaVioRegionEditor.image instanceof CustomerGridItemView)) {
                    CustomerGridItemView customerGridItemView2 = (CustomerGridItemView) pelsaVioRegionEditor.image;
                    customerGridItemView2.setTextSizeSp(customerGridItemView2.getTextSizeSp() + 1.0f);
                    pelsaVioRegionEditor.updateInfo();
                    return;
                }
                return;
            case 2:
                BaseOverlayView baseOverlayView = pelsaVioRegionEditor.image;
                // What updateLayout does depends on the view's type: a CustomerGridItemView marks
                // its customer invisible, and a CustomerImageItemView removes itself from its
                // parent.
                baseOverlayView.updateLayout();
                pelsaVioRegionEditor.dismiss();
                return;
            case 3:
                pelsaVioRegionEditor.dismiss();
                return;
            case 4:
                // Any value other than 1 becomes 1, so repeated presses alternate between 1
                // (resize) and 2 (move); because adjustMode is static, the choice is shared by
                // every ImageEditOverlay.
                if (ImageEditOverlay.adjustMode == 1) {
                    ImageEditOverlay.adjustMode = 2;
                } else {
                    ImageEditOverlay.adjustMode = 1;
                }
                pelsaVioRegionEditor.updateModeLabel();
                return;
            case 5:
                // The cast assumes the image's layout params are FrameLayout.LayoutParams; mode 1
                // grows the height by 1 px, and any other mode lowers topMargin by 1, moving the
                // view up 1 px.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) pelsaVioRegionEditor.image.getLayoutParams();
                if (ImageEditOverlay.adjustMode == 1) {
                    layoutParams.height++;
                } else {
                    layoutParams.topMargin--;
                }
                // setLayoutParams is what makes the view request a new layout with the changed
                // values.
                pelsaVioRegionEditor.image.setLayoutParams(layoutParams);
                pelsaVioRegionEditor.updateInfo();
                return;
            case 6:
                FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) pelsaVioRegionEditor.image.getLayoutParams();
                if (ImageEditOverlay.adjustMode == 1) {
                    // Shrinks the height by 1 px but never below 1: a height of 2 gives 1, and any
                    // result at or below 1 is set to 1; the other mode moves the view down 1 px.
                    int i3 = layoutParams2.height - 1;
                    layoutParams2.height = i3;
                    if (i3 <= 1) {
                        layoutParams2.height = 1;
                    }
                } else {
                    layoutParams2.topMargin++;
                }
                pelsaVioRegionEditor.image.setLayoutParams(layoutParams2);
                pelsaVioRegionEditor.updateInfo();
                return;
            case 7:
                FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) pelsaVioRegionEditor.image.getLayoutParams();
                if (ImageEditOverlay.adjustMode == 1) {
                    // Same clamp for the width; the other mode moves the view left 1 px.
                    int i4 = layoutParams3.width - 1;
                    layoutParams3.width = i4;
                    if (i4 <= 1) {
                        layoutParams3.width = 1;
                    }
                } else {
                    layoutParams3.leftMargin--;
                }
                pelsaVioRegionEditor.image.setLayoutParams(layoutParams3);
                pelsaVioRegionEditor.updateInfo();
                return;
            case 8:
                FrameLayout.LayoutParams layoutParams4 = (FrameLayout.LayoutParams) pelsaVioRegionEditor.image.getLayoutParams();
                if (ImageEditOverlay.adjustMode == 1) {
                    // Grows the width by 1 px, with no upper limit, or moves the view right 1 px.
                    layoutParams4.width++;
                } else {
                    layoutParams4.leftMargin++;
                }
                pelsaVioRegionEditor.image.setLayoutParams(layoutParams4);
                pelsaVioRegionEditor.updateInfo();
                return;
            case 9:
                View view2 = pelsaVioRegionEditor.image;
                // Rotates 1 degree counter-clockwise; the angle is not wrapped, so ten presses
                // from 0 give -10.
                view2.setRotation(view2.getRotation() - 1.0f);
                pelsaVioRegionEditor.updateInfo();
                return;
            default:
                View view3 = pelsaVioRegionEditor.image;
                view3.setRotation(view3.getRotation() + 1.0f);
                pelsaVioRegionEditor.updateInfo();
                return;
        }
    }
}
