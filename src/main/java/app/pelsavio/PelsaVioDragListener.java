/*
 * Moves a child of the display view by drag and drop. The shared DragState singleton must hold the
 * dragged view and the grab offset before the drag starts. The view is hidden on start, placed at
 * the drop or exit point and shown again, or shown again in place if the drag ends without a drop.
 * The view held in DragState is cleared after each drop, exit or end.
 */
package app.pelsavio;

import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.log.AppLogger;

import com.brideto.cashbox.view.pelsavio.PelsaVioDisplayView;

public final class PelsaVioDragListener implements View.OnDragListener {
    private final PelsaVioDisplayView displayView;

    public PelsaVioDragListener(PelsaVioDisplayView view) {
        this.displayView = view;
    }

    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {
        try {
            DragState dragState = DragState.INSTANCE;
            PelsaVioDisplayView targetView = this.displayView;
            int dragAction = dragEvent.getAction();
            if (dragAction != android.view.DragEvent.ACTION_DRAG_STARTED) {
                if (dragAction != android.view.DragEvent.ACTION_DRAG_ENTERED) {
                    if (dragAction == android.view.DragEvent.ACTION_DROP
                            || dragAction == android.view.DragEvent.ACTION_DRAG_EXITED
                    ) {
                        // The new margins put the grab point under the pointer: a drop at y 300
                        // with point.y 40 gives topMargin 260. Leaving the area places the view
                        // just as a drop does.
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dragState.view.getLayoutParams();
                        lp.topMargin = (int) dragEvent.getY() - dragState.point.y;
                        lp.leftMargin = (int) dragEvent.getX() - dragState.point.x;
                        int viewWidth = view.getWidth();
                        int viewHeight = view.getHeight();
                        // Ensure that the view isn't placed completely outside of the drawing area
                        if (lp.topMargin < -targetView.minItemSize) {
                            lp.topMargin = -targetView.minItemSize;
                        }
                        if (lp.leftMargin < -targetView.minItemSize) {
                            lp.leftMargin = -targetView.minItemSize;
                        }
                        if (lp.topMargin + dragState.view.getHeight() > viewHeight + targetView.minItemSize) {
                            lp.topMargin = viewHeight - dragState.view.getHeight() + targetView.minItemSize;
                        }
                        // With minItemSize 50 and a 1000 px wide area, a 200 px wide view gets a
                        // leftMargin from -50 to 850, so at most 50 px of it lie past either edge.
                        if (lp.leftMargin + dragState.view.getWidth() > viewWidth + targetView.minItemSize) {
                            lp.leftMargin = viewWidth - dragState.view.getWidth() + targetView.minItemSize;
                        }
                        dragState.view.setLayoutParams(lp);

                        // Show the moved view again
                        dragState.view.setVisibility(View.VISIBLE);
                        // Cleared so that the following ACTION_DRAG_ENDED does not show the view
                        // again.
                        dragState.view = null;
                    } else if (dragAction == android.view.DragEvent.ACTION_DRAG_ENDED) {
                        // Show the dragged view again if it was not dropped
                        if (!dragEvent.getResult() && dragState.view != null) {
                            dragState.view.setVisibility(View.VISIBLE);
                        }
                        dragState.view = null;
                    } else if (dragAction == android.view.DragEvent.ACTION_DRAG_LOCATION) {
                        return true;
                    } else {
                        return false;
                    }
                    return true;
                } else {
                    return true;
                }
            } else {
                // Outside edit mode the drag is declined at its start.
                if(!targetView.editModeEnabled) {
                    return false;
                }
                // hide the view of the current type until the ACTION_DROP is triggered
                dragState.view.setVisibility(View.GONE);
                return true;
            }
        }
        catch(Exception e) {
            // Any failure, such as a null dragged view, is logged and the event is declined.
            AppLogger.wtf("PelsaVioDisplayView.onDrag: caught exception " + e);
        }
        return false;
    }
}
