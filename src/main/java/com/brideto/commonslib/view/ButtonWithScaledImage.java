/*
 * Draws a button-like view that shows one block of text and at most one drawable, placed left,
 * right, above or below the text, with the drawable scalable to a set width and height. The
 * constructor reads an optional text appearance and then the view's own styled attributes into a
 * TextStyleHolder. applyTextAppearance then pushes the size, color and typeface from that holder
 * into the shared TextPaint. The text is kept as a StaticLayout in the layout field: onMeasure or
 * onDraw builds it through buildLayout when it is null or its width must change, and relayoutText
 * rebuilds or drops it after text or size changes. onDraw places the text and the drawable from
 * the padding, the drawable's resolved size and drawablePadding, and drawable state changes update
 * both the text color and the drawable.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.LocaleList;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import com.pepperm.cashbox.demo.R;

import app.dispatch3.ClockDispatcher;
import app.settings3.Conversions;
import styleable.Styleables;
import app.files2.Utility;
import app.model.tse.ButtonAccessibilityDelegate;
import app.model.tse.TextStyleHolder;
import app.model.tse.UIUtility;

/**
 * An own button implementation with scaled image support.
 *
 */
public class ButtonWithScaledImage extends View {
    /**
     * Color list the text color is picked from; drawableStateChanged and setTextColor resolve it
     * against the current drawable state into currentTextColor, which onDraw puts into textPaint
     * before each draw.
     */
    public ColorStateList textColors;
    public int currentTextColor = 0;

    /**
     * The single drawable drawn beside the text; setDrawable and setDrawableSize give it bounds
     * starting at 0,0, and onDraw moves the canvas to place it.
     */
    public Drawable compoundDrawable;
    /**
     * One of BOTTOM, TOP, LEFT or RIGHT; as an int field it starts at 0, BOTTOM, until an
     * attribute or setDrawablePosition changes it. The drawableGravity attribute stores its raw
     * integer here, so any other value matches none of the onDraw cases and the drawable is not
     * drawn while text is shown.
     */
    public int drawablePosition;
    /**
     * A value of 0 or less means the intrinsic size is used, see getResolvedDrawableWidth; the
     * constructor starts both width and height at -1.
     */
    public int drawableWidth;
    public int drawableHeight;
    public ColorStateList drawableTint;
    public PorterDuff.Mode drawableTintMode;
    public int drawablePadding;
    /**
     * True when the app targets SDK 28 or higher; it is passed to StaticLayout.Builder, and only
     * on API 28 and up.
     */
    public final boolean useLineSpacingFromFallbacks;
    /**
     * When true and the width is exact, onMeasure shrinks the layout width to the text's desired
     * width instead of using the full space; setTextAlignment clears it for VIEW_START and
     * VIEW_END.
     */
    public boolean measureToText;

    public CharSequence textContent = "";
    /**
     * Cached text layout; null means it must be built again, which onMeasure and onDraw do through
     * buildLayout. Many setters ask for a relayout only when it is non-null.
     */
    public StaticLayout layout;
    public float lineSpacingMultiplier;
    public float lineSpacingExtra;
    /**
     * Applied only on API 28 and up; the older StaticLayout constructor path ignores it, as it
     * does ellipsizeMode, breakStrategy and hyphenationFrequency.
     */
    public int maxTextLines;
    public TextUtils.TruncateAt ellipsizeMode;
    /**
     * Backs getTextAlignment; left at 0, TEXT_ALIGNMENT_INHERIT, the text is laid out centered by
     * buildLayout.
     */
    public int textAlignmentMode;
    /**
     * Shared by measuring, layout and drawing; every text property setter writes into it, so a
     * StaticLayout built earlier can be stale until it is rebuilt.
     */
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public int breakStrategy;
    public int hyphenationFrequency;
    /**
     * Weight delta added by setTypeface; 0 and Integer.MAX_VALUE mean no change. It is read from
     * the configuration only on API 31 and up.
     */
    public int fontWeightAdjustment;

    /**
     * Drawable positions; these values match the integers read from the drawableGravity attribute,
     * while getCompoundDrawables uses its own slot order (left 0, top 1, right 2, bottom 3).
     */
    private static final int BOTTOM = 0;
    private static final int TOP = 1;
    private static final int LEFT = 2;
    private static final int RIGHT = 3;

    // Maps attribute indices of this view to the text appearance attribute indices.
    public static final SparseIntArray ATTR_INDEX_MAP = new SparseIntArray();

    static {
        // Keys are this view's attribute indices, values are the text appearance keys tested in
        // readTextAppearanceAttributes; for example index 2 feeds key 0, textSize, and 18 feeds
        // key 10, fontFamily. Letter spacing and font feature or variation settings have no entry,
        // so they are only read from a text appearance.
        ATTR_INDEX_MAP.put(5, 3);
        ATTR_INDEX_MAP.put(2, 0);
        ATTR_INDEX_MAP.put(3, 1);
        ATTR_INDEX_MAP.put(18, 10);
        ATTR_INDEX_MAP.put(4, 2);
        ATTR_INDEX_MAP.put(22, 15);
    }

    /**
     * Uses the view's default style attribute and style resource.
     */
    public ButtonWithScaledImage(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.buttonWithScaledImageStyle, R.style.Local_Theme_Widget_Button);
    }

    /**
     * Reads attributes in a fixed order: defaults, then the referenced text appearance, then the
     * view's own attributes, so values set directly on the view override the appearance. Drawable,
     * padding, text appearance and text are applied only after the loop, once the TypedArray is
     * recycled.
     */
    public ButtonWithScaledImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        measureToText = true;
        drawableHeight = -1;
        drawableWidth = -1;
        drawablePadding = 0;
        lineSpacingMultiplier = 1.0f;
        lineSpacingExtra = 0.0f;
        maxTextLines = Integer.MAX_VALUE;
        ellipsizeMode = null;
        useLineSpacingFromFallbacks = context.getApplicationInfo().targetSdkVersion >= 28;
        textPaint.density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextLocales(LocaleList.getAdjustedDefault());
        final TextStyleHolder textStyleHolder = new TextStyleHolder();
        // Defaults before any style: black text at 15 pixels; a text appearance or the view's own
        // attributes replace them.
        textStyleHolder.textColor = ColorStateList.valueOf(Color.BLACK);
        // default text size in pixels
        textStyleHolder.textSize = 15;

        breakStrategy = Layout.BREAK_STRATEGY_SIMPLE;
        hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The system font weight adjustment is read once here; onConfigurationChanged
            // refreshes it later.
            fontWeightAdjustment = ClockDispatcher.getFontWeightAdjustment(context.getResources().getConfiguration());
        } else {
            fontWeightAdjustment = 0;
        }

        // The indices tested below are positions in Styleables.STYLEABLE_BUTTON, as the inline
        // comments name them.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, Styleables.STYLEABLE_BUTTON, defStyleAttr, defStyleRes);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keeps the attribute source data for the layout inspector; this API exists only from
            // Android 10.
            saveAttributeDataForStyleable(context, Styleables.STYLEABLE_BUTTON, attrs, a, defStyleAttr, defStyleRes);
        }
        // Index 1 holds a text appearance reference; -1 means none was given.
        int textAppearanceId = a.getResourceId(1, -1);
        TypedArray appearance = null;
        if (textAppearanceId != -1) {
            appearance = context.getTheme().obtainStyledAttributes(textAppearanceId, Styleables.STYLEABLE_TEXT_APPEARANCE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveAttributeDataForStyleable(context, Styleables.STYLEABLE_TEXT_APPEARANCE, null, appearance, 0, textAppearanceId);
            }
        }
        if (appearance != null) {
            readTextAppearanceAttributes(context, appearance, textStyleHolder, false);
            // Cleared so that a typeface attribute on the view itself can still drop a font family
            // name that came from the appearance; see readTextAppearanceAttributes.
            textStyleHolder.fontFamilyExplicit = false;
            appearance.recycle();
        }

        CharSequence label = "";
        Drawable drawable = null;
        int padding = 0;

        // Resolved once here, so drawableStart and drawableEnd map to LEFT or RIGHT for the
        // direction at construction time and are not remapped later.
        final int direction = getLayoutDirection();
        final boolean isRtl = direction == LAYOUT_DIRECTION_RTL;

        // Reads the view's own text style attributes through ATTR_INDEX_MAP after the appearance,
        // so they win.
        readTextAppearanceAttributes(context, a, textStyleHolder, true);
        // Several drawable attributes may be present; the last one read sets the drawable, and
        // drawablePosition follows the last positional one.
        for (int i = 0, indexCount = a.getIndexCount(); i < indexCount; ++i) {
            int attr = a.getIndex(i);

            if (attr == 0/* enabled */) {
                setEnabled(a.getBoolean(attr, isEnabled()));
            } else if (attr == 7/* text */) {
                label = a.getText(attr);
            } else if (attr == 11/* drawableLeft */) {
                drawable = a.getDrawable(attr);
                drawablePosition = LEFT;
            } else if (attr == 9/* drawableTop */) {
                drawable = a.getDrawable(attr);
                drawablePosition = TOP;
            } else if (attr == 12/* drawableRight */) {
                drawable = a.getDrawable(attr);
                drawablePosition = RIGHT;
            } else if (attr == 10/* drawableBottom */) {
                drawable = a.getDrawable(attr);
                drawablePosition = BOTTOM;
            } else if (attr == 16/* drawableStart */) {
                drawable = a.getDrawable(attr);
                drawablePosition = isRtl ? RIGHT : LEFT;
            } else if (attr == 17/* drawableEnd */) {
                drawable = a.getDrawable(attr);
                drawablePosition = isRtl ? LEFT : RIGHT;
            } else if (attr == 13/* drawablePadding */) {
                padding = a.getDimensionPixelSize(attr, padding);
            } else if (attr == 25/* drawableTint */) {
                drawableTint = a.getColorStateList(attr);
            } else if (attr == 26/* drawableTintMode */) {
                drawableTintMode = PorterDuff.Mode.values()[a.getInt(attr, -1)];
            } else if (attr == 24/* drawable */) {
                // The plain drawable attribute leaves drawablePosition alone, so the position
                // comes from drawableGravity or stays BOTTOM.
                drawable = a.getDrawable(attr);
            } else if (attr == 27/* drawableHeight */) {
                drawableHeight = a.getDimensionPixelSize(attr, drawableHeight);
            } else if (attr == 29/* drawableWidth */) {
                drawableWidth = a.getDimensionPixelSize(attr, drawableWidth);
            } else if (attr == 28/* drawableGravity */) {
                // Stored as is; 0 to 3 match BOTTOM, TOP, LEFT and RIGHT.
                drawablePosition = a.getInt(attr, LEFT);
            } else if (attr == 30/* drawableMeasureToText */) {
                measureToText = a.getBoolean(attr, measureToText);
            } else if (attr == 14/* lineSpacingExtra */) {
                // Read as whole pixels, so a fractional dimension is rounded before it is stored
                // as a float.
                lineSpacingExtra = a.getDimensionPixelSize(attr, (int) lineSpacingExtra);
            } else if (attr == 15/* lineSpacingMultiplier */) {
                lineSpacingMultiplier = a.getFloat(attr, lineSpacingMultiplier);
            } else if (attr == 20/* breakStrategy */) {
                breakStrategy = a.getInt(attr, Layout.BREAK_STRATEGY_SIMPLE);
            } else if (attr == 21/* hyphenationFrequency */) {
                hyphenationFrequency = a.getInt(attr, Layout.HYPHENATION_FREQUENCY_NONE);
            } else if (attr == 19/* textAlignment */) {
                setTextAlignment(a.getInt(attr, TEXT_ALIGNMENT_CENTER));
            } else if (attr == 8/* maxLines */) {
                maxTextLines = a.getInteger(attr, Integer.MAX_VALUE);
            } else if (attr == 6/* ellipsize */) {
                // Values outside 0 to 4, including the -1 default, leave ellipsizeMode as it was.
                final int ellipsize = a.getInteger(attr, -1);

                switch (ellipsize) {
                    case 0:// none
                        ellipsizeMode = null;
                        break;
                    case 1:// start
                        ellipsizeMode = TextUtils.TruncateAt.START;
                        break;
                    case 2:// middle
                        ellipsizeMode = TextUtils.TruncateAt.MIDDLE;
                        break;
                    case 3:// end
                        ellipsizeMode = TextUtils.TruncateAt.END;
                        break;
                    case 4:// marquee
                        ellipsizeMode = TextUtils.TruncateAt.MARQUEE;
                        break;
                }
            }
        }
        // Recycled before the setters below run; nothing after this reads from it.
        a.recycle();

        // setDrawable needs the drawable size fields read above to set its bounds.
        setDrawable(drawable);
        setDrawablePadding(padding);

        applyTextAppearance(textStyleHolder);

        // Set last so the text uses the final paint, alignment and drawable settings; layout is
        // still null here, so no relayout runs.
        setText(label);

        // Makes accessibility services announce the view by default, unless a style already chose
        // a value.
        if (getImportantForAccessibility() == IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        setAccessibilityDelegate(new ButtonAccessibilityDelegate(this));
    }

    /**
     * With fromAttr true the indices are this view's attribute indices, translated by
     * ATTR_INDEX_MAP and skipped when they have no entry; with false they are text appearance
     * indices used directly. Only keys present in the array are touched, so every other field
     * already set on styleHolder is kept.
     */
    public static void readTextAppearanceAttributes(Context context, TypedArray a, TextStyleHolder styleHolder, boolean fromAttr) {
        for (int i = 0, size = a.getIndexCount(); i < size; ++i) {
            int index = a.getIndex(i);
            int key;
            if (fromAttr) {
                key = ATTR_INDEX_MAP.get(index, -1);
                if (key == -1) {
                    continue;
                }
            } else {
                key = index;
            }

            if (key == 3/* textColor */) {
                styleHolder.textColor = a.getColorStateList(index);
            } else if (key == 0/* textSize */) {
                styleHolder.textSize = a.getDimensionPixelSize(index, styleHolder.textSize);
            } else if (key == 1/* typeface */) {
                styleHolder.typefaceIndex = a.getInt(index, styleHolder.typefaceIndex);
                // A typeface index clears a font family name only when fontFamilyExplicit is
                // false, so a family set directly is kept.
                if (styleHolder.typefaceIndex != -1 && !styleHolder.fontFamilyExplicit) {
                    styleHolder.fontFamily = null;
                }
            } else if (key == 10/* fontFamily */) {
                // Tries a font resource first on API 26 and up; a value that is not a font
                // resource, or a missing one, throws, and the name is then read as a string
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.isRestricted()) {
                    try {
                        styleHolder.fontTypeface = a.getFont(index);
                    } catch (UnsupportedOperationException | Resources.NotFoundException ignored) {
                        // falls back to the font family name below
                    }
                }
                // fontTypeface may still hold a value from an earlier call with the same holder,
                // and in that case the name is not read.
                if (styleHolder.fontTypeface == null) {
                    styleHolder.fontFamily = a.getString(index);
                }
                styleHolder.fontFamilyExplicit = true;
            } else if (key == 2/* textStyle */) {
                styleHolder.textStyle = a.getInt(index, styleHolder.textStyle);
            } else if (key == 15/* textFontWeight */) {
                styleHolder.fontWeight = a.getInt(index, styleHolder.fontWeight);
            } else if (key == 11/* letterSpacing */) {
                // hasLetterSpacing tells applyTextAppearance to set the value even when it is 0.
                styleHolder.hasLetterSpacing = true;
                styleHolder.letterSpacing = a.getFloat(index, styleHolder.letterSpacing);
            } else if (key == 12/* fontFeatureSettings */) {
                styleHolder.fontFeatureSettings = a.getString(index);
            } else if (key == 13/* fontVariationSettings */) {
                styleHolder.fontVariationSettings = a.getString(index);
            }
        }
    }

    /**
     * Applies each part of the holder to the paint: color, size, typeface and spacing. Each change
     * that alters text metrics requests a new layout and a redraw, but only when a layout already
     * exists.
     */
    public final void applyTextAppearance(TextStyleHolder styleHolder) {
        if (styleHolder.textColor != null) {
            setTextColor(styleHolder.textColor);
        }
        // A textSize of -1 means unset; the size is written only when Utility.compareDoubles finds
        // it differs from the paint's current size.
        if (styleHolder.textSize != -1 && (Utility.compareDoubles(styleHolder.textSize, textPaint.getTextSize()) != 0)) {
            textPaint.setTextSize(styleHolder.textSize);
            if (layout != null) {
                requestLayout();
                invalidate();
            }
        }
        if (styleHolder.typefaceIndex != -1 && !styleHolder.fontFamilyExplicit) {
            styleHolder.fontFamily = null;
        }
        Typeface tf = styleHolder.fontTypeface;
        String familyName = styleHolder.fontFamily;
        int style = styleHolder.textStyle;
        int weight = styleHolder.fontWeight;

        // The typeface is chosen in this order: a loaded font resource, then a family name, then
        // typeface index 1 to 3; any other index leaves tf null.
        if (tf == null && familyName != null) {
            tf = Typeface.create(familyName, Typeface.NORMAL);
        } else if (tf == null) {
            switch (styleHolder.typefaceIndex) {
                case 1:
                    tf = Typeface.SANS_SERIF;
                    break;
                case 2:
                    tf = Typeface.SERIF;
                    break;
                case 3:
                    tf = Typeface.MONOSPACE;
                    break;
            }
        }
        // A non-negative weight uses the weighted Typeface.create on API 29 and up, capped at 1000
        // and keeping italic from the style; older versions fall back to the style only. Otherwise
        // applyTypefaceStyle also adds fake bold or skew.
        if (weight >= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean italic = (style & Typeface.ITALIC) != 0;
                setTypeface(Typeface.create(tf, Math.min(1000, weight), italic));
            } else {
                setTypeface(Typeface.create(tf, style));
            }
        } else {
            applyTypefaceStyle(tf, style);
        }

        if (styleHolder.hasLetterSpacing) {
            textPaint.setLetterSpacing(styleHolder.letterSpacing);
            if (layout != null) {
                requestLayout();
                invalidate();
            }
        }
        if (styleHolder.fontFeatureSettings != null) {
            textPaint.setFontFeatureSettings(styleHolder.fontFeatureSettings);
            if (layout != null) {
                requestLayout();
                invalidate();
            }
        }
        // Font variation settings exist on the paint only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && styleHolder.fontVariationSettings != null) {
            textPaint.setFontVariationSettings(styleHolder.fontVariationSettings);
            if (layout != null) {
                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * Returns 0 without a drawable; otherwise the set height when positive, else the intrinsic
     * height, where a negative intrinsic value (no intrinsic size) becomes 0.
     */
    private int getResolvedDrawableHeight() {
        if (compoundDrawable == null) {
            return 0;
        }

        return drawableHeight > 0 ? drawableHeight : Math.max(compoundDrawable.getIntrinsicHeight(), 0);
    }

    /**
     * Same rule as the height: a set width of 0 or less falls back to the intrinsic width, floored
     * at 0.
     */
    private int getResolvedDrawableWidth() {
        if (compoundDrawable == null) {
            return 0;
        }

        return drawableWidth > 0 ? drawableWidth : Math.max(compoundDrawable.getIntrinsicWidth(), 0);
    }

    /**
     * Does nothing unless a tint or a tint mode is set. mutate keeps the tint from reaching other
     * drawables loaded from the same resource, and a tint given without a mode is applied with
     * SRC_IN, which paints the tint color over the drawable's own shape.
     */
    public final void applyDrawableTint() {
        if (compoundDrawable == null) {
            return;
        }
        if (drawableTint != null || drawableTintMode != null) {
            final int[] state = getDrawableState();

            compoundDrawable.mutate();
            if (drawableTint != null) {
                compoundDrawable.setTintList(drawableTint);
            }
            compoundDrawable//
                    .setTintMode(drawableTintMode != null ? drawableTintMode : PorterDuff.Mode.SRC_IN);
            // Sends the current state again so a stateful tint list picks the right color at once.
            if (compoundDrawable.isStateful()) {
                compoundDrawable.setState(state);
            }
        }
    }

    /**
     * Precondition: layout is not null and layout params are set; callers check the first. With a
     * fixed width the layout is rebuilt in place, and a full requestLayout is skipped when the
     * height is also fixed or the text height did not change. With a WRAP_CONTENT or MATCH_PARENT
     * width, or no room, the layout is dropped so onMeasure or onDraw builds it again.
     */
    public final void relayoutText() {
        final int draw = getResolvedDrawableWidth();
        final int drawWidth = draw > 0 && drawablePosition == LEFT ? draw + drawablePadding : 0;
        final int viewportWidth = getRight() - getLeft() - getPaddingLeft() + drawWidth - getPaddingRight();

        final ViewGroup.LayoutParams lps = getLayoutParams();
        if (lps.width != ViewGroup.LayoutParams.WRAP_CONTENT &&//
                lps.width != ViewGroup.LayoutParams.MATCH_PARENT && viewportWidth > 0) {
            final int oldHeight = layout.getHeight();

            // Narrow text gets a layout only as wide as it needs; for example a desired width of
            // 80 in a viewport of 200 gives a width of 80.
            int wantWidth = (int) Layout.getDesiredWidth(textContent, textPaint);
            buildLayout(Math.min(viewportWidth, wantWidth));

            if (lps.height != ViewGroup.LayoutParams.WRAP_CONTENT &&//
                    lps.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                invalidate();
                return;
            }

            if (layout.getHeight() == oldHeight) {
                invalidate();
                return;
            }
        } else {
            layout = null;
        }

        requestLayout();
        invalidate();
    }

    /**
     * Replaces layout with a StaticLayout of the given width, which must not be negative.
     * Alignment follows getTextAlignment: INHERIT, GRAVITY and CENTER are centered, TEXT_END and
     * VIEW_END use ALIGN_OPPOSITE, and the rest, such as TEXT_START and VIEW_START, use
     * ALIGN_NORMAL.
     */
    public final void buildLayout(int wantWidth) {
        final Layout.Alignment alignment;

        switch (getTextAlignment()) {
            case TEXT_ALIGNMENT_INHERIT:
            case TEXT_ALIGNMENT_GRAVITY:
            case TEXT_ALIGNMENT_CENTER:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case TEXT_ALIGNMENT_TEXT_END:
            case TEXT_ALIGNMENT_VIEW_END:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            default:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
        }

        // Only the builder path applies max lines, ellipsizing, break strategy, hyphenation and
        // fallback line spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layout = StaticLayout.Builder//
                    .obtain(textContent, 0, textContent.length(), textPaint, wantWidth)//
                    .setAlignment(alignment)//
                    .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)//
                    .setIncludePad(true)//
                    .setUseLineSpacingFromFallbacks(useLineSpacingFromFallbacks)//
                    .setBreakStrategy(breakStrategy)//
                    .setHyphenationFrequency(hyphenationFrequency)//
                    .setMaxLines(maxTextLines)//
                    .setEllipsize(ellipsizeMode)//
                    .build();
        } else {
            //noinspection deprecation
            layout = new StaticLayout(textContent, 0, textContent.length(),//
                    textPaint, wantWidth, alignment, lineSpacingMultiplier, lineSpacingExtra, true);
        }
    }

    /**
     * Draws the text first, then the drawable. Without text, textWidth and textHeight stay 0 and
     * the drawable is placed as if it were alone.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int dw = getResolvedDrawableWidth();
        final int dh = getResolvedDrawableHeight();

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();

        // Room reserved on the drawable's side, for example 24 + 8 = 32 for a 24 pixel drawable
        // with 8 padding; 0 when the drawable has no width.
        final int drawableTotalSpace = dw > 0 ? dw + drawablePadding : 0;
        final int textExtentLeft = paddingLeft + (drawablePosition == LEFT ? drawableTotalSpace : 0);
        final int textExtentRight = paddingRight + (drawablePosition == RIGHT ? drawableTotalSpace : 0);

        final int right = getRight();
        final int left = getLeft();
        final int bottom = getBottom();
        final int top = getTop();

        // text

        int textWidth = 0, textHeight = 0;
        if (textContent.length() > 0) {
            // Here the width is the whole view width, while the height already excludes padding;
            // maxLayoutWidth then removes the padding and any side drawable space.
            final int viewportWidth = right - left;
            final int viewportHeight = bottom - top - paddingBottom - paddingTop;
            final int maxLayoutWidth = viewportWidth - textExtentLeft - textExtentRight;

            int textTop, textLeft;

            textPaint.setColor(currentTextColor);
            textPaint.drawableState = getDrawableState();

            // Built lazily after a relayout dropped it; the width is floored at 0 because
            // StaticLayout rejects negative widths.
            if (layout == null) {
                buildLayout(Math.max(maxLayoutWidth, 0));
            }

            textWidth = layout.getWidth();
            textHeight = layout.getHeight();

            if ((drawablePosition == LEFT || drawablePosition == RIGHT) && dw > 0) {
                // text and drawable fit side by side
                if (maxLayoutWidth - drawablePadding - dw > textWidth) {
                    // Worked case: a maxLayoutWidth of 200, padding 8, a 24 pixel drawable and 100
                    // pixels of text leave 68 free, so the text starts 34 pixels into its area.
                    textLeft = (maxLayoutWidth - textWidth - drawablePadding - dw) / 2 + textExtentLeft;
                } else {
                    textLeft = Conversions.mapIndex(maxLayoutWidth, textWidth, 2, textExtentLeft);
                }
                textTop = Conversions.mapIndex(viewportHeight, textHeight, 2, paddingTop);
            } else if (drawablePosition == TOP && dh > 0) {
                // text below the drawable, both centered vertically as one block
                textLeft = Conversions.mapIndex(maxLayoutWidth, textWidth, 2, textExtentLeft);
                // The drawable, the padding and the text form one block with the free height split
                // evenly above and below it, and the text sits under the drawable. Viewport 100,
                // text 20, drawable 24 and padding 8 give (100 - 52) / 2 = 24, so the text top is
                // paddingTop + 56.
                textTop = (viewportHeight - (textHeight + dh + drawablePadding)) / 2 + paddingTop + dh
                        + drawablePadding;
            } else {
                textLeft = Conversions.mapIndex(maxLayoutWidth, textWidth, 2, textExtentLeft);
                textTop = Conversions.mapIndex(viewportHeight, textHeight, 2, paddingTop);
            }

            // need to apply scrollX and scrollY
            final int scrollX = getScrollX();
            final int scrollY = getScrollY();

            canvas.save();
            // The clip keeps the text out of the padding and out of the drawable's side space,
            // shifted by the scroll offsets to match the canvas coordinates.
            canvas.clipRect((float) (scrollX + textExtentLeft), (float) (scrollY + paddingTop),
                    (float) (scrollX + viewportWidth - textExtentRight), (float) (scrollY + bottom - top - paddingBottom));

            canvas.translate(textLeft, textTop);
            layout.draw(canvas);
            canvas.restore();
        }

        // compound drawable

        final int viewportWidth = right - left - paddingLeft - paddingRight;
        // From here the widths exclude padding, unlike the text block's viewportWidth above.
        final int viewportHeight = bottom - top - paddingBottom - paddingTop;

        // Integer.MIN_VALUE marks a drawable with no position yet; a drawablePosition outside the
        // four constants, with text present, keeps that mark, so the drawable is skipped.
        int dleft = Integer.MIN_VALUE, dtop = Integer.MIN_VALUE;
        if (compoundDrawable != null && dw > 0 && dh > 0) {
            // BOTTOM, or any position when no text was drawn, places the drawable over the whole
            // padded area with the same mapIndex call used for lone text.
            if (drawablePosition == BOTTOM || (textWidth == 0 && textHeight == 0)) {
                dleft = Conversions.mapIndex(viewportWidth, dw, 2, paddingLeft);
                dtop = Conversions.mapIndex(viewportHeight, dh, 2, paddingTop);
            } else if (drawablePosition == TOP) {
                dleft = Conversions.mapIndex(viewportWidth, dw, 2, paddingLeft);
                // Uses the same block split as the text's TOP case, so the drawable sits directly
                // above the text, drawablePadding apart.
                dtop = (viewportHeight - (dh + drawablePadding + textHeight)) / 2 + paddingTop;
            } else if (drawablePosition == LEFT || drawablePosition == RIGHT) {
                // Worked case: 200 pixels inside the padding, text 100, drawable 24 and padding 8
                // give a freeWidth of 100; half of it, 50, is more than 32, so dleft = 50 - 32 +
                // paddingLeft = 18 + paddingLeft, just before the text. A RIGHT drawable then
                // moves past the text and the padding.
                int freeWidth = viewportWidth - textWidth;
                if (freeWidth / 2 > drawablePadding + dw) {
                    dleft = freeWidth / 2 - dw - drawablePadding + paddingLeft;
                } else {
                    dleft = (freeWidth - dw - drawablePadding) / 2 + paddingLeft;
                }
                if (drawablePosition == RIGHT) {
                    dleft += textWidth + drawablePadding;
                }

                dtop = Conversions.mapIndex(viewportHeight, dh, 2, paddingTop);
            }

            if (dleft > Integer.MIN_VALUE && dtop > Integer.MIN_VALUE) {
                canvas.save();
                canvas.translate(dleft, dtop);

                compoundDrawable.draw(canvas);

                canvas.restore();
            }
        }
    }

    /**
     * Width: EXACTLY uses the spec size; otherwise it is the text width plus padding and any side
     * drawable, at least the suggested minimum and at most the AT_MOST size. Height: EXACTLY uses
     * the spec size; otherwise it is the text height plus a TOP drawable, never less than the
     * drawable with padding.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int wantWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int wantHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int wantWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int wantHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int dw = getResolvedDrawableWidth();
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int drawboardWidth = paddingLeft + paddingRight + (drawablePosition == LEFT
                || drawablePosition == RIGHT ? dw + drawablePadding : 0);
        // UNSPECIFIED leaves both limits at Integer.MAX_VALUE.
        final int maxTextWidth = wantWidthMode == MeasureSpec.AT_MOST ? wantWidth
                : Integer.MAX_VALUE;
        final int maxHeight = wantHeightMode == MeasureSpec.AT_MOST ? wantHeight : Integer.MAX_VALUE;

        int requiredWidth, requiredHeight, layoutWidth = -1;

        // see how wide we should be
        if (wantWidthMode == MeasureSpec.EXACTLY) {
            requiredWidth = wantWidth;

            layoutWidth = requiredWidth - drawboardWidth;
            if (textContent.length() > 0) {
                if (measureToText) {
                    // measureToText narrows the layout to the text's own width; for example an
                    // exact 300, 64 pixels of side space and text wanting 120.4 give a layout
                    // width of 121 instead of 236.
                    layoutWidth = Math.min((int) Math.ceil(Layout.getDesiredWidth(textContent, 0, textContent.length(), textPaint)), layoutWidth);
                }
            } else {
                // Empty text keeps layoutWidth at -1, so no new layout is built below.
                layoutWidth = -1;
            }
        } else {
            if (textContent.length() > 0) {
                // Example: AT_MOST 300, text wanting 120.4 pixels, padding 16 on each side and a
                // LEFT 24 pixel drawable with 8 padding give 121 + 64 = 185.
                int wantTextWidth = (int) Math.ceil(Math.min(Layout.getDesiredWidth(textContent,
                        0, textContent.length(), textPaint), maxTextWidth));
                requiredWidth = wantTextWidth + drawboardWidth;

                if (drawablePosition == BOTTOM) { // the drawable may be wider than the text
                    requiredWidth = Math.max(requiredWidth, dw + paddingLeft + paddingRight);
                }
                layoutWidth = wantTextWidth;
            } else {
                requiredWidth = dw + paddingLeft + paddingRight;
            }

            requiredWidth = Math.max(requiredWidth, getSuggestedMinimumWidth());
            requiredWidth = Math.min(requiredWidth, maxTextWidth);
        }

        // The layout is rebuilt only when its width changes, so repeated measure passes reuse it.
        if (layoutWidth > -1 && (layout == null || layoutWidth != layout.getWidth())) {
            buildLayout(layoutWidth);
        }

        // see how tall we have to be
        if (wantHeightMode == MeasureSpec.EXACTLY) {
            requiredHeight = wantHeight;
        } else {
            final int dh = getResolvedDrawableHeight();
            final int paddingTop = getPaddingTop();
            final int paddingBottom = getPaddingBottom();

            if (layout != null) {
                // total height of text + drawable with respect to padding
                int localRequiredHeight = layout.getHeight();

                // if rendering drawable on top of text, need to add drawable height
                int extraHeight = drawablePosition == TOP ? dh + drawablePadding : 0;
                localRequiredHeight += extraHeight;

                // at least as tall as the drawable
                requiredHeight = Math.max(paddingTop + localRequiredHeight + paddingBottom, paddingTop + dh + paddingBottom);
            } else {
                // Without a layout, only the drawable and the padding count.
                requiredHeight = dh + paddingTop + paddingBottom;
            }
            requiredHeight = Math.max(requiredHeight, getSuggestedMinimumHeight());
            requiredHeight = Math.min(requiredHeight, maxHeight); // cap specified by spec
        }

        setMeasuredDimension(requiredWidth, requiredHeight);
    }

    /**
     * On API 31 and up, a changed font weight adjustment is stored and the paint's current
     * typeface is passed back through setTypeface so the new delta is applied.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int newWeightAdjustment = ClockDispatcher.getFontWeightAdjustment(newConfig);
            if (fontWeightAdjustment != newWeightAdjustment) {
                fontWeightAdjustment = newWeightAdjustment;
                setTypeface(textPaint.getTypeface());
            }
        }
    }

    /**
     * Shows the hand pointer over a clickable, enabled button unless a pointer icon was set on the
     * view.
     */
    @Override
    public final PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        if (getPointerIcon() == null && isClickable() && isEnabled()) {
            return PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_HAND);
        }
        return super.onResolvePointerIcon(event, pointerIndex);
    }

    /**
     * The base class handles only its own drawables, so the compound drawable is also moved to its
     * current state here.
     */
    @Override
    public final void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (compoundDrawable != null) {
            compoundDrawable.jumpToCurrentState();
        }
    }

    /**
     * Sets the text appearance from a theme attribute.
     */
    public void setTextAppearance(int attr) {
        // Resolves the theme attribute to a style resource; 0 means the theme does not define it,
        // and nothing changes.
        final int[] ap = new int[]{attr};
        final TypedArray a = getContext().obtainStyledAttributes(ap);
        final int resid = a.getResourceId(0, 0);
        a.recycle();
        if (resid == 0) {
            return;
        }

        final TypedArray appearance = getContext().getTheme().obtainStyledAttributes(resid, Styleables.STYLEABLE_TEXT_APPEARANCE);
        final TextStyleHolder holder = new TextStyleHolder();
        // Starts from the same defaults as the constructor, so an appearance without a color or
        // size resets them to black and 15 pixels.
        holder.textColor = ColorStateList.valueOf(Color.BLACK);
        // default text size in pixels
        holder.textSize = 15;
        readTextAppearanceAttributes(getContext(), appearance, holder, false);
        holder.fontFamilyExplicit = false;
        appearance.recycle();
        applyTextAppearance(holder);
    }

    /**
     * Runs on state changes such as press or focus; it recomputes the state color and forwards the
     * state to the compound drawable, redrawing only when something changed. A state the color
     * list does not cover resolves to 0, transparent.
     */
    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();

        if (textColors != null && textColors.isStateful()) {
            int[] drawableState = getDrawableState();
            final int color = textColors.getColorForState(drawableState, 0);
            if (color != currentTextColor) {
                currentTextColor = color;
                invalidate();
            }
        }

        if (compoundDrawable != null) {
            int[] drawableState = getDrawableState();
            if (compoundDrawable.isStateful()) {
                if (compoundDrawable.setState(drawableState)) {
                    invalidateDrawable(compoundDrawable);
                }
            }
        }
    }

    /**
     * For the bounds, values of 0 or less fall back to the intrinsic size, while the fields keep
     * the given values, so getDrawableWidth and getDrawableHeight return them unchanged.
     */
    public final void setDrawableSize(int width, int height) {
        if (drawableWidth != width || drawableHeight != height) {
            drawableWidth = width;
            drawableHeight = height;

            if (compoundDrawable != null) {
                if (height <= 0) {
                    height = compoundDrawable.getIntrinsicHeight();
                }
                if (width <= 0) {
                    width = compoundDrawable.getIntrinsicWidth();
                }

                compoundDrawable.setBounds(0, 0, width, height);
            }

            requestLayout();
            invalidate();
        }
    }

    /**
     * Takes the first non-null drawable in the order left, top, right, bottom and sets its
     * position before the drawable; with all four null, the current drawable and position are
     * kept.
     */
    public final void setDrawableByPriority(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (left != null) {
            setDrawablePosition(LEFT);
            setDrawable(left);
        } else if (top != null) {
            setDrawablePosition(TOP);
            setDrawable(top);
        } else if (right != null) {
            setDrawablePosition(RIGHT);
            setDrawable(right);
        } else if (bottom != null) {
            setDrawablePosition(BOTTOM);
            setDrawable(bottom);
        }
    }

    /**
     * A resource id of 0 means none; there is no bottom argument, so only left, top or right can
     * be used.
     */
    public final void setDrawablesFromResources(int left, int top, int right) {
        setDrawableByPriority(left == 0 ? null : UIUtility.getDrawableSafe(getContext(), left),//
                top == 0 ? null : UIUtility.getDrawableSafe(getContext(), top),//
                right == 0 ? null : UIUtility.getDrawableSafe(getContext(), right),//
                null);
    }

    /**
     * Resource ids for left, top, right and bottom; 0 means none. As in setDrawableByPriority only
     * the first one given is shown.
     */
    public final void d(int left, int top, int right, int bottom) {
        // Loads the drawables the same way as setDrawablesFromResources, with the bottom id passed
        // as well.
        setDrawableByPriority(left == 0 ? null : UIUtility.getDrawableSafe(getContext(), left),
                top == 0 ? null : UIUtility.getDrawableSafe(getContext(), top),
                right == 0 ? null : UIUtility.getDrawableSafe(getContext(), right),
                bottom == 0 ? null : UIUtility.getDrawableSafe(getContext(), bottom));
    }

    /**
     * Null becomes empty text, and stringOrSpannedString turns spans into an immutable copy. With
     * useEmpty set and UIUtility.isSmallScreen true, the view shows no text. Only non-empty text
     * replaces the content description, so clearing the text keeps the previous one.
     */
    public final void setTextInternal(CharSequence value, boolean useEmpty) {
        final CharSequence target = TextUtils.stringOrSpannedString(value == null ? "" : value);
        textContent = !useEmpty || !UIUtility.isSmallScreen(getContext()) ? target : "";
        // Without a layout, the next measure or draw builds one, so no relayout is needed.
        if (layout != null) {
            relayoutText();
        }
        if (!TextUtils.isEmpty(textContent)) {
            setContentDescription(textContent);
        }

        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
    }

    /**
     * A PX conversion returns the size unchanged, so this sets the paint size in raw pixels; for
     * example 24f gives 24 pixels at any density.
     */
    public final void setTextSizePx(float size) {
        float used = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, size, getResources().getDisplayMetrics());
        if (Utility.compareDoubles(used, textPaint.getTextSize()) != 0) {
            textPaint.setTextSize(used);
            if (layout != null) {
                relayoutText();
                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * Claims the compound drawable as this view's own so that its invalidations are accepted.
     */
    @Override
    public final boolean verifyDrawable(Drawable who) {
        final boolean verified = super.verifyDrawable(who);
        if (!verified && compoundDrawable != null) {
            return compoundDrawable == who;
        }
        return verified;
    }

    /**
     * Any drawable accepted by verifyDrawable, including the compound one, redraws the whole view.
     */
    @Override
    public final void invalidateDrawable(Drawable drawable) {
        if (verifyDrawable(drawable)) {
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    /**
     * Lets accessibility services treat the view as a standard button.
     */
    @Override
    public CharSequence getAccessibilityClassName() {
        return "android.widget.Button";
    }

    @Override
    public final boolean hasOverlappingRendering() {
        return getBackground() != null || (compoundDrawable != null && drawablePosition == BOTTOM) && textContent.length() > 0;
    }

    /**
     * Returns -1 unless the text lays out as exactly one line. The free height is split evenly
     * around the text; for example a viewport of 40 and text 20 tall, with no top drawable, give
     * an anchorTop of 10, so the baseline is paddingTop + 10 + the line's baseline.
     */
    @Override
    public int getBaseline() {
        if (layout == null || layout.getLineCount() != 1) {
            return -1;
        }

        final int dh = getResolvedDrawableHeight();
        final int paddingTop = getPaddingTop();
        final int height = layout.getHeight();
        final int viewportHeight = getBottom() - getTop()//
                - getPaddingBottom() - paddingTop;

        int anchorTop;
        if (drawablePosition == TOP && dh > 0) {
            // With a top drawable, the text starts below the drawable and its padding inside the
            // evenly split block, as onDraw's TOP case computes.
            anchorTop = dh + drawablePadding + (viewportHeight - (height + dh + drawablePadding)) / 2;
        } else {
            anchorTop = (viewportHeight - height) / 2;
        }
        final int textY = paddingTop + anchorTop;
        return Math.max(-1, layout.getLineBaseline(0) + textY);
    }

    /**
     * Returns the drawables for the four positions (left, top, right and bottom),
     * in this order; only the one at the current drawable position is set.
     *
     * @return The four drawables.
     */
    public Drawable[] getCompoundDrawables() {
        // A position outside the four constants is reported in slot 3, the bottom slot.
        final Drawable[] list = new Drawable[]{null, null, null, null};
        switch (drawablePosition) {
            case LEFT:
                list[0] = compoundDrawable;
                break;
            case RIGHT:
                list[2] = compoundDrawable;
                break;
            case TOP:
                list[1] = compoundDrawable;
                break;
            case BOTTOM:
            default:
                list[3] = compoundDrawable;
                break;
        }
        return list;
    }

    public int getCurrentTextColor() {
        return currentTextColor;
    }

    public Drawable getDrawable() {
        return compoundDrawable;
    }

    public int getDrawableHeight() {
        return drawableHeight;
    }

    public int getDrawablePadding() {
        return drawablePadding;
    }

    public int getDrawableWidth() {
        return drawableWidth;
    }

    public CharSequence getText() {
        return textContent;
    }

    /**
     * Returns the value tracked by setTextAlignment rather than the base class's resolved
     * alignment, so buildLayout sees what was set.
     */
    @Override
    public int getTextAlignment() {
        return textAlignmentMode;
    }

    public ColorStateList getTextColors() {
        return textColors;
    }

    /**
     * Replaces the drawable and sizes its bounds from the set width and height or the intrinsic
     * ones, copies the layout direction and the current state, then reapplies the tint. Passing
     * null removes the drawable; the size and position fields stay as they are.
     */
    public void setDrawable(Drawable drawable) {
        compoundDrawable = drawable;
        final int[] state = getDrawableState();

        if (drawable != null) {
            final int height = drawableHeight <= 0 ? drawable.getIntrinsicHeight() : drawableHeight;
            drawable.setBounds(0, 0, drawableWidth <= 0 ? drawable.getIntrinsicWidth() : drawableWidth, height);
            drawable.setLayoutDirection(getLayoutDirection());
            if (drawable.isStateful()) {
                // jumpToCurrentState skips any transition animation into the initial state.
                drawable.setState(state);
                drawable.jumpToCurrentState();
            }
        }

        applyDrawableTint();

        invalidate();
        requestLayout();
    }

    /**
     * Equal values are ignored, so no layout is requested.
     */
    public void setDrawablePadding(int padding) {
        if (drawablePadding != padding) {
            drawablePadding = padding;
            invalidate();
            requestLayout();
        }
    }

    public void setDrawablePosition(int position) {
        if (drawablePosition != position) {
            drawablePosition = position;
            invalidate();
            requestLayout();
        }
    }

    public void setDrawableTint(int color) {
        setDrawableTint(ColorStateList.valueOf(color));
    }

    public void setDrawableTint(ColorStateList color) {
        drawableTint = color;
        applyDrawableTint();
    }

    public void setDrawableTintMode(PorterDuff.Mode tintMode) {
        drawableTintMode = tintMode;
        applyDrawableTint();
    }

    /**
     * Stored only; it takes effect the next time buildLayout runs, and only on API 28 and up.
     */
    public void setEllipsize(TextUtils.TruncateAt truncateAt) {
        ellipsizeMode = truncateAt;
    }

    /**
     * Like setEllipsize, used at the next buildLayout.
     */
    public void setMaxTextLines(int value) {
        maxTextLines = value;
    }

    public void setText(CharSequence value) {
        setTextInternal(value, false);
    }

    public void setText(int resid) {
        setText(getContext().getText(resid));
    }

    /**
     * The base class is updated on every call; the local copy and measureToText change only when
     * the value differs from the one tracked here. Alignment changes redraw without rebuilding the
     * layout, so the new alignment applies once buildLayout runs again.
     */
    @Override
    public void setTextAlignment(int textAlignment) {
        super.setTextAlignment(textAlignment);
        if (textAlignmentMode != textAlignment) {
            textAlignmentMode = textAlignment;
            switch (textAlignment) {
                case TEXT_ALIGNMENT_VIEW_END:
                case TEXT_ALIGNMENT_VIEW_START:
                    measureToText = false;
                    break;
            }

            if (layout != null) {
                invalidate();
            }
        }
    }

    public void setTextColor(int color) {
        setTextColor(ColorStateList.valueOf(color));
    }

    /**
     * The color is resolved at once against the current drawable state, with 0 when no state
     * matches; later state changes go through drawableStateChanged.
     */
    public void setTextColor(ColorStateList colors) {
        textColors = colors;
        int[] drawableState = getDrawableState();
        final int color = textColors.getColorForState(drawableState, 0);

        if (color != currentTextColor) {
            currentTextColor = color;
            invalidate();
        }
    }

    /**
     * Converts from scaled pixels using the display metrics; for example 14 with a font scale of
     * 2.0 gives 28 pixels. Equal sizes are skipped, and a relayout runs only when a layout exists.
     */
    public void setTextSize(float textSize) {
        float used = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());
        if (Utility.compareDoubles(used, textPaint.getTextSize()) != 0) {
            textPaint.setTextSize(used);
            if (layout != null) {
                relayoutText();
                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * Underline does not change line metrics, so only a redraw is requested.
     */
    public void setTextUnderline(boolean bool) {
        textPaint.setUnderlineText(bool);

        if (layout != null) {
            invalidate();
        }
    }

    /**
     * Sets the typeface, applying the system font weight adjustment when one is set.
     */
    public void setTypeface(Typeface tf) {
        // With an adjustment set, a null typeface becomes the default one; on API 29 and up the
        // weight moves by the adjustment and is kept between 1 and 1000, for example 400 + 300 =
        // 700, keeping italic. Older versions only recreate the typeface with its style.
        if (fontWeightAdjustment != 0 && fontWeightAdjustment != Integer.MAX_VALUE) {
            if (tf == null) {
                tf = Typeface.DEFAULT;
            } else {
                final int typefaceStyle = tf.getStyle();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    final int newWeight = Math.min(Math.max(tf.getWeight() + fontWeightAdjustment, 1), 1000);
                    tf = Typeface.create(tf, newWeight, (typefaceStyle & Typeface.ITALIC) != 0);
                } else {
                    tf = Typeface.create(tf, typefaceStyle);
                }
            }
        }

        // Compared by identity; passing the paint's own typeface with no adjustment does nothing.
        if (textPaint.getTypeface() != tf) {
            textPaint.setTypeface(tf);
            if (layout != null) {
                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * Sets the type face with the given style and applies fake bold or
     * text skew for the parts of the style the type face lacks.
     *
     * @param tf    The type face
     * @param style The style
     */
    public final void applyTypefaceStyle(Typeface tf, int style) {
        // Worked case: style BOLD_ITALIC (3) on a typeface whose style is BOLD (1) leaves need = 3
        // & ~1 = 2, so there is no fake bold, but a -0.25 skew imitates italic. A style of 0 or
        // less clears both effects and sets tf directly.
        if (style > 0) {
            Typeface typeface;
            if (tf == null) {
                typeface = Typeface.defaultFromStyle(style);
            } else {
                typeface = Typeface.create(tf, style);
            }
            setTypeface(typeface);
            // now compute what (if any) algorithmic styling is needed
            int typefaceStyle = typeface != null ? typeface.getStyle() : 0;
            int need = style & ~typefaceStyle;
            textPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
            textPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            textPaint.setFakeBoldText(false);
            textPaint.setTextSkewX(0);
            setTypeface(tf);
        }
    }
}
