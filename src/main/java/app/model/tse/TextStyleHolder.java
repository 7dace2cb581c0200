package app.model.tse;

import android.content.res.ColorStateList;
import android.graphics.Typeface;

/**
 * Mutable holder for text styling values read before applying them.
 */
public final class TextStyleHolder {
    public int inputType;
    public String labelText;
    public Typeface typeface;
    public float letterSpacing;
    public String hintText;
    public int minWidth;
    public boolean italic;
    public ColorStateList textColors;
    public boolean bold;
    public String fontName;
    public int alignment;
    public int gravity;

    // The text appearance of a view as read from its attributes: colour, size (-1 unset),
    // typeface by index (-1 unset) or family, style, weight (-1 unset), letter spacing and
    // font settings.
    public ColorStateList textColor = null;
    public int textSize = -1;
    public int typefaceIndex = -1;
    public String fontFamily = null;
    public boolean fontFamilyExplicit = false;
    public Typeface fontTypeface = null;
    public int textStyle = 0;
    public int fontWeight = -1;
    public boolean hasLetterSpacing = false;
    public String fontFeatureSettings = null;
    public String fontVariationSettings = null;

    /**
     * gravity, minWidth and inputType start at -1, not 0, so an explicit 0 can be told apart.
     * Reference fields start null.
     */
    public TextStyleHolder() {
        this.textColors = null;
        this.gravity = -1;
        this.fontName = null;
        this.typeface = null;
        this.bold = false;
        this.minWidth = -1;
        this.alignment = 0;
        this.inputType = -1;
        this.italic = false;
        this.letterSpacing = 0.0f;
        this.hintText = null;
        this.labelText = null;
    }
}
