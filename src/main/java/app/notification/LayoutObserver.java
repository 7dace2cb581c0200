/*
 * Runs once after the next layout pass of a FilterSelectionBox's grid to record its heights. The
 * first pass stores the grid's measured height in secondarySelection and, in primarySelection, the
 * height reported by a view built for item 0. If scrollEnabled is set, the grid is cut to that
 * item height, and the filter button is shown only when the full grid is taller. The listener then
 * removes itself, so it must be registered again to measure anew. Other kinds do nothing.
 */
package app.notification;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.GridView;

import com.brideto.cashbox.view.general.FilterSelectionBox;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import java.util.ArrayList;
import java.util.Iterator;

public final class LayoutObserver implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;
    public final Object target;

    public LayoutObserver(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    public final void onGlobalLayout() {
        switch (kind) {
            case 0:
                FilterSelectionBox filterSelectionBox = (FilterSelectionBox) target;
                ButtonWithScaledImage buttonWithScaledImage = filterSelectionBox.filterButton;
                GridView gridView = filterSelectionBox.gridView;
                // Values of 0 or less mean the height has not been measured yet, so each height is
                // captured only once.
                if (filterSelectionBox.secondarySelection <= 0) {
                    filterSelectionBox.secondarySelection = gridView.getMeasuredHeight();
                }
                Adapter adapter = gridView.getAdapter();
                if (filterSelectionBox.primarySelection <= 0 && adapter != null && adapter.getCount() > 0) {
                    View view = adapter.getView(0, null, gridView);
                    if (view != null) {
                        filterSelectionBox.primarySelection = view.getHeight();
                    }
                    if (filterSelectionBox.scrollEnabled) {
                        gridView.getLayoutParams().height = filterSelectionBox.primarySelection;
                        gridView.setAdapter(gridView.getAdapter());
                        filterSelectionBox.filtersApplied = false;
                        filterSelectionBox.scrollEnabled = false;
                        // Example: with a full grid of 300 px and an item of 100 px the button
                        // shows; if everything fits in 100 px there is nothing more to reveal, so
                        // the button is GONE.
                        if (filterSelectionBox.secondarySelection <= filterSelectionBox.primarySelection) {
                            buttonWithScaledImage.setVisibility(8);
                        } else {
                            buttonWithScaledImage.setVisibility(0);
                        }
                    }
                }
                gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                return;
            default:
                // Kinds 1 to 4 were appcompat's own layout listeners of its menu and spinner
                // popups, inlined here by the shrinker. The appcompat library on the class path
                // registers its own; nothing in the app creates these kinds.
                return;
        }
    }
}
