/*
 * A TextViewWithScaledImage styled through dialogTitleTextViewStyle whose compound drawables are
 * tinted with the text colors, so icons follow the text color in each state.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.util.AttributeSet;

import com.pepperm.cashbox.demo.R;

public class DialogTitleTextView extends TextViewWithScaledImage {

    public DialogTitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.dialogTitleTextViewStyle);
        setCompoundDrawableTintList(getTextColors());
    }

}
