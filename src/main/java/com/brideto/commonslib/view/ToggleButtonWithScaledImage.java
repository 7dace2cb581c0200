/*
 * A scaled-image button that acts as a checkbox. setChecked swaps in the checked or unchecked
 * drawable and text, makes the text bold and underlined when checked, and adds state_checked to
 * the drawable state so selectors can react. The constructor installs the view's real click
 * listener. setOnClickListener only records a listener in clickListener.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.pepperm.cashbox.demo.R;

import app.pelsavio.ViewActionListener;

import app.log.StyleableAttrs;

import app.model.tse.BooleanCallback;
import app.model.tse.UIUtility;

public class ToggleButtonWithScaledImage extends ButtonWithScaledImage implements Checkable {

	public Drawable checkedDrawable;
	public Drawable uncheckedDrawable;
	
	public CharSequence textOn;
	public CharSequence textOff;
	
	public View.OnClickListener clickListener;
	public BooleanCallback checkedChangeListener;
	
	public ToggleButtonWithScaledImage(Context context, AttributeSet attrs) {
		// The same default style attribute and style are passed to the superclass and to the
		// attribute read below, so both work from one set of defaults.
		super(context, attrs, R.attr.toggleButtonWithScaledImageStyle,
				R.style.Local_Theme_Widget_ToggleButtonWithScaledImageStyle );
		
		TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs,
				StyleableAttrs.ToggleButtonWithScaledImage,
				R.attr.toggleButtonWithScaledImageStyle,
				R.style.Local_Theme_Widget_ToggleButtonWithScaledImageStyle);
		
		checkedDrawable = styledAttributes.getDrawable(2);
		uncheckedDrawable = styledAttributes.getDrawable(3);
		textOn = styledAttributes.getText(0);
		textOff = styledAttributes.getText(1);
		
		styledAttributes.recycle();
		
		// super is called because this class's setOnClickListener only stores the listener. This
		// is the listener the view itself calls.
		super.setOnClickListener(new ViewActionListener(19, this));
	}

	
	public boolean checked = false;
	public static final int[] CHECKED_STATE_SET = {
		android.R.attr.state_checked
	};

	@Override
	public final boolean isChecked() {
		return checked;
	}
	
	@Override
	public final int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so that mergeDrawableStates has room for state_checked.
		final int[] lDrawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(lDrawableState, CHECKED_STATE_SET);
		}
		return lDrawableState;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		if (checked) {
			if (checkedDrawable != null) {
				// The drawable and text are replaced only when set. A null value, such as an unset
				// attribute, keeps what is shown.
				setDrawableByPriority(checkedDrawable, null, null, null);
			}
			if (textOn != null) {
				// super.setText is used so that the stored on and off texts are not overwritten by
				// this class's setText.
				super.setText(textOn);
			}
			applyTypefaceStyle(null, Typeface.BOLD);
			setTextUnderline(true);
			setTextColor(UIUtility.getAttrColor(getContext(), R.attr.controlTextColorHighlight));

		}
		else {
			if (uncheckedDrawable != null) {
				setDrawableByPriority(uncheckedDrawable, null, null, null);
			}
			if (textOff != null) {
				super.setText(textOff);
			}
			applyTypefaceStyle(null, Typeface.NORMAL);
			setTextUnderline(false);
			setTextColor( UIUtility.getAttrColor(getContext(), R.attr.controlTextColorHighlight));
		}
		// Rebuilds the drawable state through onCreateDrawableState so that state_checked matches
		// the new value.
		refreshDrawableState();
	}

	@Override
	public final void toggle() {
		setChecked(!checked);
	}
	
	
	/**
	 * Only stores the callback; setChecked does not call it.
	 */
	public void setOnCheckedChangeListener(BooleanCallback checkedChangeListener) {
		this.checkedChangeListener = checkedChangeListener;
	}
	
	@Override
	public void setText(CharSequence text) {
		// Setting one text sets both labels, so a later setChecked keeps showing this text.
		this.textOn = text;
		this.textOff = text;
		super.setText(text);
	}
	
	@Override
	public void setText(int resid) {
		this.setText(getContext().getText(resid));
	}

	public void setTextOn(CharSequence text) {
		this.textOn = text;
	}
	
	public void setTextOff(CharSequence text) {
		this.textOff = text;
	}
	
	@Override
	public void setOnClickListener(OnClickListener listener) {
		clickListener = listener;
	}

	/**
	 * The new drawable appears from the next setChecked(true) call.
	 */
	public void setDrawableChecked(int drawableIdChecked) {
		checkedDrawable = UIUtility.getDrawable(getContext(), drawableIdChecked);
	}

	/**
	 * The new drawable appears from the next setChecked(false) call.
	 */
	public void setDrawableUnchecked(int drawableIdUnchecked) {
		uncheckedDrawable = UIUtility.getDrawable(getContext(), drawableIdUnchecked);
	}
	

}
