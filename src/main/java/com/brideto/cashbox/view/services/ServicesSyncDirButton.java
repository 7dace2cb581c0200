/*
 * Builds a composite row of two toggle buttons, up and down, next to a title and a line of
 * direction text. The two toggles together encode a direction state from 0 to 3. Each setter that
 * changes a toggle calls updateDirectionText, so the text follows the state. A click listener
 * passed to setOnClickListener is stored, and each toggle gets a DirButtonClickListener carrying
 * this view and code 0 for up or 1 for down.
 */
package com.brideto.cashbox.view.services;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.tse.UIUtility;
import app.resources.styles.StyleAttrIds;
import app.services.account.DirButtonClickListener;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

public class ServicesSyncDirButton extends LinearLayout {
    public static final int DEFAULT_FLAG = 0;
    public final ToggleButtonWithScaledImage downButton;
    public final TextView productsTextView;
    public final TextView directionTextView;
    public final ToggleButtonWithScaledImage upButton;
    public View.OnClickListener onClickListener;


    public ServicesSyncDirButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, DEFAULT_FLAG);

        // The sizes are converted from dp to pixels: the icons are 15 by 20 dp and each toggle is
        // 20 dp wide.
        int iconWidthPx = UIUtility.dpToPxWithContext(context, 15);
        int iconHeightPx = UIUtility.dpToPxWithContext(context, 20);
        int layoutWidthPx = UIUtility.dpToPxWithContext(context, 20);
        UIUtility.dpToPxWithContext(context, 25);
        // 0 is a horizontal orientation. The single LayoutParams of 20 dp width and -1 (match
        // parent) height is shared by both toggles.
        setOrientation(0);
        LayoutParams layoutParams = new LayoutParams(layoutWidthPx, -1);
        this.upButton = new ToggleButtonWithScaledImage(context, (AttributeSet) null);
        this.upButton.setLayoutParams(layoutParams);
        this.upButton.setDrawableChecked(R.drawable.networksync_up_on);
        this.upButton.setDrawableUnchecked(R.drawable.networksync_up_off);
        this.upButton.setDrawableSize(iconWidthPx, iconHeightPx);
        this.upButton.setEnabled(true);
        this.upButton.setChecked(false);
        addView(this.upButton);
        this.downButton = new ToggleButtonWithScaledImage(context, (AttributeSet) null);
        this.downButton.setLayoutParams(layoutParams);
        this.downButton.setDrawableChecked(R.drawable.networksync_down_on);
        this.downButton.setDrawableUnchecked(R.drawable.networksync_down_off);
        this.downButton.setDrawableSize(iconWidthPx, iconHeightPx);
        this.downButton.setEnabled(true);
        this.downButton.setChecked(false);
        addView(this.downButton);
        LinearLayout linearLayout = new LinearLayout(context);
        // The inner column is vertical (1), with a 10 pixel left padding that separates the two
        // text lines from the toggles.
        linearLayout.setOrientation(1);
        linearLayout.setPadding(10, 0, 0, 0);
        this.productsTextView = new TextView(context);
        this.productsTextView.setText(R.string.lbl_servicesSyncProducts);
        this.productsTextView.setSingleLine();
        this.productsTextView.setMaxLines(1);
        this.productsTextView.setTextSize(18.0f);
        linearLayout.addView(this.productsTextView);
        this.directionTextView = new TextView(context);
        this.directionTextView.setText(R.string.lbl_servicesSyncDirNone);
        this.directionTextView.setTextSize(12.0f);
        this.directionTextView.setTextColor(getResources().getColor(R.color.my_grey4_medium));
        linearLayout.addView(this.directionTextView);
        addView(linearLayout);
        // When the view comes from XML, the title is replaced by the resource in styled attribute
        // 0. If that attribute is absent, lbl_emptyDummyString is used rather than the default
        // products label. The TypedArray is recycled after the read.
        if (attributeSet != null) {
            TypedArray typedArrayObtainStyledAttributes = context.obtainStyledAttributes(attributeSet, StyleAttrIds.attrIdsSingleAlt);
            this.productsTextView.setText(typedArrayObtainStyledAttributes.getResourceId(0, R.string.lbl_emptyDummyString));
            typedArrayObtainStyledAttributes.recycle();
        }
    }


    // 0 = none, 1 = down only, 2 = up only, 3 = both directions.
    public final int getDirectionState() {
        if (this.upButton.checked && !this.downButton.checked) {
            return 2;
        }
        if (!this.upButton.checked && this.downButton.checked) {
            return 1;
        }
        if (this.upButton.checked && this.downButton.checked) {
            return 3;
        }
        return 0;
    }

    public final void setDownChecked(boolean state) {
        this.downButton.setChecked(state);
        updateDirectionText();
    }

    /**
     * 1 checks down only, 2 checks up only, 3 checks both, and any other value, including 0 or one
     * out of range, clears both. The text is refreshed afterwards.
     */
    public final void setDirectionState(int direction) {
        ToggleButtonWithScaledImage down = this.downButton;
        ToggleButtonWithScaledImage up = this.upButton;
        if (direction != 1) {
            if (direction != 2) {
                if (direction != 3) {
                    up.setChecked(false);
                    down.setChecked(false);
                } else {
                    up.setChecked(true);
                    down.setChecked(true);
                }
            } else {
                up.setChecked(true);
                down.setChecked(false);
            }
        } else {
            up.setChecked(false);
            down.setChecked(true);
        }
        updateDirectionText();
    }

    public final void setUpChecked(boolean state) {
        this.upButton.setChecked(state);
        updateDirectionText();
    }

    /**
     * Maps the state from getDirectionState to a label; state 0 falls to the default branch.
     */
    public final void updateDirectionText() {
        switch (getDirectionState()) {
            case 1:
                this.directionTextView.setText(R.string.lbl_servicesSyncDirDown);
                return;
            case 2:
                this.directionTextView.setText(R.string.lbl_servicesSyncDirUp);
                return;
            case 3:
                this.directionTextView.setText(R.string.lbl_servicesSyncDirBoth);
                return;
            default:
                this.directionTextView.setText( R.string.lbl_servicesSyncDirNone);
                return;
        }
    }

    public void setDownEnabled(boolean enabled) {
        this.downButton.setEnabled(enabled);
    }


    @Override
    public void setEnabled(boolean enabled) {
        setUpEnabled(enabled);
        setDownEnabled(enabled);
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        this.upButton.setOnClickListener(new DirButtonClickListener(this, 0));
        this.downButton.setOnClickListener(new DirButtonClickListener(this, 1));
    }

    public void setText(int resid) {
        this.productsTextView.setText(resid);
    }

    /**
     * Overwrites the direction text directly; the next updateDirectionText replaces it again.
     */
    public void setTextSmall(int resid) {
        this.directionTextView.setText(resid);
    }

    public void setUpEnabled(boolean enabled) {
        this.upButton.setEnabled(enabled);
    }
}
