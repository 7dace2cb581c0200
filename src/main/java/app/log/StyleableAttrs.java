package app.log;

import com.pepperm.cashbox.demo.R;

/**
 * The attribute sets of the project's own widgets, read with obtainStyledAttributes. The index of
 * an attribute in its array is the index the widget reads. obtainStyledAttributes needs each array
 * in ascending id order: framework attributes come first, and the app's attributes must be given
 * ascending ids in the order listed (declared in alphabetical order, which aapt follows).
 * Formats: helpText, labelText, labelTextDetail, prefixText, suffixText, outputFormat string;
 * maxValue, minValue, stepSize, numberOfDecimalPlaces integer; readonly, valueReadonly,
 * showLeadingZeros, showPlusMinusButtons, useBoldNumbers boolean; labelTextAlignment,
 * switchOrientation integer; labelTextColor, drawableColor color; labelTextSize, drawableHeight,
 * drawableWidth, titleHeight, layoutMaxHeight, layoutMaxWidth dimension; drawableChecked,
 * drawableUnchecked reference.
 */
public final class StyleableAttrs {

    private StyleableAttrs() {
    }

    public static final int[] boxWithLabel = {
            R.attr.helpText, R.attr.labelText};

    public static final int[] editTextWithLabel = {
            android.R.attr.inputType, R.attr.helpText, R.attr.labelText, R.attr.labelTextAlignment,
            R.attr.labelTextColor, R.attr.labelTextSize, R.attr.prefixText, R.attr.readonly, R.attr.suffixText};

    public static final int[] LINEAR_LAYOUT_WITH_MAX = {
            R.attr.layoutMaxHeight, R.attr.layoutMaxWidth};

    public static final int[] numberPickerAttrs = {
            android.R.attr.selectAllOnFocus, R.attr.helpText, R.attr.labelText, R.attr.maxValue, R.attr.minValue,
            R.attr.numberOfDecimalPlaces, R.attr.outputFormat, R.attr.prefixText, R.attr.readonly,
            R.attr.showLeadingZeros, R.attr.showPlusMinusButtons, R.attr.stepSize, R.attr.suffixText,
            R.attr.useBoldNumbers};

    public static final int[] numberSpinnerAttrs = {
            R.attr.maxValue, R.attr.minValue, R.attr.outputFormat, R.attr.showLeadingZeros, R.attr.stepSize,
            R.attr.valueReadonly};

    public static final int[] seekBarAttrs = {
            R.attr.labelText};

    public static final int[] switchAttrs = {
            android.R.attr.textAppearance, android.R.attr.textColor, R.attr.helpText, R.attr.labelText,
            R.attr.switchOrientation};

    public static final int[] TextViewWithScaledImage = {
            R.attr.drawableColor, R.attr.drawableHeight, R.attr.drawableWidth};

    public static final int[] titleTextViewAttrs = {
            R.attr.titleHeight};

    public static final int[] ToggleButtonWithScaledImage = {
            android.R.attr.textOn, android.R.attr.textOff, R.attr.drawableChecked, R.attr.drawableUnchecked};

    public static final int[] twoLabelButtonAttrs = {
            R.attr.labelText, R.attr.labelTextDetail};
}
