/*
 * Takes a chosen image path for a PelsaVioDisplayView. Kind 0 passes it to
 * setBackgroundImageAndRedraw, and any other kind adds a new image item to the canvas.
 */
package app.pelsavio;

import android.view.ViewGroup;

import app.imagepicker.PathCallback;

import com.brideto.cashbox.view.pelsavio.PelsaVioDisplayView;

public final class ImagePathCallback implements PathCallback {
    public final int kind;
    public final PelsaVioDisplayView view;

    public ImagePathCallback(PelsaVioDisplayView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void onPathSelected(String path) {
        switch (kind) {
            default: {
                final PelsaVioDisplayView displayView = this.view;
                int defaultFlag = PelsaVioDisplayView.DEFAULT_FLAG;
                // A null path adds nothing. A non-null path gets a square item of defaultItemSize,
                // shown unselected and reset, with a ViewTouchListener bound to the display view,
                // appended last to canvasContainer.
                if (path != null) {
                    CustomerImageItemView itemView = new CustomerImageItemView(displayView.getContext());
                    itemView.setLayoutParams(new ViewGroup.LayoutParams(displayView.defaultItemSize, displayView.defaultItemSize));
                    itemView.setImagePath(path);
                    itemView.imageVisible = true;
                    itemView.selected = false;
                    itemView.reset();
                    itemView.setOnTouchListener(new ViewTouchListener(displayView, 0));
                    displayView.canvasContainer.addView(itemView);
                }
            } break;
            case 0: {
                // Here the path is passed on with no null check of its own.
                PelsaVioDisplayView.setBackgroundImageAndRedraw(this.view, path);
            } break;
        }
    }
}
