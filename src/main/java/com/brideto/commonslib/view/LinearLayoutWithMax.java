/*
 * Caps a LinearLayout's measured size at an optional maximum width and height read from styled XML
 * attributes. Both constructors read the two limits into final fields, with 0 meaning no limit.
 * onMeasure then narrows the incoming measure specs before LinearLayout does its normal measuring.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.log.StyleableAttrs;

public class LinearLayoutWithMax extends LinearLayout {

    /**
     * Pixel limits that are fixed at construction; a value of 0 leaves that dimension uncapped.
     */
    public final int maxWidth;
    public final int maxHeight;
    
    
    public LinearLayoutWithMax(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.LINEAR_LAYOUT_WITH_MAX);
        maxWidth  = typedArray.getDimensionPixelSize( 1, 0 );
        maxHeight = typedArray.getDimensionPixelSize( 0, 0 );
        // The TypedArray is recycled only after both values are read, because it cannot be used
        // once recycled.
        typedArray.recycle();
    }

    public LinearLayoutWithMax(Context context, AttributeSet attrs, int defStyleAttr) {
        super( context, attrs, 0, 0 );
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.LINEAR_LAYOUT_WITH_MAX);
        maxWidth  = typedArray.getDimensionPixelSize( 1, 0 );
        maxHeight = typedArray.getDimensionPixelSize( 0, 0 );
        typedArray.recycle();
    }
    

    @Override
    public final void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // The spec is narrowed only when a limit is set and is smaller than the offered size, and
        // the parent's mode is kept. For example, maxWidth 300 with an EXACTLY 500 spec becomes
        // EXACTLY 300, while an AT_MOST 200 spec is left alone.
        if ( maxWidth > 0 && maxWidth < MeasureSpec.getSize(widthMeasureSpec) ) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec( maxWidth, MeasureSpec.getMode(widthMeasureSpec) );
        }
        
        if ( maxHeight > 0 && maxHeight < MeasureSpec.getSize(heightMeasureSpec) ) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec));
        }
        
        // The possibly reduced specs go to LinearLayout, so the children are laid out within the
        // capped size.
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }

}
