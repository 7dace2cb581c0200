/*
 * A GridView that measures its height under an AT_MOST limit instead of the parent's height spec,
 * so it grows to fit its rows up to that limit.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewWrapContentHeight extends GridView {
    public GridViewWrapContentHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewHeight = 2000; // upper bound for the height of the grid
        // AT_MOST replaces whatever height mode the parent passed; the width spec goes through
        // unchanged.
        int gridHeightSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, gridHeightSpec);
    }
}
