package app.report2;

import android.graphics.Typeface;

/**
 * The font state of a text view while its font loads: the font is applied only while enabled, in
 * the given style, and the last typeface is kept.
 */
public final class TextViewState {
    public boolean enabled;
    public Typeface typeface;
    public int style;
}
