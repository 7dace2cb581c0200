/*
 * Holds two fixed arrays of attribute ids for a custom button view. One array lists the button's
 * own attributes and the other lists text appearance attributes. Either array can be passed to
 * obtainStyledAttributes, and the TypedArray it returns keeps the array's order, so a value is
 * fetched by its slot.
 */
package styleable;

import com.pepperm.cashbox.demo.R;

/**
 * Attribute arrays read by ButtonWithScaledImage. The position of each attribute is the index the
 * view reads it under; slots the view does not read are marked as such.
 */
public final class Styleables {

    /**
     * Platform attributes fill slots 0 to 26 and the app's own drawable height, gravity, width and
     * measure attributes fill slots 27 to 30, 31 entries in all. Inserting or removing an entry
     * moves every later slot, so the indices the view reads with must shift too. An unread slot
     * such as 23 keeps the later entries in place.
     */
    public static final int[] STYLEABLE_BUTTON = {
            android.R.attr.enabled,               // 0
            android.R.attr.textAppearance,        // 1
            android.R.attr.textSize,              // 2
            android.R.attr.typeface,              // 3
            android.R.attr.textStyle,             // 4
            android.R.attr.textColor,             // 5
            android.R.attr.ellipsize,             // 6
            android.R.attr.text,                  // 7
            android.R.attr.maxLines,              // 8
            android.R.attr.drawableTop,           // 9
            android.R.attr.drawableBottom,        // 10
            android.R.attr.drawableLeft,          // 11
            android.R.attr.drawableRight,         // 12
            android.R.attr.drawablePadding,       // 13
            android.R.attr.lineSpacingExtra,      // 14
            android.R.attr.lineSpacingMultiplier, // 15
            android.R.attr.drawableStart,         // 16
            android.R.attr.drawableEnd,           // 17
            android.R.attr.fontFamily,            // 18
            android.R.attr.textAlignment,         // 19
            android.R.attr.breakStrategy,         // 20
            android.R.attr.hyphenationFrequency,  // 21
            android.R.attr.textFontWeight,        // 22
            android.R.attr.textLocale,            // 23, not read
            android.R.attr.drawable,              // 24
            android.R.attr.drawableTint,          // 25
            android.R.attr.drawableTintMode,      // 26
            R.attr.drawableHeight,                // 27
            R.attr.drawableGravity,               // 28
            R.attr.drawableWidth,                 // 29
            R.attr.drawableMeasureToText,         // 30
    };

    /**
     * Several attributes here also appear in STYLEABLE_BUTTON at other slots: textSize is 0 here
     * and 2 there, and textFontWeight is 15 here and 22 there. An index must therefore only be
     * used with the array it belongs to. The unread slots 4 to 9 keep fontFamily at 10.
     */
    public static final int[] STYLEABLE_TEXT_APPEARANCE = {
            android.R.attr.textSize,              // 0
            android.R.attr.typeface,              // 1
            android.R.attr.textStyle,             // 2
            android.R.attr.textColor,             // 3
            android.R.attr.textColorHighlight,    // 4, not read
            android.R.attr.textColorHint,         // 5, not read
            android.R.attr.textColorLink,         // 6, not read
            android.R.attr.shadowColor,           // 7, not read
            android.R.attr.shadowDx,              // 8, not read
            android.R.attr.shadowDy,              // 9, not read
            android.R.attr.fontFamily,            // 10
            android.R.attr.letterSpacing,         // 11
            android.R.attr.fontFeatureSettings,   // 12
            android.R.attr.fontVariationSettings, // 13
            android.R.attr.fallbackLineSpacing,   // 14, not read
            android.R.attr.textFontWeight,        // 15
    };

    /**
     * Private, because the class only holds constants and has no instances.
     */
    private Styleables() {
    }
}
