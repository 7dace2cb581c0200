/*
 * Static UI helpers for fade animations, dp/px conversion, theme attribute lookups, text color
 * choice by contrast, screen bounds, ripple and state-list backgrounds, point rotation, HTML links
 * routed to a callback and edge-to-edge window setup. pxToDp and dpToPxWithContext share the
 * density field, which is read from the first context they get and then reused. The Safe lookups
 * and the theme lookups catch exceptions, log them and return a fallback such as black, a black
 * drawable, 0 or the default display instead of throwing. The last group of methods only delegates
 * to these under further names.
 */
package app.model.tse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.StateSet;
import android.view.Display;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import app.log.AppContextHolder;
import app.log.AppLogger;
import app.notification.AnimatorEventHandler;
import app.ui.helpers.AppUtils;
import display.DisplayProvider;

import com.pepperm.cashbox.demo.R;

/**
 * UIUtility ist eine abstrakte Basisklasse mit globalen Hilfsmethoden, welche dem GUI Bereich der App zugeordnet werden können. Ihre Methoden sind
 * statisch.
 */
public abstract class UIUtility {

    /**
     * A negative value means the density has not been read yet. Once set it is never refreshed, so
     * a later density change is not picked up.
     */
    public static float density = -1;

    /**
     * Lege einen Faden-Aus-Effekt über das übergebene View-Element. Die Methode wartet bis zum Ablauf des delay-Zeitraums, bis sie den Effekt
     * startet.
     *
     * @param view
     * @param delay
     */
    public static void fadeOut(final View view, final long delay) {
        // Fades alpha to 0 over 700 ms after the delay. The AnimatorEventHandler built with 1
        // receives the animator's callbacks.
        ViewPropertyAnimator animator = view.animate();
        animator.setDuration(700);
        animator.alpha(0);
        animator.setStartDelay(delay);
        animator.setListener(new AnimatorEventHandler(view, 1));
        animator.start();

    }

    /**
     * Wicklle einen Einblenden-Effekt über das übergebene View-Element. Die Methode wartet bis zum Ablauf des delay-Zeitraums, bis sie den
     * Effekt startet.
     *
     * @param view
     * @param delay
     */
    public static void fadeIn(final View view, final long delay) {
        // Alpha is reset to 0 and the view is made visible first, so the fade always starts
        // transparent, even from a hidden or half-faded state.
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        ViewPropertyAnimator animator = view.animate();
        animator.setDuration(700);
        animator.setStartDelay(delay);
        animator.alpha(1);
        // view.animate() returns the same animator each time, so a listener left by fadeOut would
        // otherwise fire at the end of this fade-in.
        animator.setListener(null);
        animator.start();
    }

    /**
     * Rechne eine Dimension in Pixeln in einen dp-Wert um.
     *
     * @param px
     * @return
     */
    public static float pxToDp(Context context, float px) {
        // Example: at density 2.0, 300 px becomes 150 dp.
        if (density < 0) {
            density = context.getResources().getDisplayMetrics().density;
        }
        return px / density;
    }

    public static int getColorSafe(Context context, int colorId) {
        try {
            // Any failure, such as an unknown id, is logged and black is returned.
            return context.getColor(colorId);
        } catch (Exception e) {
            AppLogger.wtfException("UIUtility.getColorStateList: ", e);
            return Color.BLACK;
        }
    }

    public static Display getDisplaySafe(Context context) {
        try {
            // getDisplay throws UnsupportedOperationException for a context not tied to a display,
            // and the default display is then fetched from DisplayManager.
            return context.getDisplay();
        } catch (UnsupportedOperationException ex) {
            Log.w("ContextCompat",
                    "The context:"
                            + context
                            + " is not associated with any display. Return a"
                            + " fallback display instead.");
            return context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        }
    }

    public static Drawable getDrawableSafe(Context context, int drawableId) {
        // Hier werden Fehler unterdrückt ..
        Drawable d = null;
        try {
            d = AppUtils.getDrawableCompat(context, drawableId);
        } catch (Exception e) {
            AppLogger.wtfException("UIUtility.getDrawable: ", e);
        }
        // Covers both a thrown exception and a null result, so the return is never null.
        // createRippleDrawable relies on this when it mutates the result without a check.
        if (d == null) {
            d = new ColorDrawable(Color.BLACK);
        }
        return d;
    }

    public static CharSequence getStateDescription(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.getStateDescription();
    }

    /**
     * Liefere die Stiftfarbe, die in Relation zur übergebenen Untergrundfarbe den besten Kontrast liefert. Liegt der beste Kontrastwert
     * unter 0,5, wird eine Warnung protokolliert.
     *
     * @param backgroundColor Untergrundfarbe
     * @return Stiftfarbe, Weiß oder Schwarz
     */
    public static int getTextColorForBackground(int backgroundColor) {
        return pickTextColor(backgroundColor, Color.WHITE, Color.BLACK);
    }

    public static int pickTextColor(int bgColor, int color1, int color2) {
        float abgLuminance1 = Color.luminance(bgColor);
        float luminance1 = Color.luminance(color1);
        // Contrast ratio from relative luminance: lighter plus 0.05 over darker plus 0.05, which
        // lies between 1 and 21. Example: a white background against white gives 1.05 / 1.05 = 1
        // and against black 1.05 / 0.05 = 21, so black is returned.
        float contrast1 = (Math.max(abgLuminance1, luminance1) + 0.05f) / (Math.min(abgLuminance1, luminance1) + 0.05f);

        float abgLuminance2 = Color.luminance(bgColor);
        float luminance2 = Color.luminance(color2);
        float contrast2 = (Math.max(abgLuminance2, luminance2) + 0.05f) / (Math.min(abgLuminance2, luminance2) + 0.05f);

        // The comparison is strict, so on equal contrast color2 is returned.
        if (contrast1 > contrast2) {
            if (contrast1 < 0.5) {
                AppLogger.errorTagged("Speedy", "getTextColorByBackgroundColor: Biggest contrast is less than 0.5: " + contrast1);
            }
            return color1;
        } else {
            if (contrast2 < 0.5) {
                AppLogger.errorTagged("Speedy", "getTextColorByBackgroundColor: Biggest contrast is less than 0.5: " + contrast2);
            }
            return color2;
        }
    }

    /**
     * Liefere einen Farbwert für einen durch Theming bestimmten Attributwert.
     *
     * @param context         aktueller App-Kontext
     * @param colorAttributeId Attributwert
     * @return Farbe, bzw. Schwarz bei einem Fehler
     */
    public static int getThemeColor(Context context, int colorAttributeId) {
        // Black is kept when the attribute is missing or the lookup throws.
        int color = Color.BLACK;
        int[] attrs = new int[]{colorAttributeId};
        try {
            // The single-entry array makes index 0 of the TypedArray this attribute, resolved
            // against the context's theme.
            @SuppressLint("Recycle") TypedArray ta = context.obtainStyledAttributes(attrs);
            try {
                color     = ta.getColor(0, Color.BLACK);
            } finally {
                // Closing in finally releases the TypedArray even when reading it throws.
                if(ta != null) {
                    ta.close();
                }
            }
        } catch (Exception e) {
            AppLogger.wtfSpeedy("UIUtility.getColorStateList: ", e);
        }
        return color;
    }

    /**
     * Liefere einen Farbverlaufswert für einen durch Theming bestimmten Attributwert.
     *
     * @param context         aktueller App-Kontext
     * @param colorAttributeId Attributwert
     * @return Farbverlaufswert, bzw. Schwarz bei einem Fehler
     */
    public static ColorStateList getThemeColorStateList(Context context, int colorAttributeId) {
        int[] attrs = new int[]{colorAttributeId};
        ColorStateList csl = null;
        try {
            @SuppressLint("Recycle") TypedArray ta = context.obtainStyledAttributes(attrs);
            try {
                // getColorStateList gives null for an unset attribute, which the check below turns
                // into black.
                csl = ta.getColorStateList(0);
            } finally {
                if(ta != null) {
                    ta.close();
                }
            }
        } catch (Exception e) {
            AppLogger.wtfSpeedy("UIUtility.getColorStateList: ", e);
        }
        if(csl == null) {
            // Wenn kein Wert aus dem Theming gewonnen werden konnte, dann gib Schwarz zurück.
            csl = ColorStateList.valueOf(Color.BLACK);
        }
        return csl;
    }

    /**
     * Liefere einen Dimensionswert für einen durch Theming bestimmten Attributwert.
     *
     * @param context Aktueller App-Kontext
     * @param colorAttributeId Attributwert
     * @return Dimension in Pixel, oder 0 bei einem Fehler
     */
    public static int getThemeDimensionPixelSize(Context context, int colorAttributeId) {
        int[] attrs = new int[]{colorAttributeId};
        int result = 0;
        try {
            @SuppressLint("Recycle") TypedArray ta = context.obtainStyledAttributes(attrs);
            try {
                // Converts the resolved dimension to whole pixels for the current density, or
                // gives 0 when the attribute is unset.
                result = ta.getDimensionPixelSize(0, 0);
            } finally {
                if(ta != null) {
                    ta.close();
                }
            }
        } catch (Exception e) {
            AppLogger.wtfSpeedy("UIUtility.getColorStateList: ", e);
        }
        return result;
    }

    public static Rect getScreenBounds(Context context) {
        // From API 30 the current window metrics give the bounds. A missing WindowManager yields
        // an empty rect, which isSmallScreen reads as width 0 and therefore as small.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager mWindowManager = context.getSystemService(WindowManager.class);
            if (mWindowManager == null) {
                return new Rect(0, 0, 0, 0);
            }
            return mWindowManager.getCurrentWindowMetrics().getBounds();
        } else {
            // Older versions take the display size from DisplayProvider and place it at the
            // origin.
            Point size = new Point();
            DisplayProvider.getDisplay(context).getSize(size);
            return new Rect(0, 0, size.x, size.y);
        }
    }

    public static boolean isSmallScreen(Context context) {
        Rect screenBounds = UIUtility.getScreenBounds(context);
        // Only the width is tested, so rotating the device can change the result. Example: 1080 px
        // at density 2.625 is about 411 dp, which is small, while 1600 px at 2.0 is 800 dp, which
        // is not. Exactly 600 dp counts as small.
        return UIUtility.pxToDp(context, screenBounds.width()) <= 600;
    }

    public static RippleDrawable createRippleDrawable(Context context, int bgColor, int alpha) {
        Drawable bgDrawable = UIUtility.getDrawableSafe(context, R.drawable.background_button);
        // mutate() gives this drawable its own state, so the tint and alpha set here do not leak
        // to other drawables loaded from the same resource.
        bgDrawable.mutate();
        bgDrawable.setTint(bgColor);
        ShapeDrawable  mask = null;
        // Below full opacity a rectangle mask bounds the ripple. At 255 the mask is null and the
        // ripple is masked by the content layer instead.
        if (alpha < 255) {
            bgDrawable.setAlpha(alpha);
            mask = new ShapeDrawable((new RectShape()));
        }
        // The ripple color is the theme's colorControlHighlight, or black if that lookup fails.
        RippleDrawable rippleBackground = new RippleDrawable(
            UIUtility.getThemeColorStateList(context, android.R.attr.colorControlHighlight),
            bgDrawable,
            mask
        );
        return rippleBackground;
    }

    public static StateListDrawable createStateDrawable(
        Context context, int bgColor, int alpha, int cornerRadius, boolean selected, int inset
    ) {
        // Legt einen Untergrundfarbbereich, der bei gedrückten Tasten den
        // Farbwert gegenüber dem Regulärwert zu einem prägnanteren Farbwert
        // ändert. Zwischen den Farbänderungen ist eine kurze Übergangszeit von
        // 50 ms eingebaut.

        Drawable selectDrawable = null;
        // The rowmarker, tinted with the pressed color, is added for the focused and activated
        // states only when selected is set.
        if (selected) {
            selectDrawable = UIUtility.getDrawableSafe(context, R.drawable.rowmarker);
            selectDrawable.setTint(UIUtility.getThemeColor(context, R.attr.simpleButtonBackgroundColorPressed));
        }

        ShapeDrawable pressedBackground = new ShapeDrawable(new RectShape());
        // The pressed layer is a plain rectangle in the theme's pressed color, and cornerRadius
        // and alpha affect only the normal layer.
        pressedBackground.getPaint().setColor(UIUtility.getThemeColor(context, R.attr.simpleButtonBackgroundColorPressed));
        InsetDrawable pressedDrawable = null;
        // A non-zero inset, in pixels, is applied to the right edge only, on both the pressed and
        // the normal layer.
        if (inset != 0) {
            pressedDrawable = new InsetDrawable(pressedBackground, 0, 0, inset, 0);
        }
        GradientDrawable   RIDrawable       = new GradientDrawable();
        RIDrawable.setColor(bgColor);
        if (alpha < 255) {
            RIDrawable.setAlpha(alpha);
        }
        if (cornerRadius > 0) {
            RIDrawable.setCornerRadius(cornerRadius);
        }
        InsetDrawable RInsetDrawable = null;
        if (inset != 0) {
            RInsetDrawable = new InsetDrawable(RIDrawable, 0, 0, inset, 0);
        }

        StateListDrawable stateDrawable = new StateListDrawable();
        // StateListDrawable uses the first added state set that matches, so pressed beats focused
        // and activated. WILD_CARD, added last, matches every remaining state.
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, (pressedDrawable != null) ? pressedDrawable : pressedBackground);
        if (selectDrawable != null) {
            stateDrawable.addState(new int[]{android.R.attr.state_focused}, selectDrawable);
            stateDrawable.addState(new int[]{android.R.attr.state_activated}, selectDrawable);
        }
        stateDrawable.addState(StateSet.WILD_CARD, (RInsetDrawable != null) ? RInsetDrawable : RIDrawable);
        stateDrawable.setEnterFadeDuration(50);
        stateDrawable.setExitFadeDuration(50);
        return stateDrawable;
    }

    public static int dpToPx(int dp) {
        // Uses the application-wide context from AppContextHolder, for callers that have no
        // Context.
        Context c = AppContextHolder.INSTANCE.getContext();
        return dpToPxWithContext(c, dp);
    }

    public static int dpToPx(Context context, int dp) {
        return dpToPxWithContext(context, dp);
    }

    public static int dpToPxWithContext(Context context, int dp) {
        if (density < 0) {
            density = context.getResources().getDisplayMetrics().density;
        }
        // The cast truncates, so 3 dp at density 2.625 is 7.875 and gives 7 px.
        return (int) ((float) dp * density);
    }


    /**
     * Drehe einen Punkt im Punktebereich um einen Winkel um das Drehzentrum.
     *
     * @param point Punkt im Punktebereich, der um den Drehwinkel gedreht werden soll
     * @param center Drehzentrum
     * @param angle Drehwinkel in Grad.
     * @return Liefert einen neuen Punkt, so wie er um den Drehwinkel versetzt ist.
     */
    public static Point rotatePoint(Point point, Point center, float angle) {
        double angleRad = Math.toRadians(angle);
        Point p = new Point();
        // Rotates the offset from center with the standard 2D rotation, and the int casts truncate
        // before center is added back. Example: (10, 0) about (0, 0) by 90 degrees gives cos about
        // 0 and sin 1, so the result is (0, 10). With y pointing down on screen, positive angles
        // turn clockwise.
        p.x = (int)(Math.cos(angleRad) * (point.x - center.x) - Math.sin(angleRad) * (point.y - center.y));
        p.y = (int)(Math.sin(angleRad) * (point.x - center.x) + Math.cos(angleRad) * (point.y - center.y));
        p.x += center.x;
        p.y += center.y;
        return p;
    }

    /**
     * Setzt HTML-Text und ersetzt die enthaltenen Links durch Spans, die den übergebenen Callback aufrufen.
     */
    public static void setHtmlTextWithLinks(TextView textView, String text, LinkCallback linkCallback) {
        // FROM_HTML_MODE_COMPACT separates block-level elements with single line breaks.
        Spanned          spannedText      = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT);
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(spannedText);
        URLSpan[]              urls             = spannableBuilder.getSpans(0, spannedText.length(), URLSpan.class);
        // Each URLSpan is replaced by a LinkClickSpan built from it and linkCallback, over the
        // same range and with the same flags. The spans are collected into an array before the
        // loop changes the builder.
        for (URLSpan span : urls) {
            int start = spannableBuilder.getSpanStart(span);
            int end   = spannableBuilder.getSpanEnd(span);
            int flags = spannableBuilder.getSpanFlags(span);
            LinkClickSpan clickable = new LinkClickSpan(span, linkCallback);
            spannableBuilder.setSpan(clickable, start, end, flags);
            spannableBuilder.removeSpan(span);
        }
        // LinkMovementMethod is what routes touches on the text to clickable spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableBuilder);
    }

    public static void enableEdgeToEdge(Window window) {
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        // Adds LAYOUT_STABLE to the existing flags rather than replacing them.
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(flags);

        // With fitting turned off, the content draws behind the system bars and has to apply
        // window insets itself.
        disableFitsSystemWindows(window);
    }

    public static void disableFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setStateDescription(AccessibilityNodeInfo accessibilityNodeInfo, CharSequence description) {
        accessibilityNodeInfo.setStateDescription(description);
    }

    // under the names the callers use

    public static int getAttrColor(Context context, int attributeId) {
        return getThemeColor(context, attributeId);
    }

    public static int getAttributeColor(Context context, int attributeId) {
        return getThemeColor(context, attributeId);
    }

    public static int getAttrDimension(Context context, int attributeId) {
        return getThemeDimensionPixelSize(context, attributeId);
    }

    public static int getAttributeDimension(Context context, int attributeId) {
        return getThemeDimensionPixelSize(context, attributeId);
    }

    public static int getAttrDimensionPixelSize(Context context, int attributeId) {
        return getThemeDimensionPixelSize(context, attributeId);
    }

    public static int getDimensionFromAttr(Context context, int attributeId) {
        return getThemeDimensionPixelSize(context, attributeId);
    }

    public static int getThemeDimension(Context context, int attributeId) {
        return getThemeDimensionPixelSize(context, attributeId);
    }

    public static int resolveDimensionAttr(Context context, int attributeId) {
        return getThemeDimensionPixelSize(context, attributeId);
    }

    /**
     * Like getDrawableSafe, this never returns null.
     */
    public static Drawable getDrawable(Context context, int drawableId) {
        return getDrawableSafe(context, drawableId);
    }

    public static int dpToPixel(int dp) {
        return dpToPx(dp);
    }

    public static int toPixels(Context context, int dp) {
        return dpToPxWithContext(context, dp);
    }

    public static int getContrastColor(int backgroundColor) {
        return getTextColorForBackground(backgroundColor);
    }

    /**
     * On API 30 and later this is the window's bounds from the current window metrics.
     */
    public static Rect getAppBounds(Context context) {
        return getScreenBounds(context);
    }
}
