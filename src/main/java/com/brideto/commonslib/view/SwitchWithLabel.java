/*
 * Combines a SwitchCompat with a label and an optional help icon, in a vertical or horizontal
 * layout chosen from XML. setChecked and state restoration set notifyListeners to false while the
 * switch changes and back to true afterwards. A ToggleCheckedListener handles the switch's
 * changes, and the caller's listener is stored in checkedChangeListener. The dirty flag is cleared
 * by the getters and setters when they are asked to reset it.
 */
package com.brideto.commonslib.view;

import app.pelsavio.ViewActionListener;
import app.pelsavio.ActionClickListener;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.pepperm.cashbox.demo.R;

import app.ui.usergroups.ToggleCheckedListener;

import app.log.StyleableAttrs;

/**
* A SwitchCompat view combined with a label text view.
*/
public class SwitchWithLabel extends LinearLayout {
    public static final int DEFAULT_ORIENTATION;

    static {
        DEFAULT_ORIENTATION = 0;
    }
   
   public final SwitchCompat switchView;
   public final TextView labelView;
   public CompoundButton.OnCheckedChangeListener checkedChangeListener = null;
   public boolean dirty = false;
   public boolean notifyListeners = true;

   public SwitchWithLabel(Context context, @Nullable AttributeSet attrs) {
      super(context, attrs, R.attr.switchWithLabelStyle, R.style.Local_Theme_Widget_SwitchWithLabelStyle);

      this.setBaselineAligned(false);
      // 1 = vertical layout, 2 = horizontal layout
      int orientation = 1;

      int textAppearanceResource = 0;
      CharSequence labelText = null;
      CharSequence helpText = null;

      ColorStateList textColor = null;
      // With no attribute set at all, the vertical layout is used. If attributes exist but index 4
      // is missing, the getInt default of 1 is non-zero, so the horizontal layout is chosen.
      if (attrs != null) {
         final TypedArray arr = getContext().obtainStyledAttributes(attrs,
               StyleableAttrs.switchAttrs, R.attr.switchWithLabelStyle, R.style.Local_Theme_Widget_SwitchWithLabelStyle);
         
         if (arr.getInt(4, 1) != 0) {
            orientation = 2;
         } else {
            orientation = 1;
         }
         
         textAppearanceResource = arr.getResourceId(0, 0);
         textColor = arr.getColorStateList(1);
         labelText = arr.getText(3);
         helpText = arr.getText(2);
         arr.recycle();
      }
      
      // The inflated layout file and the LinearLayout orientation are both chosen from the same
      // orientation value, so they always agree.
      final int layoutOrientation;
      if (orientation == 1) {
         layoutOrientation = VERTICAL;
      } else {
         layoutOrientation = HORIZONTAL;
      }
      this.setOrientation(layoutOrientation);

      final LayoutInflater inflater = LayoutInflater.from(context);
      if (orientation == 2) {
         inflater.inflate(R.layout.fragment_switch_with_label_horizontal, this, true);
      } else {
         inflater.inflate(R.layout.fragment_switch_with_label_vertical, this, true);
      }

      this.switchView = findViewById(R.id.switchView);
      this.labelView = findViewById(R.id.labelTextView);
      final View helpImageView = findViewById(R.id.helpImageView);

      if (textAppearanceResource != 0) {
         labelView.setTextAppearance(textAppearanceResource);
      }
      if (textColor != null) {
         labelView.setTextColor(textColor);
      }

      setLabel(labelText);
      // The help icon is shown and given a click listener only when the help text is non-empty;
      // otherwise it is removed from the layout.
      if (helpText == null || helpText.length() <= 0) {
         helpImageView.setVisibility(GONE);
      } else {
         helpImageView.setOnClickListener(new ActionClickListener(this, helpText, 4));
         helpImageView.setVisibility(VISIBLE);
      }

      switchView.setOnCheckedChangeListener(new ToggleCheckedListener(1, this));
      // The container has its own click listener, so the whole row reacts to clicks as well as the
      // switch itself.
      setOnClickListener(new ViewActionListener(17, this));
   }

   public final boolean isChecked(boolean resetDirtyFlag) {
      if(resetDirtyFlag) {
         this.dirty = false;
      }
      return switchView.isChecked();
   }
   public final boolean getValue(boolean resetDirtyFlag) {
      return isChecked(resetDirtyFlag);
   }

   public final void setCheckedState(boolean isChecked, boolean resetDirtyFlag) {
      setChecked(isChecked, resetDirtyFlag);
   }

   public final void setValue(boolean isChecked, boolean resetDirtyFlag) {
      setChecked(isChecked, resetDirtyFlag);
   }

   /**
    * notifyListeners is true afterwards, whatever its value was before the call. The dirty flag is
    * cleared before the switch changes.
    */
   public final void setChecked(boolean isChecked, boolean resetDirtyFlag) {
      if(resetDirtyFlag) {
         this.dirty = false;
      }
      this.notifyListeners = false;
      switchView.setChecked(isChecked);
      this.notifyListeners = true;
   }
   
   @Override
   public final void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
      // Restoring saved state can change the switch, so notifyListeners is held false for the
      // whole restore and set back to true afterwards.
      notifyListeners = false;
      super.dispatchRestoreInstanceState(container);
      notifyListeners = true;
   }
   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      switchView.setEnabled(enabled);
      labelView.setEnabled(enabled);
      // Making the container non-clickable stops its row click listener from firing while the
      // switch is disabled.
      setClickable(enabled);
   }

   public void setLabel(CharSequence label) {
      labelView.setText(label);
   }

   public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
      this.checkedChangeListener = listener;
   }

   public void setTextAppearance(int resId) {
      this.labelView.setTextAppearance(resId);
   }
}
