package app.notification;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.GridView;

import com.brideto.cashbox.view.general.FilterSelectionBox;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One layout listener class for several targets, selected by kind. Kinds 0 and 3 remove themselves
 * after the first pass. The others stay registered and re-check on every layout pass.
 */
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
                // Values <= 0 mean not yet measured. The grid's full height is recorded only once.
                if (filterSelectionBox.secondarySelection <= 0) {
                    filterSelectionBox.secondarySelection = gridView.getMeasuredHeight();
                }
                Adapter adapter = gridView.getAdapter();
                // Takes the row height from the first item, only while it is still unset and the
                // adapter has items.
                if (filterSelectionBox.primarySelection <= 0 && adapter != null && adapter.getCount() > 0) {
                    View view = adapter.getView(0, null, gridView);
                    if (view != null) {
                        filterSelectionBox.primarySelection = view.getHeight();
                    }
                    if (filterSelectionBox.scrollEnabled) {
                        // Collapses the grid to one row and resets the adapter so rows are rebuilt
                        // at that height.
                        gridView.getLayoutParams().height = filterSelectionBox.primarySelection;
                        gridView.setAdapter(gridView.getAdapter());
                        filterSelectionBox.filtersApplied = false;
                        filterSelectionBox.scrollEnabled = false;
                        // The expand button is shown (0 = VISIBLE) only when the full height
                        // exceeds one row; otherwise 8 = GONE.
                        if (filterSelectionBox.secondarySelection <= filterSelectionBox.primarySelection) {
                            buttonWithScaledImage.setVisibility(8);
                        } else {
                            buttonWithScaledImage.setVisibility(0);
                        }
                    }
                }
                // Removed unconditionally, so this measurement happens after the first layout
                // only.
                gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                return;
            case 1:
                o.f_2 menuPopup = (o.f_2) target;
                ArrayList arrayList = menuPopup.w;
                if (menuPopup.b() && arrayList.size() > 0) {
                    o.e_2 firstInfo = (o.e_2) arrayList.get(0);
                    if (!firstInfo.a.Q) {
                        View view2 = menuPopup.G;
                        // The popup is dismissed once the held view is null or no longer shown.
                        if (view2 == null || !view2.isShown()) {
                            menuPopup.dismiss();
                        } else {
                            Iterator it = arrayList.iterator();
                            while (it.hasNext()) {
                                ((o.e_2) it.next()).a.h();
                            }
                        }
                    }
                }
                return;
            case 2:
                o.c0_2 standardPopup = (o.c0_2) target;
                p.a2_2 popupWindow = standardPopup.w;
                if (standardPopup.b() && !popupWindow.Q) {
                    View view3 = standardPopup.C;
                    if (view3 == null || !view3.isShown()) {
                        standardPopup.dismiss();
                    } else {
                        popupWindow.h();
                    }
                }
                return;
            case 3:
                p.p0_2 spinner = (p.p0_2) target;
                if (!spinner.getInternalPopup().b()) {
                    spinner.u.e(spinner.getTextDirection(), spinner.getTextAlignment());
                }
                ViewTreeObserver viewTreeObserver = spinner.getViewTreeObserver();
                // The observer may be null, so it is checked before removing this one-shot
                // listener.
                if (viewTreeObserver != null) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                }
                return;
            default:
                p.m0 dropdownPopup = (p.m0) target;
                View view4 = dropdownPopup.b0;
                dropdownPopup.getClass();
                // Dismissed when the held view is detached or has no visible area on screen.
                if (!view4.isAttachedToWindow() || !view4.getGlobalVisibleRect(dropdownPopup.Z)) {
                    dropdownPopup.dismiss();
                } else {
                    dropdownPopup.r();
                    dropdownPopup.h();
                }
                return;
        }
    }
}
