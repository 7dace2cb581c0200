package com.brideto.commonslib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GirdView erhält die Breite der enthaltenen Views, d.h. falls weniger Views als Spalten vorhanden sind,
 * ist die Breite geringer, als wenn die Breite teilzt werden.
 */
public class GridViewWrapContentWidth extends GridView {

    public GridViewWrapContentWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Runs after super.onMeasure, which computes the column count and column width used below.
        final int columns = getNumColumns();
        final int count   = getAdapter() != null ? getAdapter().getCount() : 0;
        if( count < columns ) {
            // Example: 3 items, column width 100, spacing 10 and padding 8 on each side give 300 +
            // 20 + 16 = 336. The measured height is kept.
            int width = getColumnWidth() * count 
                      + getHorizontalSpacing() * (count-1) 
                      + getListPaddingLeft() + getListPaddingRight();
            setMeasuredDimension(width, getMeasuredHeight());
        }
    }
    

}
