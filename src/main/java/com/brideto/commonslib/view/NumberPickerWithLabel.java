/*
 * Builds a labeled numeric input from an inflated layout: an edit field holding the unsigned
 * digits, a separate view holding the minus sign, and an optional prefix, suffix, help icon and
 * auto-repeating step buttons. Values go in through setValue, which clamps to minValue/maxValue,
 * takes the sign from getSignText and formats the magnitude with formatValue. They come out
 * through parseValue, which rebuilds the signed number from both views, rounds it and clamps it
 * again. Readonly mode, the dirty flag and the value listener are shared state that setters and
 * getters adjust as they run. Set decimal places and the output format before setMaxValue, because
 * the zero-padding width is computed only there.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pepperm.cashbox.demo.R;

import app.selection.ActivityFocusHandler;

import app.log.StyleableAttrs;

import app.files2.Utility;

import app.model.tse.NumberPickerClickListener;
import app.model.tse.ViewLongClickListener;
import app.model.tse.EmptyActionModeCallback;
import app.model.tse.NumberPickerInputFilter;
import app.model.tse.ValueChangeListener;

import java.text.DecimalFormat;
import java.util.Objects;
import java.util.regex.Pattern;

public class NumberPickerWithLabel extends ConstraintLayout {
    public static final String commaString = String.valueOf(',');
    public static final Pattern commaPattern = Pattern.compile(String.valueOf(','));

    /**
     * When true the children are disabled but the container stays enabled and focusable; see
     * setReadonly.
     */
    public boolean readonly;

    public final TextView labelView;
    public final View helpImageView;
    public final TextView prefixView;
    public final TextView decimalSignView;
    public final NumberPickerEditText valueEditText;
    public final TextView suffixView;
    public final ButtonAutoRepeat incrementButton;
    public final ButtonAutoRepeat decrementButton;

    public int maxValue, minValue;
    /**
     * Character count of maxValue as formatted by setMaxValue; formatValue pads shorter text with
     * leading zeros up to this width.
     */
    public int maxValueLength;
    public int stepSize;
    public int decimalPlaces;
    public boolean padWithZeros;
    public boolean boldNumbers;
    /**
     * Kept non-null by setOutputFormatter, which substitutes the shared default for null.
     */
    @NonNull
    public DecimalFormat outputFormat = Utility.upToSixDecimalsFormat;
    public boolean reverseNegativeValues;
    @Nullable
    public CharSequence label, helpText;

    public ValueChangeListener valueChangedListener;
    public OnFocusChangeListener focusChangeListener = null;

    public boolean negativeAllowed = false;
    public boolean keepDecimalSignOnEmpty = false;
    public boolean allowNull = false;
    public boolean limitsEnabled = true;
    public boolean ignoreTextChange = false;
    /**
     * Cleared by the getters and setters when their resetDirtyFlag argument is true.
     */
    public boolean dirty = false;
    public boolean suppressFocus = false;
    public boolean suppressFormat = false;

    public NumberPickerWithLabel(Context context, AttributeSet attributeSet) {
        // The layout is inflated into this view, so every findViewById lookup below depends on the
        // inflate call coming first.
        super(context, attributeSet, R.attr.numberPickerWithLabelStyle);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.fragment_numberpicker, this, true);

        this.readonly = false;
        this.stepSize = 1;
        this.decimalPlaces = 0;
        this.label = "";
        this.reverseNegativeValues = false;
        this.helpText = "";

        this.labelView = findViewById(R.id.labelTextView);
        this.helpImageView = findViewById(R.id.helpImageView);
        this.prefixView = findViewById(R.id.prefixTextView);
        this.decimalSignView = findViewById(R.id.decimalSignTextView);
        this.valueEditText = findViewById(R.id.valueTextView);
        this.suffixView = findViewById(R.id.suffixTextView);
        this.incrementButton = findViewById(R.id.incrementBtn);
        this.decrementButton = findViewById(R.id.decrementBtn);

        setBackgroundResource(R.drawable.background_field_with_label);

        helpImageView.setOnClickListener(new NumberPickerClickListener(this, 0));
        decimalSignView.setText("");
        decimalSignView.setHintTextColor(valueEditText.getHintTextColors());
        valueEditText.setCursorVisible(false);
        valueEditText.setFilters(new InputFilter[] { new NumberPickerInputFilter(this) });
        valueEditText.addTextChangedListener(new NumberPickerTextWatcher(this));
        valueEditText.setOnKeyListener(new NumberPickerKeyListener(this));
        valueEditText.setOnFocusChangeListener(new ActivityFocusHandler(1, this));
        valueEditText.setOnClickListener(new NumberPickerClickListener(this, 1));
        valueEditText.setOnLongClickListener(new ViewLongClickListener(this, 0));
        valueEditText.setCustomSelectionActionModeCallback(new EmptyActionModeCallback());
        incrementButton.setOnAutoRepeatClickListener(new NumberPickerClickListener(this, 2));
        decrementButton.setOnAutoRepeatClickListener(new NumberPickerClickListener(this, 3));

        // read own attributes
        TypedArray a = getContext().obtainStyledAttributes(attributeSet, StyleableAttrs.numberPickerAttrs);
        // Attributes are read by index into StyleableAttrs.numberPickerAttrs, so each index must
        // match the order of that array.
        readonly = a.getBoolean(8, false);
        setLabel(a.getText(2));
        setPrefixText(a.getText(7));
        setSuffixText(a.getText(12));
        setHelpText(a.getText(1));
        // This runs while decimalPlaces is still 0 and outputFormat is the default, so
        // maxValueLength is the width of maxValue with no decimals;
        // setNumberOfAllowedDecimalPlaces below does not recompute it.
        setMaxValue(a.getInt(3, Integer.MAX_VALUE));
        setMinValue(a.getInt(4, 0));
        setStepSize(a.getInt(11, 1));
        setNumberOfAllowedDecimalPlaces(a.getInt(5, 0));
        padWithZeros = a.getBoolean(9, false);
        boldNumbers = a.getBoolean(13, false);
        setButtonsVisible(a.getBoolean(10, true));
        setSelectAllOnFocus(a.getBoolean(0, true));
        a.recycle();
        setClickable(true);

        // set final internal options
        setOutputFormatter(outputFormat);

        // Called last so the enabled, focus and click arrangement is applied to children that
        // already exist.
        setReadonly(readonly);
    }

    /**
     * Edit field used inside the picker; it redirects focus clearing and pins the cursor to the
     * end after key input.
     */
    public static class NumberPickerEditText extends EditTextImproved {
        public NumberPickerEditText(Context context, AttributeSet attr) {
            super(context, attr);
        }

        /**
         * Walks up the ancestors to the first NumberPickerWithLabel and returns that picker's
         * parent. It returns null if no picker is found or if the picker's parent is not a
         * ViewGroup.
         */
        @Nullable
        private ViewGroup getParentOfNumberPickerWithLabel() {
            ViewParent parent = getParent();
            while(parent instanceof ViewGroup) {
                if(parent instanceof NumberPickerWithLabel) {
                    parent = parent.getParent();
                    if(parent instanceof ViewGroup) {
                        return (ViewGroup)parent;
                    }
                    else {
                        return null;
                    }
                }
                parent = parent.getParent();
            }
            return null;
        }

        @Override
        public final void clearFocus() {
            // hand the focus to the view containing the NumberPickerWithLabel instead of clearing it
            final ViewGroup parentOfNumberPickerWithLabel = getParentOfNumberPickerWithLabel();
            // With no enclosing picker parent, it falls back to the normal clear.
            if(parentOfNumberPickerWithLabel == null) {
                super.clearFocus();
            }
            else {
                parentOfNumberPickerWithLabel.requestFocus();
            }
        }

        @Override
        public final boolean dispatchKeyEvent(KeyEvent event) {
            // The result of the normal dispatch is returned unchanged; the selection is moved only
            // afterwards.
            final boolean result = super.dispatchKeyEvent(event);
            if (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                // keep the cursor at the end of the text
                this.setSelection(this.length());
            }
            return result;
        }
    }

    /**
     * Depth-first, this sets every descendant but not vg itself, so callers set the container
     * separately.
     */
    public static void setEnabledRecursive(@NonNull ViewGroup vg, boolean enabled) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setEnabledRecursive((ViewGroup) child, enabled);
            }
        }
    }
    public int getMaxValue() {
        return maxValue;
    }
    public int getMinValue() {
        return minValue;
    }

    /**
     * The sign is decided on the clamped value, so a value below minValue uses minValue's sign.
     * Example: with minValue -10, -3 gives "-"; with minValue 0, -3 clamps to 0 and gives "".
     */
    @NonNull
    public final String getSignText(double value) {
        if(negativeAllowed) {
            double effectiveValue = Math.min(Math.max(value, minValue), maxValue);
            if(effectiveValue < 0) {
                return "-";
            }
        }
        return "";
    }

    /**
     * With negativeAllowed the magnitude is formatted and the sign is left to getSignText. Example
     * of padding: if maxValueLength is 3 and the formatted text is "7", two zeros are inserted in
     * front, giving "007"; text that is already as long as maxValueLength or longer is left as it
     * is.
     */
    @NonNull
    public final String formatValue(double value) {
        double effectiveValue = Math.min(Math.max(value, minValue), maxValue);
        if(negativeAllowed) {
            effectiveValue = Math.abs(effectiveValue);
        }
        if(padWithZeros) {
            final StringBuilder sb = new StringBuilder(Utility.formatRounded(effectiveValue, decimalPlaces, outputFormat));
            for(int i = maxValueLength - sb.length(); i > 0; i--) {
                sb.insert(0, "0");
            }
            return sb.toString();
        }
        else {
            return Utility.formatRounded(effectiveValue, decimalPlaces, outputFormat);
        }
    }

    /**
     * The steps run in this order: parse the text, apply the "-" from the sign view, force the
     * value positive when minValue is not negative, round, then clamp. Example: text "-5.7",
     * minValue 0, maxValue 100, no decimals gives abs 5.7, floor 5, clamp 5. With limitsEnabled
     * false the rounded value is returned without clamping.
     */
    public final double parseValue(boolean resetDirtyFlag) {
        if(resetDirtyFlag) {
            dirty = false;
        }
        double value = Utility.parseDoubleLocale(valueEditText.getText().toString(), 0.0);
        if(negativeAllowed) {
            if(decimalSignView.getText().equals("-")) {
                value = - value;
            }
        }
        if(minValue >= 0) {
            value = Math.abs(value);
        }
        // With no decimals, floor truncates toward negative infinity, so -2.5 becomes -3 rather
        // than -2.
        if(decimalPlaces == 0) {
            value = Math.floor(value);
        }
        else {
            value = Utility.roundTo(value, decimalPlaces);
        }
        if (!limitsEnabled) {
            return value;
        }
        // If minValue is greater than maxValue, this expression always returns maxValue.
        return Math.min(Math.max(value, minValue), maxValue);
    }

    public final double getValue(boolean resetDirtyFlag) {
        return parseValue(resetDirtyFlag);
    }

    public final double getDoubleValue(boolean resetDirtyFlag) {
        return parseValue(resetDirtyFlag);
    }

    public final double getNumber(boolean resetDirtyFlag) {
        return parseValue(resetDirtyFlag);
    }

    public final void setAllowManualInput(boolean allowManualInput) {
        setSoftInputSuppressed(!allowManualInput);
    }

    public final void selectValue(double value, boolean notifyListeners, boolean resetDirtyFlag) {
        setValue(value, notifyListeners, resetDirtyFlag);
    }

    /**
     * Empty text is reported as null instead of being parsed. parseValue would turn it into a
     * number, so callers that accept a missing value need this method.
     */
    @Nullable
    public final Double getValueOrNull(boolean resetDirtyFlag) {
        if(valueEditText.length() == 0) {
            if(resetDirtyFlag) {
                dirty = false;
            }
            return null;
        }
        else {
            return parseValue(resetDirtyFlag);
        }
    }

    /**
     * Both the field's own flag and the platform setting are set, so the keyboard stays hidden on
     * focus and wherever the field checks keyboardSuppressed.
     */
    public final void setSoftInputSuppressed(boolean suppressSoftInputKeyboard) {
        valueEditText.keyboardSuppressed = suppressSoftInputKeyboard;
        valueEditText.setShowSoftInputOnFocus(! suppressSoftInputKeyboard);
    }

    @Override
    public final boolean performClick() {
        // A click on the container is forwarded to the field: focus it, show the keyboard if
        // needed, click it, then select the whole text so typing replaces it.
        if(valueEditText.isEnabled()) {
            valueEditText.requestFocus();
            valueEditText.showSoftInputIfNeeded();
            boolean result = valueEditText.performClick();
            valueEditText.setSelection(0, valueEditText.length());
            return result;
        }
        else {
            return super.performClick();
        }
    }

    /**
     * The value is formatted from the clamped input. The listener is notified with a value
     * re-parsed from the new text, so it sees the rounding and clamping that were applied rather
     * than the raw argument.
     */
    public final void setValue(double value, boolean notifyListeners, boolean resetDirtyFlag) {
        // ignore value-changes of valueEditText during setText as we do notify listeners on our own!
        final ValueChangeListener tempValueChangeListener = this.valueChangedListener;
        this.valueChangedListener = null;

        final String desiredSignText = getSignText(value);
        final String desiredValueText = formatValue(value);

        decimalSignView.setText(desiredSignText);
        // The selection is read before setText replaces the text. A collapsed cursor is moved to
        // the end of the new text, while a range selection becomes a selection of the whole new
        // text.
        final int start = valueEditText.getSelectionStart();
        final int end = valueEditText.getSelectionEnd();
        valueEditText.setText(desiredValueText);
        if(start == end) {
            valueEditText.setSelection(valueEditText.length());
        }
        else {
            valueEditText.selectAll();
        }

        if(resetDirtyFlag) {
            dirty = false;
        }

        // The listener is restored before the notification, so a listener that calls setValue
        // again works with the normal listener in place.
        this.valueChangedListener = tempValueChangeListener;
        if(notifyListeners && tempValueChangeListener != null) {
            tempValueChangeListener.onValueChanged(this, parseValue(false));
        }
    }

    /**
     * Null clears the text without touching the sign view or notifying listeners. Non-null values
     * go through setValue with notification turned off.
     */
    public final void setNullableValue(@Nullable Double value, boolean resetDirtyFlag) {
        if(value == null) {
            if(resetDirtyFlag) {
                dirty = false;
            }
            // ignoreTextChange is forced to false only while the text is cleared, then set back to
            // its earlier value.
            boolean ignoreTextChangeBackup = ignoreTextChange;
            ignoreTextChange = false;
            valueEditText.setText("");
            ignoreTextChange = ignoreTextChangeBackup;
        }
        else {
            setValue(value, false, resetDirtyFlag);
        }
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    public void setNullValueAllowed(boolean allowNull) {
        setAllowNull(allowNull);
    }

    public void setLimitsEnabled(boolean limitsEnabled) {
        this.limitsEnabled = limitsEnabled;
    }

    /**
     * Children are changed first, then the container. Enabling re-applies readonly because the
     * recursive call has just enabled every child. Disabling needs no follow-up, since setReadonly
     * returns early when the view is disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        setEnabledRecursive(this, enabled);
        super.setEnabled(enabled);
        if(enabled) {
            setReadonly(readonly);
        }
    }

    public void setHelpText(@Nullable CharSequence helpText) {
        this.helpText = helpText;

        if(helpText == null || helpText.length() == 0) {
            helpImageView.setVisibility(View.GONE);
        }
        else {
            helpImageView.setVisibility(View.VISIBLE);
        }
    }

    public void setHint(CharSequence helpText) {
        valueEditText.setHint(helpText);
    }

    /**
     * Uses the same sign and format rules as setValue, but as hints, which show only while the
     * field is empty.
     */
    public void setHintNumber(double value) {
        final String desiredSignText = getSignText(value);
        final String desiredValueText = formatValue(value);

        decimalSignView.setHint(desiredSignText);
        valueEditText.setHint(desiredValueText);
    }

    public void setKeepDecimalSignInExtraFieldOnEmpty(boolean keepSignOnEmpty) {
        this.keepDecimalSignOnEmpty = keepSignOnEmpty;
    }

    public void setLabel(@Nullable CharSequence label) {
        this.label = label;
        labelView.setText(label);
        if(label == null || label.length() == 0) {
            labelView.setVisibility(View.GONE);
        }
        else {
            labelView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The width is computed with the current decimalPlaces and outputFormat, so set those first to
     * get the padding you want.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        this.maxValueLength = Utility.formatRounded((double)maxValue, decimalPlaces, outputFormat).length();
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setNumberOfAllowedDecimalPlaces(int numberOfAllowedDecimalPlaces) {
        this.decimalPlaces = numberOfAllowedDecimalPlaces;
    }

    public void setNumbersBold(boolean boldNumbers) {
        if(boldNumbers) {
            valueEditText.setTypeface(null, Typeface.BOLD);
        }
        else {
            valueEditText.setTypeface(null, Typeface.NORMAL);
        }
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        valueEditText.setOnEditorActionListener(listener);
    }

    /**
     * The listener is kept in a field and not handed to View, so the layout itself never calls it.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    public void setOnValueChangedListener(@Nullable ValueChangeListener listener) {
        this.valueChangedListener = listener;
    }

    /**
     * Null selects Utility.upToSixDecimalsFormat, which keeps outputFormat non-null.
     * maxValueLength keeps its old width until setMaxValue runs again.
     */
    public void setOutputFormatter(@Nullable DecimalFormat outputFormat) {
        DecimalFormat defaultFormat = Utility.upToSixDecimalsFormat;
        if(outputFormat == null) {
            Objects.requireNonNull(defaultFormat, "defaultObj");
            outputFormat = defaultFormat;
        }
        this.outputFormat = outputFormat;
    }

    public void setPrefixText(CharSequence text) {
        prefixView.setText(text);
    }
    public void setPrefixTextColor(@ColorInt int color) {
        prefixView.setTextColor(color);
    }
    public void setPrefixTextSize(float size) {
        prefixView.setTextSize(size);
    }

    /**
     * The flag is stored even while disabled, so the next setEnabled(true) applies it.
     */
    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
        if(! isEnabled()) {
            return;
        }

        // In readonly mode the container stays enabled and focusable by key, but not in touch
        // mode, while the children are disabled. Clearing the field's focus goes through the
        // override, which hands focus to the picker's parent.
        if(readonly) {
            super.setEnabled(true);
            setAddStatesFromChildren(false);
            setEnabledRecursive(this, false);
            labelView.setEnabled(true); // label is anyway disabled, so re-enable it
            valueEditText.setClickable(false);
            valueEditText.setLongClickable(false);
            setFocusable(true);
            setFocusableInTouchMode(false);
            valueEditText.clearFocus();
        }
        else {
            // In editable mode the container takes its drawable state from its children and is not
            // focusable, so focus goes to the edit field.
            setEnabledRecursive(this, true);
            setAddStatesFromChildren(true);
            setFocusable(false);
            setFocusableInTouchMode(false);
            valueEditText.setClickable(true);
            valueEditText.setLongClickable(true);
        }
    }

    public void setReverseLogicForNegativeValues(boolean reverseNegativeValues) {
        this.reverseNegativeValues = reverseNegativeValues;
    }

    public void setSelectAllOnFocus(boolean selectAllOnFocus) {
        valueEditText.setSelectAllOnFocus(selectAllOnFocus);
    }

    public void setSelected(int pos) {
        valueEditText.setSelection(pos);
    }

    public void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }

    /**
     * Only the strike-through bit is set or cleared; the other paint flags stay as they were.
     */
    public void setStrikeThroughLabel(boolean strikeThroughLabel) {
        Paint paint = labelView.getPaint();
        if(strikeThroughLabel) {
            paint.setFlags(paint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else {
            paint.setFlags(paint.getFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        }
    }

    public void setSuffixText(CharSequence text) {
        suffixView.setText(text);
    }
    public void setSuffixTextSize(float size) {
        suffixView.setTextSize(size);
    }

    public void setTextSize(float size) {
        valueEditText.setTextSize(size);
    }

    public final void setButtonsVisible(boolean visible) {
        if(visible) {
            incrementButton.setVisibility(View.VISIBLE);
            decrementButton.setVisibility(View.VISIBLE);
        }
        else {
            incrementButton.setVisibility(View.GONE);
            decrementButton.setVisibility(View.GONE);
        }
    }
}
