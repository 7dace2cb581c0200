package com.brideto.commonslib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.GridView;

public class GridViewWrapContentHeightAndWidth extends GridView {
    public GridViewWrapContentHeightAndWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2, which fits the size bits of a MeasureSpec; effectively no height
        // limit.
        int qViewSize = 536870911; // upper bound for the height of the grid
        int gridSizeSpec = MeasureSpec.makeMeasureSpec(qViewSize, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, gridSizeSpec);

        // shrink the width to the items when there are fewer items than columns
        int numColumns = getNumColumns();
        Adapter adapter = getAdapter();
        int count = adapter != null ? adapter.getCount() : 0;
        // With fewer items than columns, the width becomes the used columns plus the spacing
        // between them plus the list padding. E.g. 2 items, 100px columns, 8px spacing, 4px+4px
        // padding gives 216.
        if (count < numColumns) {
            int newWidth = (count * getColumnWidth()) + (getHorizontalSpacing() * (count - 1)) + getListPaddingLeft() + getListPaddingRight();
            setMeasuredDimension(newWidth, getMeasuredHeight());
        }
    }
}
