/*
 * A labelled spinner replacement built on a LinearLayout. The selected item is shown as a child
 * view produced by the adapter, and the selection itself is the selectedIndex of a SelectionDialog
 * created once in the constructor. setAdapter must be called before positions can be shown or
 * looked up. setSelectedPosition updates the dialog's index and checked item, then swaps in the
 * view for that position. onDraw paints the label and help icon and applies the readonly look,
 * onTouchEvent shows the help text when the icon is pressed, and the spinner-style getters forward
 * to the find methods without clearing refreshNeeded.
 */
package com.brideto.cashbox.view.general;

import app.pelsavio.ViewActionListener;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.brideto.cashbox.model.devices.customerdisplay.DialogDismissListener;
import com.pepperm.cashbox.demo.R;

import app.notification.SelectionDialog;
import app.notification.OnSpinnerItemListener;
import app.notification.ZeroPaddingAdapter;

import app.model.tse.UIUtility;

import app.resources.styles.StyleAttrIds;

import app.helper.CashboxUtils;

public class SpinnerWithLabel extends LinearLayout {
    public boolean readonly = false;
    public String labelText = "";
    public final Paint labelPaint = new Paint();
    public CharSequence helpText = "";
    public final Drawable helpIcon;
    public final int helpPadding;
    public final int helpIconSize;
    public boolean refreshNeeded = false;
    /**
     * Starts true and is only cleared, by setSelectedPosition when notify is false.
     */
    public boolean notifyOnSelect = true;
    public OnSpinnerItemListener onItemSelectedListener = null;
    public SelectionDialog selectionDialog = null;
    public ZeroPaddingAdapter adapter = null;


    public SpinnerWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.spinnerWithLabelStyle);
        helpIconSize = UIUtility.getThemeDimensionPixelSize(context, R.attr.helpIconSize);
        helpPadding = UIUtility.dpToPxWithContext(context, 2);

        labelPaint.setColor(UIUtility.getThemeColor(getContext(), R.attr.labelTextColor));
        labelPaint.setTextSize(UIUtility.getThemeDimensionPixelSize(getContext(), R.attr.labelTextSize));
        labelPaint.setAntiAlias(true);
        super.setMinimumHeight(UIUtility.getThemeDimensionPixelSize(getContext(), R.attr.fieldMinimumHeight));

        // Created once per view, so the selected index persists between openings; list items are
        // separated by a 5dp divider.
        selectionDialog = new SelectionDialog(getContext());
        Drawable divider = getContext().getDrawable(R.drawable.divider_horizontal_small);
        int dividerHeight = UIUtility.dpToPxWithContext(getContext(), 5);
        selectionDialog.selectionListView.setDivider(divider);
        selectionDialog.selectionListView.setDividerHeight(dividerHeight);
        selectionDialog.setOnDismissListener(new DialogDismissListener(3, this));

        super.setOnClickListener(new ViewActionListener(14, this));

        helpIcon = getContext().getDrawable(R.drawable.help);
        // Without attrs, labelText and helpText keep their empty defaults and readonly stays
        // false.
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleAttrIds.attrIdsQuadB);
            labelText = typedArray.getString(1);
            helpText = typedArray.getText(0);
            readonly = typedArray.getBoolean(2, false);
            typedArray.recycle();
        }
    }

    public final Object findSelectedItem(boolean resetRefreshNeeded) {
        // Returns null until an adapter is set and the dialog holds an index of 0 or more.
        if (resetRefreshNeeded) {
            refreshNeeded = false;
        }
        if (adapter != null && selectionDialog != null && selectionDialog.selectedIndex >= 0) {
            return adapter.getItem(selectionDialog.selectedIndex);
        }
        return null;
    }

    public final long findSelectedItemId(boolean resetRefreshNeeded) {
        // -1 means there is no adapter or no selection.
        if (resetRefreshNeeded) {
            refreshNeeded = false;
        }
        if (adapter != null && selectionDialog.selectedIndex >= 0) {
            return adapter.getItemId(selectionDialog.selectedIndex);
        }
        return -1L;
    }

    public final int findSelectedPosition(boolean resetRefreshNeeded) {
        if (resetRefreshNeeded) {
            refreshNeeded = false;
        }
        if (selectionDialog != null) {
            return selectionDialog.selectedIndex;
        }
        return -1;
    }

    public final void setSelectedPosition(int position, boolean notify, boolean resetRefreshNeeded) {
        if (resetRefreshNeeded) refreshNeeded = false;
        // Passing true leaves notifyOnSelect as it was; only false changes it.
        if (!notify) notifyOnSelect = false;

        if (selectionDialog != null) {
            selectionDialog.selectedIndex = position;
            selectionDialog.selectionListView.setItemChecked(position, true);
        }
        // The previous item view is removed first, so only the view for the new position remains;
        // a negative position or a missing adapter leaves the field empty.
        removeAllViews();
        if (adapter != null && position >= 0) {
            View view = adapter.getUnpaddedView(position, this);
            addView(view);
        }
    }

    public final boolean isRefreshNeeded() {
        return refreshNeeded;
    }

    public final long getSelectedValue(boolean resetRefreshNeeded) {
        return findSelectedItemId(resetRefreshNeeded);
    }

    public final void selectPosition(int position, boolean notify, boolean resetRefreshNeeded) {
        setSelectedPosition(position, notify, resetRefreshNeeded);
    }

    public final void setSelectedItem(int position, boolean notify, boolean resetRefreshNeeded) {
        setSelectedPosition(position, notify, resetRefreshNeeded);
    }

    public final void setSelection(int position, boolean notify, boolean resetRefreshNeeded) {
        setSelectedPosition(position, notify, resetRefreshNeeded);
    }

    public Object getItemAtPosition(int position) {
        // Requires setAdapter to have been called.
        return adapter.getItem(position);
    }

    // <editor-fold desc="base implementation delegation">
    public ZeroPaddingAdapter getAdapter() {
        return adapter;
    }

    public int getCount() {
        if (adapter != null) {
            return adapter.getCount();
        }
        return 0;
    }

    public Object getSelectedItem() {
        return findSelectedItem(false);
    }

    public long getSelectedItemId() {
        return findSelectedItemId(false);
    }

    public int getSelectedItemPosition() {
        return findSelectedPosition(false);
    }

    public View getSelectedView() {
        // Builds a fresh view for the selected index with no convertView or parent; it is not the
        // child currently shown.
        if (adapter != null && selectionDialog != null) {
            return adapter.getView(selectionDialog.selectedIndex, null, null);
        }
        return null;
    }

    public void setAdapter(ZeroPaddingAdapter adapter) {
        // Does not refresh the shown child; a setSelectedPosition call must follow to display an
        // item.
        this.adapter = adapter;
    }

    public void setOnItemSelectedListener(OnSpinnerItemListener listener) {
        onItemSelectedListener = listener;
    }

    public void setPrompt(String prompt) {
        // the prompt is ignored
    }
    // </editor-fold

    // <editor-fold desc="UI-handling">
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.translate(0, 0);

        // draw label
        if (labelText != null && labelText.length() > 0) {
            int x = UIUtility.dpToPxWithContext(getContext(), 10);
            int y = (int) labelPaint.getTextSize() + UIUtility.dpToPxWithContext(getContext(), 5);
            canvas.drawText(labelText, x, y, labelPaint);
        }

        // draw help
        if (helpText != null && helpText.length() > 0 && !readonly) {
            int rightX = canvas.getWidth() - helpPadding;
            int topY = helpPadding;
            helpIcon.setBounds(rightX - helpIconSize, topY, rightX, topY + helpIconSize);
            helpIcon.draw(canvas);
        }

        // The readonly state is applied on every draw, so setIsReadonly only needs to invalidate.
        // Padding is saved and restored because setting a background can reset it.
        int top = getPaddingTop(), left = getPaddingLeft(), right = getPaddingRight(), bottom = getPaddingBottom();
        if (readonly) {
            setBackgroundResource(R.drawable.background_spinner_readonly);
            setPadding(left, top, right, bottom);
            setEnabled(false);
            setClickable(false);
        } else {
            setBackgroundResource(R.drawable.background_spinner_editable);
            setPadding(left, top, right, bottom);
            setEnabled(true);
            setClickable(true);
        }
    }

    //
    // setter methods to change the appearence of the component (label, points etc.)
    //

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Only an ACTION_DOWN inside the icon's last drawn bounds is consumed. Before the first
        // draw the bounds are empty, so no touch matches.
        if (helpText != null && helpText.length() > 0 && event.getAction() == MotionEvent.ACTION_DOWN
                && helpIcon.getBounds().contains((int) event.getX(), (int) event.getY())) {
            CashboxUtils.showHelpText(getContext(), helpText);
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setHelpText(CharSequence helpText) {
        this.helpText = helpText;
    }

    public void setIsReadonly(boolean readonly) {
        // invalidate makes onDraw apply the matching background, enabled state and clickable
        // state.
        this.readonly = readonly;
        invalidate();
    }

    public void setLabelText(String label) {
        labelText = label;
        invalidate();
    }
//</editor-fold>
}
