/*
 * A TextView that forces its compound drawables to a fixed pixel size and tints them with a colour
 * that follows the view's drawable state. Sizes come first from theme attributes and then from the
 * view's XML attributes. A size of zero or less leaves that dimension at the drawable's current
 * bound. Size changes and attribute reads pass the drawables through setCompoundDrawables, which
 * rescales them and then reapplies the tint, so size and tint stay in step with the drawables
 * shown.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.pepperm.cashbox.demo.R;

import app.log.StyleableAttrs;

import app.model.tse.UIUtility;

import report2.BaseTextView;

public class TextViewWithScaledImage extends BaseTextView {

	/**
	 * -1 means no scaled size in that direction, so setCompoundDrawables keeps the drawable's own
	 * bound.
	 */
	public int scaledWidth = -1;
	public int scaledHeight = -1;
	/**
	 * Null means no tint, and the colour filter is cleared.
	 */
	public ColorStateList drawableColor = null;

	public TextViewWithScaledImage(Context context) {
		super(context, null);
		loadDefaultSize();
	}

	public TextViewWithScaledImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadDefaultSize();
		readAttributes(attrs);
	}

	public TextViewWithScaledImage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadDefaultSize();
		readAttributes(attrs);
	}

	public void setDrawableColor(int color) {
		setDrawableColor(ColorStateList.valueOf(color));
	}

	public void setDrawableColor(ColorStateList color) {
		drawableColor = color;

		PorterDuffColorFilter filter = null;
		if (drawableColor != null) {
			// Picks the colour for the current state, such as pressed or disabled, and falls back
			// to black when the list has none for it.
			int colorForState = drawableColor.getColorForState(getDrawableState(), Color.BLACK);
			// SRC_ATOP paints the colour only over the drawable's opaque pixels, so its shape is
			// kept.
			filter = new PorterDuffColorFilter(colorForState, PorterDuff.Mode.SRC_ATOP);
		}
		setDrawableColorInternal(filter);
	}

	private void setDrawableColorInternal(ColorFilter filter) {
		Drawable[] compoundDrawables = getCompoundDrawables();
		for (int index = 0; index < compoundDrawables.length; index++) {
			if (compoundDrawables[index] != null) {
				// mutate() gives the drawable its own state, so the filter does not reach other
				// users of the same resource drawable.
				compoundDrawables[index].mutate().setColorFilter(filter);
				this.invalidateDrawable(compoundDrawables[index]);
			}
		}
	}

	@Override
	public final void drawableStateChanged() {
		super.drawableStateChanged();

		PorterDuffColorFilter filter = null;
		if (this.drawableColor != null) {
			int colorForState = drawableColor.getColorForState(getDrawableState(), Color.BLACK);
			filter = new PorterDuffColorFilter(colorForState, PorterDuff.Mode.SRC_ATOP);
		}
		setDrawableColorInternal(filter);
	}

	public final void loadDefaultSize() {
		scaledHeight = UIUtility.getAttrDimensionPixelSize(getContext(), R.attr.drawableHeight);
		scaledWidth = UIUtility.getAttrDimensionPixelSize(getContext(), R.attr.drawableWidth);
	}

	/**
	 * Runs after loadDefaultSize. A size missing from the XML reads as -1 and replaces the theme
	 * size.
	 */
	public final void readAttributes(AttributeSet attrs) {
		TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs,
				StyleableAttrs.TextViewWithScaledImage);

		scaledWidth = styledAttributes.getDimensionPixelSize(2, -1);
		scaledHeight = styledAttributes.getDimensionPixelSize(1, -1);
		drawableColor = styledAttributes.getColorStateList(0);

		styledAttributes.recycle();

		// Passing the current drawables back through setCompoundDrawables applies the new size and
		// tint to drawables that are already set.
		Drawable[] compoundDrawables = getCompoundDrawables();
		setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2],	compoundDrawables[3]);
	}

	public final void setScaledSize(int width, int height) {
		scaledHeight = height;
		scaledWidth = width;

		Drawable[] compoundDrawables = getCompoundDrawables();
		// Rescales only when at least one drawable is set.
		if (compoundDrawables[0] != null
				|| compoundDrawables[1] != null
				|| compoundDrawables[2] != null
				|| compoundDrawables[3] != null) {
			setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2],
					compoundDrawables[3]);
		}
	}

	@Override
	public final void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// A non-positive scaled size keeps the drawable's own bound in that direction
		if (scaledWidth > 0 || scaledHeight > 0) {
			if (left != null) {
				// The bounds' right and bottom serve as width and height. E.g. scaledWidth 48,
				// scaledHeight -1 and bounds 0,0,24,24 give 0,0,48,24.
				int localWidth = scaledWidth > 0 ? scaledWidth : left.getBounds().right;
				int localHeight = scaledHeight > 0 ? scaledHeight : left.getBounds().bottom;
				left.setBounds(0, 0, localWidth, localHeight);
			}
			if (top != null) {
				int localWidth = scaledWidth > 0 ? scaledWidth : top.getBounds().right;
				int localHeight = scaledHeight > 0 ? scaledHeight : top.getBounds().bottom;
				top.setBounds(0, 0, localWidth, localHeight);
			}
			if (right != null) {
				int localWidth = scaledWidth > 0 ? scaledWidth : right.getBounds().right;
				int localHeight = scaledHeight > 0 ? scaledHeight : right.getBounds().bottom;
				right.setBounds(0, 0, localWidth, localHeight);
			}
			if (bottom != null) {
				int localWidth = scaledWidth > 0 ? scaledWidth : bottom.getBounds().right;
				int localHeight = scaledHeight > 0 ? scaledHeight : bottom.getBounds().bottom;
				bottom.setBounds(0, 0, localWidth, localHeight);
			}
		}

		super.setCompoundDrawables(left, top, right, bottom);

		// New drawables carry no filter, so the current tint is applied again.
		setDrawableColor(drawableColor);
	}
}
