package typeface;

import android.content.Context;
import android.graphics.Typeface;

import fonts.FontInfo;

/** Makes typefaces from the font files that a font provider answered with. */
public final class TypefaceCompat {

    public static final TypefaceCompat impl = new TypefaceCompat();

    private TypefaceCompat() {
    }

    /** The typeface of the first font whose file could be read, in the given style; null if none. */
    public Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style) {
        for (FontInfo font : fonts) {
            if (font == null || font.resultCode != 0 || font.filePath == null) {
                continue;
            }
            try {
                return Typeface.create(Typeface.createFromFile(font.filePath), style);
            } catch (RuntimeException e) {
                // unreadable font file: try the next one
            }
        }
        return null;
    }
}
