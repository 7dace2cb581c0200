/*
 * Gathers static helpers for several features: spacing and text-layout settings for TextViews,
 * conversion of values into bundles, a one-page PDF report of the register's setup, a
 * password-grant access-token request, width-sequence counting, and upgrades of a user-permissions
 * table. The PDF path starts in writeRegisterReportPdf, which opens one text object on one page
 * and then calls writeProportionalLines, writeFixedWidthLines, write2ColumnsWithoutBorder,
 * writeLinkText, addEmptyLine and drawPageNumber in order. The writers move the shared text cursor
 * downward and lower the static currentY as they go, so they only work inside that open text
 * object and in sequence. The token path runs requestAccessTokenWithPassword, which posts the form
 * and hands the HTTP code and body to parseTokenResponse, which turns them into a DeviceSession
 * with status 0, 1, 2 or 10. countSequences relies on binomial for its counts, and the PDF helpers
 * catch and log their own exceptions instead of throwing.
 */
package app.report2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.icu.text.DecimalFormatSymbols;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;

import logging.ExceptionLogger;
import amounts.AmountMode;
import anim.AnimationCallback;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import app.Interval;
import app.ProtocolVersion;
import auth.TokenInfo;
import accessibility.AccessibilityNodeUtils;
import enums.BarcodeTypes;
import collections.CollectionUtils;
import com.brideto.cashbox.model.devices.tse.TSEDriverRegistry;
import com.pepperm.cashbox.demo.R;
import app.files2.Message2;
import app.files2.Utility;
import app.tls.AbstractConverter;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSFloat;
import com.tom_roush.pdfbox.cos.COSDictionary;
import time.DateTimeValue;
import app.db.CommonUtils;
import device.DeviceSession;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import app.data.ServerTimestamp;
import app.helper.DbUtility;
import app.keys.HashedKey;
import app.keys.InputKeys;
import app.log.AppLogger;
import app.network.NetworkHttpRequest;
import app.network.NetworkManager;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import parsing.PrefixedNumber;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import app.pos.proxy.PosControlClient;
import precomputed.TextLayoutParams;
import app.activityresult.PermissionResult;
import scheduler.TaskScheduler;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import text.TextUtils2;
import textcompat.Executor2;
import time.Clock;
import app.model.tse2.TseInfo;
import support.types.ObjectUtils;
import widget.ActionModeCallbackWrapper;

import java.net.URLEncoder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

public abstract class CashRegisterReportUtils implements AnimationCallback {
    /**
     * Upper bound of the page's side margin in writeRegisterReportPdf, where it is clamped against
     * MIN_BLOCK_WIDTH; its value is set in the static block.
     */
    public static final float MAX_BLOCK_WIDTH;
    public static final float MIN_BLOCK_WIDTH;
    /**
     * Distance below the top edge of the page at which the first line of the report starts.
     */
    public static final float TOP_MARGIN;
    /**
     * Height of the page-number line; drawPageNumber applies it right after beginText, when the
     * text position is back at the page origin, so it counts from the bottom edge.
     */
    public static final float HEADER_OFFSET;
    /**
     * Running y of the text cursor, shared by all writer methods: each line they emit lowers it by
     * the font size or gap they move down, and writeRegisterReportPdf resets it at the start of
     * each report and reads it to place the link.
     */
    public static float currentY;
    public static PosControlClient sharedState;

    /**
     * Makes the distance from the view's top to the first baseline equal top. From API 28 on the
     * value goes to Executor2.setFallbackLineSpacing; before that it sets the top padding.
     * Negative values are rejected.
     */
    public static void setTopPaddingFont(TextView view, int top) {
        if (top < 0) {
            throw new IllegalArgumentException();
        }
        if (Build.VERSION.SDK_INT >= 28) {
            Executor2.setFallbackLineSpacing(view, top);
            return;
        }
        Paint paint = view.getPaint();
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Android font metrics give top and ascent as negative offsets above the baseline; with
        // font padding included the taller top counts. For top = 20 and ascent = -15 the padding
        // becomes 20 + (-15) = 5.
        int fontTop = view.getIncludeFontPadding() ? metrics.top : metrics.ascent;
        // When the font alone already reaches as high as the requested distance, the padding is
        // left unchanged rather than set to zero or below.
        if (top > Math.abs(fontTop)) {
            view.setPadding(view.getPaddingLeft(), top + fontTop, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /**
     * Makes the distance from the last baseline to the view's bottom equal bottom by adjusting the
     * bottom padding; unlike the top variant there is no API branch. Negative values are rejected.
     */
    public static void setBottomPaddingFont(TextView view, int bottom) {
        if (bottom < 0) {
            throw new IllegalArgumentException();
        }
        Paint.FontMetricsInt metrics = view.getPaint().getFontMetricsInt();
        // bottom and descent are positive offsets below the baseline, so bottom = 12 with descent
        // = 4 gives a padding of 8; a smaller request leaves the padding unchanged.
        int fontBottom = view.getIncludeFontPadding() ? metrics.bottom : metrics.descent;
        if (bottom > Math.abs(fontBottom)) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom - fontBottom);
        }
    }

    /**
     * Sets the distance between baselines to lineHeight by adding the difference from the font's
     * own line spacing as extra spacing, with the multiplier kept at 1.
     */
    public static void setLineHeight(TextView view, int lineHeight) {
        if (lineHeight < 0) {
            throw new IllegalArgumentException();
        }
        // With a null argument getFontMetricsInt returns the font's recommended line spacing; for
        // lineHeight 24 and a spacing of 19 the extra is 5, and a smaller lineHeight yields a
        // negative extra that tightens the lines.
        int fontHeight = view.getPaint().getFontMetricsInt(null);
        if (lineHeight != fontHeight) {
            view.setLineSpacing(lineHeight - fontHeight, 1.0f);
        }
    }

    /**
     * Sets or, with empty text, removes the view's tooltip, through the appcompat TooltipCompat.
     */
    public static void setTooltipCompat(View view, CharSequence charSequence) {
        TooltipCompat.setTooltipText(view, charSequence);
    }

    /**
     * Undoes wrapCallback: on API 26 and later a wrapper is replaced by its delegate, and any
     * other callback is returned unchanged.
     */
    public static ActionMode.Callback unwrapCallback(ActionMode.Callback callback) {
        if ((callback instanceof ActionModeCallbackWrapper) && Build.VERSION.SDK_INT >= 26) {
            return ((ActionModeCallbackWrapper) callback).delegate;
        }
        return callback;
    }

    /**
     * Wraps a callback together with its TextView only on API 26 and 27; null callbacks and ones
     * already wrapped are passed through, so a callback is never wrapped twice.
     */
    public static ActionMode.Callback wrapCallback(ActionMode.Callback callback, TextView textView) {
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <= 27 && !(callback instanceof ActionModeCallbackWrapper) && callback != null) {
            return new ActionModeCallbackWrapper(callback, textView);
        }
        return callback;
    }

    /**
     * The code of a message's status bits: its lowest set flag, such as 2 for a message whose
     * version could not be read, 4 for a missing required bundle or 0x10 for a bundle that failed
     * to read; 0 for a status without flags. Rejected requests carry it negated as their detail.
     */
    public static int codeOf(int status) {
        return Integer.lowestOneBit(status);
    }

    /**
     * Splits a packed value into major and minor: the major is everything above the low 8 bits,
     * shifted without sign, and the minor is the low 8 bits cast to byte. 0x0102 gives (1, 2),
     * while 0x01FF gives minor -1 because of the cast.
     */
    public static final ProtocolVersion toBytePair(int i) {
        return new ProtocolVersion(i >>> 8, (byte) i);
    }

    /**
     * Packs major into the bits above the low byte and ORs in minor, so (1, 2) gives 0x0102 = 258.
     */
    public static final int combineBytes(ProtocolVersion protocolVersion) {
        return (protocolVersion.major << 8) | protocolVersion.minor;
    }

    /**
     * Copies the interval's fields into a new PersistableBundle under the fixed InputKeys entries;
     * a null interval gives null instead of an empty bundle.
     */
    public static PersistableBundle toPersistableBundle(Interval interval) {
        Integer code;
        if (interval == null) {
            return null;
        }
        PersistableBundle persistableBundle = new PersistableBundle();
        AbstractConverter.putValue(persistableBundle, InputKeys.IntKeyA, interval.tag);
        AbstractConverter.putValue(persistableBundle, InputKeys.IntKeyB, interval.lower);
        AbstractConverter.putValue(persistableBundle, InputKeys.IntKeyC, interval.upper);
        AbstractConverter.putValue(persistableBundle, InputKeys.BoolKeyD, interval.closed);
        AbstractConverter.putValue(persistableBundle, InputKeys.BoolKeyE, interval.unbounded);
        AbstractConverter.putValue(persistableBundle, InputKeys.BoolKeyF, interval.flag);
        HashedKey hashedKey = InputKeys.IntKeyG;
        int step = interval.step;
        // A step of 0 means no step: null is passed for that key, and any other step is stored as
        // the code BarcodeTypes.toCode returns for it.
        if (step != 0) {
            code = Integer.valueOf(BarcodeTypes.toCode(step));
        } else {
            code = null;
        }
        AbstractConverter.putValue(persistableBundle, hashedKey, code);
        return persistableBundle;
    }

    /**
     * Parses a number with an optional leading prefix character, either written plainly
     * ("x123") or quoted ("'x'123").
     */
    public static PrefixedNumber parsePrefixedNumber(String text) {
        try {
            int length = text.length();
            int codePoint;
            // Walks the text by code point so that characters outside the basic plane are stepped
            // over as one unit; the first non-digit anywhere switches to the prefixed form.
            for (int index = 0; index < length; index += Character.charCount(codePoint)) {
                codePoint = Character.codePointAt(text, index);
                if (!Character.isDigit(codePoint)) {
                    // The prefix is always taken from the first character, wherever the non-digit
                    // was found, so "-5" gives the prefix '-' and the number 5, not -5.
                    char prefix = text.charAt(0);
                    int start = 1;
                    // The quoted form needs more than three characters with a quote at index 2, so
                    // "'x'7" takes 'x' and starts at index 3; "'x'" alone falls back to the plain
                    // form with the quote as the prefix.
                    if (prefix == '\'' && text.length() > 3 && text.charAt(2) == '\'') {
                        prefix = text.charAt(1);
                        start = 3;
                    }
                    return new PrefixedNumber(Character.valueOf(prefix), Integer.parseInt(TextUtils2.drop(start, text)));
                }
            }
            // Text made only of digits has no prefix; empty text reaches this line too, and
            // parseInt rejects it.
            return new PrefixedNumber((Character) null, Integer.parseInt(text));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * Formats through the shared ServerTimestamp.DATE_FORMAT under its own lock, since
     * java.text.DateFormat keeps internal state and must not be used by two threads at once.
     */
    public static String formatDate(long millis) {
        DateFormat format = ServerTimestamp.DATE_FORMAT;
        synchronized (format) {
            return format.format(new Date(millis));
        }
    }

    /**
     * Reads a PermissionResult from the bundle: from API 34 on via
     * AccessibilityNodeUtils.getParcelableValue, before that with the untyped getParcelable,
     * returning null when the key is missing or holds another type.
     */
    public static Object getParcelableCompat(String str, Bundle bundle) {
        if (Build.VERSION.SDK_INT >= 34) {
            return AccessibilityNodeUtils.getParcelableValue(str, bundle);
        }
        Parcelable parcelable = bundle.getParcelable(str);
        if (PermissionResult.class.isInstance(parcelable)) {
            return parcelable;
        }
        return null;
    }

    /**
     * Stores data under key, picking the typed put from its runtime type; null data writes
     * nothing, and a value of a type with no branch, or one the target bundle cannot hold, is
     * dropped without an error. Nested collections, maps and bundles are converted recursively
     * into PersistableBundles.
     */
    public static void putObjectInBundle(String key, Object data, BaseBundle bundle) {
        if (data != null) {
            if (data instanceof CharSequence) {
                String str = data.toString();
                // Empty text is skipped, so an empty string writes no entry at all and leaves
                // whatever was under the key.
                if (str.length() <= 0) {
                    return;
                } else {
                    bundle.putString(key, str);
                }
            } else if (data instanceof Integer) {
                bundle.putInt(key, ((Number) data).intValue());
            } else if (data instanceof Long) {
                bundle.putLong(key, ((Number) data).longValue());
            } else if (data instanceof Double) {
                bundle.putDouble(key, ((Number) data).doubleValue());
            } else if (data instanceof Boolean) {
                bundle.putBoolean(key, ((Boolean) data).booleanValue());
            } else if (data instanceof Enum) {
                bundle.putString(key, data.toString());
                bundle.putInt(key + ".o", ((Enum) data).ordinal());
            } else if ((data instanceof Object[]) && ObjectUtils.isAssignable(data.getClass().getComponentType(), String.class)) {
                bundle.putStringArray(key, (String[]) data);
            } else if ((data instanceof Object[]) && ObjectUtils.isAssignable(data.getClass().getComponentType(), Parcelable.class)) {
                // Parcelable arrays can only go into a Bundle; with a PersistableBundle target
                // nothing is written.
                if (bundle instanceof Bundle) {
                    ((Bundle) bundle).putParcelableArray(key, (Parcelable[]) data);
                }
            } else {
                int i = 0;
                // BaseBundle offers no byte, char or short arrays, so these are widened into int
                // arrays; bytes keep their sign, turning 0xFF into -1, while chars become their
                // unsigned code values.
                if (data instanceof byte[]) {
                    byte[] bytes = (byte[]) data;
                    int[] ints = new int[bytes.length];
                    int length = bytes.length;
                    int index = 0;
                    while (i < length) {
                        ints[index] = bytes[i];
                        i++;
                        index++;
                    }
                    bundle.putIntArray(key, ints);
                } else if (data instanceof char[]) {
                    char[] chars = (char[]) data;
                    int[] ints = new int[chars.length];
                    int length = chars.length;
                    int index = 0;
                    while (i < length) {
                        ints[index] = chars[i];
                        i++;
                        index++;
                    }
                    bundle.putIntArray(key, ints);
                } else if (data instanceof short[]) {
                    short[] shorts = (short[]) data;
                    int[] ints = new int[shorts.length];
                    int length = shorts.length;
                    int index = 0;
                    while (i < length) {
                        ints[index] = shorts[i];
                        i++;
                        index++;
                    }
                    bundle.putIntArray(key, ints);
                } else if (data instanceof int[]) {
                    bundle.putIntArray(key, (int[]) data);
                } else if (data instanceof long[]) {
                    bundle.putLongArray(key, (long[]) data);
                } else if (data instanceof double[]) {
                    bundle.putDoubleArray(key, (double[]) data);
                } else if (data instanceof boolean[]) {
                    bundle.putBooleanArray(key, (boolean[]) data);
                } else if (data instanceof PersistableBundle) {
                    if (bundle instanceof PersistableBundle) {
                        ((PersistableBundle) bundle).putPersistableBundle(key, new PersistableBundle((PersistableBundle) data));
                    } else {
                        bundle.putAll((PersistableBundle) data);
                    }
                } else if (data instanceof Collection) {
                    if (bundle instanceof PersistableBundle) {
                        PersistableBundle persistableBundle = new PersistableBundle();
                        for (Object element : (Collection<?>) data) {
                            int next = i + 1;
                            // next is computed before the check, so a wrapped negative index is
                            // caught before it is used as a key.
                            if (i < 0) {
                                CollectionUtils.throwIndexOverflow();
                                throw null;
                            }
                            if (element != null) {
                                putObjectInBundle(i + "-", element, persistableBundle);
                            }
                            i = next;
                        }
                        ((PersistableBundle) bundle).putPersistableBundle(key, persistableBundle);
                    }
                } else if (data instanceof Map) {
                    if (bundle instanceof PersistableBundle) {
                        PersistableBundle persistableBundle2 = new PersistableBundle();
                        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                            Object key2 = entry.getKey();
                            Object value = entry.getValue();
                            if (key2 != null && value != null) {
                                putObjectInBundle(key2.toString(), value, persistableBundle2);
                            }
                        }
                        ((PersistableBundle) bundle).putPersistableBundle(key, persistableBundle2);
                    }
                } else if (data instanceof BaseBundle) {
                    // Another bundle is rebuilt entry by entry through this method into a new
                    // PersistableBundle sized to its key count, so entries a PersistableBundle
                    // cannot hold drop out.
                    if (bundle instanceof PersistableBundle) {
                        PersistableBundle persistableBundle3 = (PersistableBundle) bundle;
                        BaseBundle other = (BaseBundle) data;
                        Set<String> keys = other.keySet();
                        PersistableBundle persistableBundle4 = new PersistableBundle(keys.size());
                        for (String str2 : keys) {
                            putObjectInBundle(str2, other.get(str2), persistableBundle4);
                        }
                        persistableBundle3.putPersistableBundle(key, persistableBundle4);
                    }
                } else if ((data instanceof Parcelable) && (bundle instanceof Bundle)) {
                    ((Bundle) bundle).putParcelable(key, (Parcelable) data);
                }
            }
        }
    }

    /**
     * Moves the text cursor down by i points and lowers currentY by the same; currentY only
     * changes once the move succeeded, and a failure is just logged.
     */
    public static void addEmptyLine(PDPageContentStream contentStream, int i) {
        try {
            contentStream.newLineAtOffset(0.0f, -i);
            currentY -= i;
        } catch (Exception e) {
            AppLogger.warnException("CashRegisterReporting.addEmptyLine failed with :", e);
        }
    }

    /**
     * Writes a borderless two-column table inside the open text object: each row's label wraps
     * into 45% of the width, and its value is cut into 36-character Courier lines at
     * leftColumnOffset. The right list needs at least as many entries as the left, since a missing
     * value throws and the catch ends the table there.
     */
    public static void write2ColumnsWithoutBorder(PDPageContentStream contentStream, int textBoxWidth, float leftColumnOffset, ArrayList<String> leftColumnValues, ArrayList<String> rightColumnValues) {
        try {
            int row = 0;
            while (row < leftColumnValues.size()) {
                String str = leftColumnValues.get(row);
                String str2 = rightColumnValues.get(row);
                PDType1Font regularFont = PDType1Font.HELVETICA;
                float writeProportionalLines = writeProportionalLines(str, contentStream, (int) (textBoxWidth * 0.45d), 10, regularFont, true);
                // The label left the cursor its height below the row's top, so moving right by the
                // offset and up by that height puts the value on the label's first line.
                contentStream.newLineAtOffset(leftColumnOffset, writeProportionalLines);
                float writeFixedWidthLines = writeFixedWidthLines(str2, contentStream, 36, 10, PDType1Font.COURIER);
                // The cursor now sits below the value; when the label was taller it moves down the
                // difference so the next row starts under both. A label of 25 points and a value
                // of 15 gives an extra step of -10, and the x offset is undone in both cases.
                if (writeProportionalLines > writeFixedWidthLines) {
                    currentY += writeFixedWidthLines - writeProportionalLines;
                    contentStream.newLineAtOffset(-leftColumnOffset, writeFixedWidthLines - writeProportionalLines);
                } else {
                    contentStream.newLineAtOffset(-leftColumnOffset, 0.0f);
                }
                row++;
            }
        } catch (Exception e) {
            AppLogger.warnException("CashRegisterReporting.write2ColumnsWithoutBorder: failed with ", e);
        }
    }

    /**
     * Replaces the open text object with a new one so the position counts from the page origin,
     * and writes the page line at x = maxWidth. The text object stays open, so the caller must
     * call endText afterwards.
     */
    public static void drawPageNumber(PDPageContentStream contentStream, Context context, float maxWidth) {
        try {
            contentStream.endText();
            contentStream.beginText();
            contentStream.newLineAtOffset(maxWidth, HEADER_OFFSET);
            contentStream.setFont(PDType1Font.COURIER, 10.0f);
            // The page count is written as the fixed text page 1 of 1, followed by the report
            // title with "$1" and "$2" replaced by the cashbox name and id and ".pdf" added.
            contentStream.showText(context.getString(R.string.lbl_page) + " 1 " + context.getString(R.string.lbl_of) + " 1" + "    " + context.getString(R.string.lbl_cashRegisterReportingTechnicalCashboxInformation).replace("$1", SettingKey.CASHBOX_NAME.getValue()).replace("$2", Long.toString(SettingKey.CASHBOX_ID.getLongValue())) + ".pdf");
        } catch (Exception e) {
            AppLogger.error("CashRegisterReporting.drawPageNumber: Error while writing page numbers: " + e.getClass() + " " + e.getMessage());
        }
    }

    /**
     * Writes the text word-wrapped to the given width and returns the height used.
     */
    public static int writeProportionalLines(String str, PDPageContentStream contentStream, int maxWidth, int fontSize, PDType1Font standardFonts, boolean remove) {
        float size = fontSize;
        int height = 0;
        try {
            contentStream.setFont(standardFonts, size);
            float limit = maxWidth;
            // Text whose measured width is within the limit takes the single-line path at the end,
            // which never adds the 5-point gap.
            if (standardFonts.getStringWidth(str) > limit) {
                int breakpoint = -1;
                while (str.length() > 0) {
                    // Looks for the next space after the last place that still fitted; with no
                    // more spaces the candidate line runs to the end of the text.
                    int indexOf = str.indexOf(32, breakpoint + 1);
                    if (indexOf < 0) {
                        indexOf = str.length();
                    }
                    // getStringWidth measures in thousandths of the font size, so the width is
                    // scaled by size / 1000. If the line up to this space is too wide, the text up
                    // to the previous fitting space is printed; if there was none, the whole word
                    // goes out on its own line, even if it is still too wide.
                    if (standardFonts.getStringWidth(str.substring(0, indexOf)) * size / 1000.0f > limit) {
                        if (breakpoint < 0) {
                            breakpoint = indexOf;
                        }
                        contentStream.showText(str.substring(0, breakpoint));
                        currentY -= size;
                        height += fontSize;
                        contentStream.newLineAtOffset(0.0f, -fontSize);
                        // The rest is trimmed so the next line does not start with the space it
                        // was broken at. For "aa bb cc" where only "aa bb" fits, the lines are "aa
                        // bb" and "cc", 20 points at size 10.
                        str = str.substring(breakpoint).trim();
                        breakpoint = -1;
                    } else if (indexOf == str.length()) {
                        contentStream.showText(str);
                        currentY -= size;
                        height += fontSize;
                        contentStream.newLineAtOffset(0.0f, -fontSize);
                        str = "";
                    } else {
                        breakpoint = indexOf;
                    }
                }
                // remove adds a 5-point gap after wrapped text only; the height reported grows by
                // the same 5 so callers such as write2ColumnsWithoutBorder can align columns.
                if (!remove) {
                    return height;
                }
                currentY -= 5.0f;
                height += 5;
                contentStream.newLineAtOffset(0.0f, -5.0f);
                return height;
            }
            contentStream.showText(str);
            currentY -= size;
            height = fontSize;
            contentStream.newLineAtOffset(0.0f, -fontSize);
            return height;
        } catch (Exception e) {
            // On failure the height of the lines already written is returned, so the caller's
            // layout still matches what reached the stream.
            ExceptionLogger.appendAndLog(e, new StringBuilder("CashRegisterReporting.setTextProportionalFont: Error splitting the text line. "), " ", "Speedy");
            return height;
        }
    }

    /**
     * Prints the label of an anchor-like text in blue and then adds a link annotation to the page
     * that opens its URL. baseY is the text's y before writing, and maxWidth is the left x of the
     * clickable area.
     */
    public static void writeLinkText(String str, PDPageContentStream contentStream, float maxWidth, float baseY, int textWidth, PDType1Font standardFonts, PDPage pdfPage) {
        float fontSize = 10;
        float f = baseY + fontSize;
        try {
            // URL between '=' and '>', label between '>' and the last '<'
            String substring = str.substring(str.indexOf(61) + 1, str.indexOf(62));
            String substring2 = str.substring(str.indexOf(62) + 1, str.lastIndexOf(60));
            contentStream.setNonStrokingColor(0.0f, 0.49803922f, 1.0f);
            // No trailing gap is added, so the caller's next line follows right under the label.
            writeProportionalLines(substring2, contentStream, textWidth, 10, standardFonts, false);
            contentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);
            PDAnnotation pdfAnnotation = new PDAnnotationLink();
            COSDictionary parameterMap = pdfAnnotation.getCOSObject();
            parameterMap.setName(COSName.SUBTYPE, "Link");
            COSDictionary map2 = new COSDictionary();
            map2.setName(COSName.TYPE, "Action");
            COSName configKey2 = COSName.S;
            map2.setName(configKey2, "URI");
            map2.setString(COSName.URI, substring);
            // The action dictionary has /S /URI with the address in /URI, which PDF viewers open
            // on a click.
            parameterMap.setItem(COSName.A, map2);
            COSDictionary pdActionGoTo = new COSDictionary();
            // /BS with /S /U asks for an underline as the link's border style.
            pdActionGoTo.setName(configKey2, "U");
            parameterMap.setItem(COSName.BS, pdActionGoTo);
            // The clickable area runs from maxWidth to maxWidth plus the label's width at 10
            // points, measured as one unwrapped line.
            float measureWidth = standardFonts.getStringWidth(substring2) / 1000.0f * fontSize + maxWidth;
            COSArray rectangle = new PDRectangle().getCOSArray();
            rectangle.set(0, new COSFloat(maxWidth));
            rectangle.set(1, new COSFloat(f));
            rectangle.set(2, new COSFloat(measureWidth));
            // The rectangle's y values are baseY + 10 and baseY + 8, so for baseY 500 the area
            // spans 508 to 510.
            rectangle.set(3, new COSFloat(f - 2.0f));
            AmountMode amountMode = AmountMode.DEFAULT;
            float[] color = (new float[]{0.0f, 0.5f, 1.0f}).clone();
            COSName configKey3 = COSName.C;
            COSArray arrayValue2 = new COSArray();
            // /C sets the annotation's colour as RGB components from 0 to 1.
            arrayValue2.setFloatArray(color);
            parameterMap.setItem(configKey3, arrayValue2);
            parameterMap.setItem(COSName.RECT, rectangle);
            pdfPage.getAnnotations().add(pdfAnnotation);
        } catch (Exception e) {
            // Falls back to writing the whole raw text, markup included, in the normal colour and
            // without a link.
            AppLogger.warnException("CashRegisterReporting.setTextLink failed > write text directly. Exception is: ", e);
            writeProportionalLines(str, contentStream, textWidth, 10, standardFonts, false);
        }
    }

    /**
     * Writes the text in chunks of a fixed number of characters and returns the height used.
     */
    public static int writeFixedWidthLines(String str, PDPageContentStream contentStream, int maxWidth, int fontSize, PDType1Font standardFonts) {
        float f = fontSize;
        int height = 0;
        try {
            contentStream.setFont(standardFonts, f);
            // A text that fits on one line gets the line plus a 5-point gap, so it reports
            // fontSize + 5.
            if (str.length() <= maxWidth) {
                contentStream.showText(str);
                currentY -= f;
                height = fontSize;
                contentStream.newLineAtOffset(0.0f, -fontSize);
                currentY -= 5.0f;
                height += 5;
                contentStream.newLineAtOffset(0.0f, -5.0f);
                return height;
            }
            // The loop runs length / maxWidth + 1 times: full chunks take fontSize each and a
            // final partial chunk adds the 5-point gap. With 40 characters and a width of 36 the
            // lines are 36 and 4 characters, giving 10 + 10 + 5 = 25.
            for (int line = 0; line <= str.length() / maxWidth; line++) {
                int i4 = maxWidth * (line + 1);
                if (i4 <= str.length()) {
                    contentStream.showText(str.substring(line * maxWidth, i4));
                    currentY -= f;
                    height += fontSize;
                    contentStream.newLineAtOffset(0.0f, -fontSize);
                } else {
                    int i5 = line * maxWidth;
                    // When the length is an exact multiple of maxWidth the last pass finds nothing
                    // left, so 72 characters at 36 return 20 with no gap.
                    if (!str.substring(i5).isEmpty()) {
                        contentStream.showText(str.substring(i5));
                        currentY -= f;
                        height += fontSize;
                        contentStream.newLineAtOffset(0.0f, -fontSize);
                        currentY -= 5.0f;
                        height += 5;
                        contentStream.newLineAtOffset(0.0f, -5.0f);
                    }
                }
            }
            return height;
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("CashRegisterReporting.setText: Error splitting the text line. "), " ", "Speedy");
            return height;
        }
    }

    /**
     * Collects the paint, text direction, break strategy and hyphenation frequency a StaticLayout
     * needs to match the view; from API 28 on Executor2.fromLayout supplies them instead.
     */
    public static TextLayoutParams buildStaticLayoutParams(TextView textView) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 28) {
            return new TextLayoutParams(Executor2.fromLayout(textView));
        }
        // The paint is copied so later layout work cannot change the view's own paint.
        TextPaint textPaint = new TextPaint(textView.getPaint());
        TextDirectionHeuristic textDir = TextDirectionHeuristics.FIRSTSTRONG_LTR;
        int breakStrategy = textView.getBreakStrategy();
        int hyphenationFrequency = textView.getHyphenationFrequency();
        // Password fields always lay out left to right, whatever their text direction setting.
        if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
            textDir = TextDirectionHeuristics.LTR;
        } else if (sdk >= 28 && (textView.getInputType() & 15) == 3) {
            byte directionality = Character.getDirectionality(Executor2.getDigitStrings(DecimalFormatSymbols.getInstance(textView.getTextLocale()))[0].codePointAt(0));
            textDir = directionality != 1 && directionality != 2 ? TextDirectionHeuristics.LTR : TextDirectionHeuristics.RTL;
        } else {
            boolean rtl = textView.getLayoutDirection() == 1;
            // Each text direction setting is mapped to its matching heuristic; case 6 keeps the
            // first-strong left-to-right default, and any value not listed follows the layout
            // direction, where 1 means right to left.
            switch (textView.getTextDirection()) {
                case 2:
                    textDir = TextDirectionHeuristics.ANYRTL_LTR;
                    break;
                case 3:
                    textDir = TextDirectionHeuristics.LTR;
                    break;
                case 4:
                    textDir = TextDirectionHeuristics.RTL;
                    break;
                case 5:
                    textDir = TextDirectionHeuristics.LOCALE;
                    break;
                case 6:
                    break;
                case 7:
                    textDir = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    break;
                default:
                    if (rtl) {
                        textDir = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    }
                    break;
            }
        }
        return new TextLayoutParams(textPaint, textDir, breakStrategy, hyphenationFrequency);
    }

    /**
     * Builds the one-page report and saves it into the stream. Any failure after setup is logged,
     * and the document is then not saved, so the stream may stay empty.
     */
    public static void writeRegisterReportPdf(ByteArrayOutputStream byteArrayOutputStream) {
        Context appContext = DbUtility.appContext;
        try {
            // PDFBox on Android needs its resource loader set up once before fonts are used; a
            // failed setup is logged and the report is still attempted.
            if (PDFBoxResourceLoader.isReady()) {
                AppLogger.warn("CashRegisterReporting.getRegisterReportingForTaxOffice: already initialized");
            } else {
                PDFBoxResourceLoader.init(appContext.getApplicationContext());
                AppLogger.warn("CashRegisterReporting.getRegisterReportingForTaxOffice: PDFBoxResourceLoader.init successful");
            }
        } catch (Exception e) {
            AppLogger.error("CashRegisterReporting.getRegisterReportingForTaxOffice: PDFBoxResourceLoader.init error: " + e.getClass() + e.getMessage());
        }
        // The margin is MAX_BLOCK_WIDTH clamped between MIN_BLOCK_WIDTH and MAX_BLOCK_WIDTH; with
        // the values from the static block, min(MAX, MAX) = MAX and max(MIN, MAX) = MAX, so it
        // equals MAX_BLOCK_WIDTH.
        float max = Math.max(MIN_BLOCK_WIDTH, Math.min(MAX_BLOCK_WIDTH, 1.0f * MAX_BLOCK_WIDTH));
        PDType1Font font = PDType1Font.COURIER;
        // The text width is that of 80 average Courier characters at 10 points, and the page is
        // that width plus a margin on each side.
        float measureWidth = font.getAverageFontWidth() / 1000.0f * 10.0f * 80.0f;
        float margins = 2.0f * max;
        float pageWidth = measureWidth + margins;
        float textWidth = pageWidth - margins;
        int i = (int) textWidth;
        PDRectangle rectangle = new PDRectangle(pageWidth, 841.8895f);
        // currentY starts TOP_MARGIN below the page's top edge and is lowered by every line
        // written below.
        currentY = 841.8895f - TOP_MARGIN;
        // The right column begins at 55% of the page width, measured from the left margin; for a
        // 600-point page and a 56.69 margin the offset is 330 - 56.69 = 273.31.
        float columnOffset = pageWidth - 0.45f * pageWidth - max;
        try (PDDocument pdfDocument = new PDDocument()) {
            PDPage page = new PDPage();
            page.setMediaBox(rectangle);
            pdfDocument.addPage(page);
            // The content stream is closed when its try block ends, which has to happen before the
            // document is saved below; the document itself closes after saving.
            try (PDPageContentStream contentStream = new PDPageContentStream(pdfDocument, page)) {
                contentStream.beginText();
                // The first offset in a new text object counts from the page origin, placing the
                // cursor at the left margin and currentY.
                contentStream.newLineAtOffset(max, currentY);
                writeProportionalLines(appContext.getString(R.string.lbl_cashRegisterReportingMainHeadLine), contentStream, i, 14, PDType1Font.HELVETICA_BOLD, false);
                addEmptyLine(contentStream, 10);
                writeProportionalLines(appContext.getString(R.string.lbl_cashRegisterReportingOperatingDescription1), contentStream, i, 10, PDType1Font.HELVETICA, false);
                addEmptyLine(contentStream, 10);
                writeProportionalLines(appContext.getString(R.string.lbl_cashRegisterReportingOperatingDescription2), contentStream, i, 10, PDType1Font.HELVETICA, false);
                addEmptyLine(contentStream, 10);
                writeProportionalLines(appContext.getString(R.string.lbl_cashRegisterReportingOperatingDescription3), contentStream, i, 10, PDType1Font.HELVETICA, false);
                addEmptyLine(contentStream, 10);
                writeProportionalLines(appContext.getString(R.string.lbl_cashRegisterReportingOperatingDescription4), contentStream, i, 10, PDType1Font.HELVETICA, false);
                // The link's area is placed from the left margin and the current y, just before
                // its label is written.
                writeLinkText(appContext.getString(R.string.lbl_cashRegisterReportingOperatingDescription4Link), contentStream, max, currentY, i, PDType1Font.HELVETICA, page);
                addEmptyLine(contentStream, 10);
                writeProportionalLines(appContext.getString(R.string.lbl_cashRegisterReportingTechnicalCashboxInformation).replace("$1", SettingKey.CASHBOX_NAME.getValue()).replace("$2", Long.toString(SettingKey.CASHBOX_ID.getLongValue())) + ":", contentStream, i, 14, PDType1Font.HELVETICA_BOLD, false);
                addEmptyLine(contentStream, 10);
                ArrayList<String> arrayList = new ArrayList<>();
                ArrayList<String> arrayList2 = new ArrayList<>();
                arrayList.add(appContext.getString(R.string.lbl_fieldValueCashBoxName));
                arrayList2.add(SettingKey.CASHBOX_NAME.getValue());
                arrayList.add(appContext.getString(R.string.lbl_companyFiscalTaxID));
                // Empty settings are shown as the no-data label rather than an empty cell.
                arrayList2.add(SettingKey.COMPANY_FISCALTAXID.getValue().length() != 0 ? SettingKey.COMPANY_FISCALTAXID.getValue() : appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterTaxablePersonInformation));
                arrayList2.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));
                write2ColumnsWithoutBorder(contentStream, i, columnOffset, arrayList, arrayList2);
                addEmptyLine(contentStream, 10);
                writeProportionalLines(appContext.getString(R.string.lbl_cashRegisterReportingOperatingSite), contentStream, i, 12, PDType1Font.HELVETICA_BOLD, false);
                addEmptyLine(contentStream, 3);
                arrayList.clear();
                arrayList2.clear();
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingNameOperatingSite));
                arrayList2.add(SettingKey.CASHBOX_LOCATION_NAME.getValue().length() != 0 ? SettingKey.CASHBOX_LOCATION_NAME.getValue() : appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingOperatingSiteDeployedCashRegisterCount));
                arrayList2.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingOperatingSiteDecommisioning));
                arrayList2.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));
                arrayList.add(appContext.getString(R.string.lbl_street));
                arrayList2.add(SettingKey.CASHBOX_LOCATION_STREET.getValue().length() != 0 ? SettingKey.CASHBOX_LOCATION_STREET.getValue() : appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));
                arrayList.add(appContext.getString(R.string.lbl_postalCode) + "/" + appContext.getString(R.string.lbl_city));
                // Postal code and city are joined with a space, so both being empty leaves a
                // one-character string, which is replaced by the no-data label.
                arrayList2.add((SettingKey.CASHBOX_LOCATION_POSTALCODE.getValue() + " " + SettingKey.CASHBOX_LOCATION_CITY.getValue()).length() != 1 ? SettingKey.CASHBOX_LOCATION_POSTALCODE.getValue() + " " + SettingKey.CASHBOX_LOCATION_CITY.getValue() : appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));
                write2ColumnsWithoutBorder(contentStream, i, columnOffset, arrayList, arrayList2);
                addEmptyLine(contentStream, 10);
                writeProportionalLines(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterInformation), contentStream, i, 12, PDType1Font.HELVETICA_BOLD, false);
                addEmptyLine(contentStream, 3);
                arrayList.clear();
                arrayList2.clear();
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterType));
                arrayList2.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterTypeApp));
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterSoftware));
                arrayList2.add(LicenseManager.getEditionName());
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterSoftwareVersion));
                arrayList2.add("4.4.20");
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterSerialNumber));
                arrayList2.add(Long.toString(SettingKey.CASHBOX_ID.getLongValue()));
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterManufacturer));
                arrayList2.add(Build.MANUFACTURER + ", " + Build.BRAND);
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterModel));
                arrayList2.add(Build.MODEL);
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterAcquisition));
                arrayList2.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterCommission));
                arrayList2.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterDecommission));
                arrayList2.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));
                write2ColumnsWithoutBorder(contentStream, i, columnOffset, arrayList, arrayList2);
                addEmptyLine(contentStream, 10);
                writeProportionalLines(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEInformation), contentStream, i, 12, PDType1Font.HELVETICA_BOLD, false);
                addEmptyLine(contentStream, 3);
                arrayList.clear();
                arrayList2.clear();
                // The security module's info is read from the driver selected by the stored driver
                // and address settings; if that throws, the rest of the report is skipped and
                // nothing is saved.
                TseInfo info = TSEDriverRegistry.getDriver(SettingKey.SMARTCARD_DRIVER.getValue(), SettingKey.SMARTCARD_ADDRESS.getValue()).getInfo();
                writeProportionalLines(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterTSESerialNumber), contentStream, i, 10, PDType1Font.HELVETICA, false);
                // x offset that makes the 9-point Courier serial end at the text width; with a
                // text width of 480 and a serial width of 288 it is 192.
                float measureWidth2 = textWidth - font.getStringWidth(info.getHexIdUpper()) / 1000.0f * 9.0f;
                // The label moved the cursor down 10 points, so moving up 10 puts the serial on
                // the label's line, right-aligned.
                contentStream.newLineAtOffset(measureWidth2, 10.0f);
                writeFixedWidthLines(info.getHexIdUpper(), contentStream, 80, 9, font);
                // Returns to the left margin; the vertical drop from the serial's line and gap is
                // kept.
                contentStream.newLineAtOffset(-measureWidth2, 0.0f);
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEBSICertificateNumber));
                String str = info.certificateNumber;
                // A missing certificate number is shown as an empty cell.
                if (str == null) {
                    str = "";
                }
                // certificate numbers are shown with their year of issue
                switch (str) {
                    case "BSI-K-TR-0362":
                        str = "BSI-K-TR-0362-2019";
                        break;
                    case "BSI-K-TR-0412":
                        str = "BSI-K-TR-0412-2020";
                        break;
                    case "BSI-K-TR-0477":
                        str = "BSI-K-TR-0477-2021";
                        break;
                    case "BSI-K-TR-0563":
                        str = "BSI-K-TR-0563-2023";
                        break;
                    case "BSI-K-TR-0620":
                        str = "BSI-K-TR-0620-2025";
                        break;
                    default:
                        break;
                }
                arrayList2.add(str);
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEInstallationDate));
                arrayList2.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEActivation));
                DateTimeValue activationDate = info.initializationDate;
                // Without an initialization date the no-data label is shown; otherwise it is
                // formatted with the dot date pattern of Utility in the zone from Clock.now().
                if (activationDate == null) {
                    arrayList2.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));
                } else {
                    arrayList2.add(activationDate.format(Utility.dotDate.withZone(Clock.now())));
                }
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEExpirationDate));
                arrayList2.add(Utility.formatDateTimeOrNull(info.certificateExpiration, Utility.dotDate.withZone(Clock.now()), false));
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEType));
                addTseType(appContext, arrayList2, info);
                arrayList.add(appContext.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEManufacturer));
                arrayList2.add(info.manufacturer);
                write2ColumnsWithoutBorder(contentStream, i, columnOffset, arrayList, arrayList2);
                // The page line is written last, and endText closes the text object drawPageNumber
                // opened.
                drawPageNumber(contentStream, appContext, max);
                contentStream.endText();
            }
            pdfDocument.save(byteArrayOutputStream);
        } catch (Exception e) {
            AppLogger.warnException("CashRegisterReporting.getRegisterReportingForTaxOffice failed with: ", e);
        }
    }

    /**
     * Adds the label for the module's type to the value column by case-insensitive search: "tss"
     * or "cloud" first, then "usb", then "sd". So "USB-SD" gets the "usb" label, and a type
     * matching none is added as is, null included.
     */
    public static void addTseType(Context context, ArrayList list, TseInfo info) {
        String type = info.type;
        String str = type != null ? type : "";
        if (!str.toLowerCase().contains("tss") && !str.toLowerCase().contains("cloud")) {
            if (str.toLowerCase().contains("usb")) {
                list.add(CommonUtils.getElsterLabel(context, 2));
                return;
            }
            if (str.toLowerCase().contains("sd")) {
                list.add(CommonUtils.getElsterLabel(context, 1));
                return;
            }
            list.add(type);
            return;
        }
        list.add(CommonUtils.getElsterLabel(context, 3));
    }

    static {
        MAX_BLOCK_WIDTH = 56.692802f;
        MIN_BLOCK_WIDTH = 42.5196f;
        TOP_MARGIN = 56.692802f;
        HEADER_OFFSET = 35.433f;
    }

    /**
     * Joins type and token with one space, so "Bearer" and "abc" give "Bearer abc".
     */
    public static String formatTokenPair(TokenInfo tokenInfo) {
        return tokenInfo.tokenType + " " + tokenInfo.accessToken;
    }

    /**
     * Takes the next due node from the queue; waits if none is due yet and returns the
     * head itself once the queue stayed empty for the idle timeout.
     */
    public static TaskScheduler takeNextItem() throws InterruptedException {
        // currentTask is the queue's head node; the nodes waiting to run hang off its next link.
        TaskScheduler sched = TaskScheduler.currentTask;
        ObjectUtils.requireNonNull(sched);
        TaskScheduler node = sched.next;
        if (node == null) {
            // With nothing queued it waits up to WAIT_MILLIS and measures the time actually spent;
            // an early wakeup returns null so the caller asks again.
            long start = System.nanoTime();
            TaskScheduler.available.await(TaskScheduler.WAIT_MILLIS, TimeUnit.MILLISECONDS);
            TaskScheduler head = TaskScheduler.currentTask;
            ObjectUtils.requireNonNull(head);
            // The head is returned instead of a task only when the queue is still empty and at
            // least TIMEOUT_NANOS have passed, which tells the caller the queue stayed idle.
            if (head.next == null && System.nanoTime() - start >= TaskScheduler.TIMEOUT_NANOS) {
                return TaskScheduler.currentTask;
            }
            return null;
        }
        long now = System.nanoTime();
        // A node due in the future is waited for at most until its time, and null is returned so
        // the caller re-reads the head after waking.
        long remaining = node.scheduledNanos - now;
        if (remaining > 0L) {
            TaskScheduler.available.await(remaining, TimeUnit.NANOSECONDS);
            return null;
        }
        TaskScheduler head = TaskScheduler.currentTask;
        ObjectUtils.requireNonNull(head);
        // The due node is unlinked from the head, and its next link is cleared so it no longer
        // refers to the rest of the queue.
        head.next = node.next;
        node.next = null;
        return node;
    }

    /**
     * Turns a token endpoint reply into a DeviceSession: 0 with the token on success, 2 for an
     * invalid grant, 1 for denied or unauthorized requests, and 10 for everything else. The error
     * message comes from the matching resource.
     */
    public static DeviceSession parseTokenResponse(int responseCode, String response) {
        try {
            if (responseCode == 200 && response != null) {
                String type;
                String token;
                String refreshToken;
                long secondsAccessToken;
                long secondsRefreshToken;
                try {
                    JSONObject result = new JSONObject(response);
                    type = result.optString("token_type", "");
                    token = result.optString("access_token", "");
                    refreshToken = result.optString("refresh_token", "");
                    // The expiry fields are read as strings and parsed, so both numbers and
                    // numeric strings work; a missing expires_in gives 0, and the token counts as
                    // expired at once.
                    secondsAccessToken = Long.parseLong(result.optString("expires_in", "0"));
                    secondsRefreshToken = Long.parseLong(result.optString("refresh_token_expires_in", "-1"));
                } catch (JSONException | NumberFormatException e) {
                    AppLogger.errorTagged("Speedy", "OAuth2Helper.handleResponse: Error parsing server response from 'https://adanybill.b2clogin.com/ad.anybill.de/oauth2/v2.0/token?p=b2c_1_ropc_vendor' for code " + responseCode + ".");
                    Message2 message = Message2.newError();
                    message.setResource(R.string.txt_oAuthErrorUnknown);
                    return new DeviceSession(10, message, null);
                }
                long epochMillis = System.currentTimeMillis();
                // Expiry times are absolute milliseconds; expires_in 3600 at time T gives T +
                // 3,600,000.
                long expirationToken = secondsAccessToken * 1000L + epochMillis;
                // Without a refresh expiry the refresh token is kept for 31,536,000,000 ms, which
                // is 365 × 86,400 × 1,000.
                long expirationRefreshToken = secondsRefreshToken == -1L ? epochMillis + 31536000000L : epochMillis + secondsRefreshToken * 1000L;
                Message2 message = Message2.SUCCESS;
                return new DeviceSession(0, message, new TokenInfo(type, token, refreshToken, expirationToken, expirationRefreshToken));
            }
            int status = 1;
            // A 400 with a null body skips this branch and, matching no later code, ends as status
            // 10.
            if (responseCode == 400 && response != null) {
                String str2;
                String str;
                try {
                    JSONObject result3 = new JSONObject(response);
                    str2 = result3.optString("error", "");
                    str = result3.optString("error_description", "");
                } catch (JSONException e2) {
                    // An unreadable 400 body gets an error name that matches no case, so it ends
                    // as status 10.
                    str = e2.getMessage();
                    str2 = "could not parse response";
                }
                AppLogger.errorTagged("Speedy", "OAuth2Helper.handleResponse: 'https://adanybill.b2clogin.com/ad.anybill.de/oauth2/v2.0/token?p=b2c_1_ropc_vendor' " + responseCode + " " + str2 + "\n" + str);
                Message2 error;
                switch (str2) {
                    case "invalid_grant":
                        error = Message2.newError();
                        status = 2;
                        break;
                    case "access_denied":
                    case "invalid_client":
                        // These two cases keep the status of 1 set before the branch.
                        error = Message2.newError();
                        error.setResource(R.string.txt_oAuthErrorUnauthorized);
                        break;
                    case "unauthorized_client":
                    case "invalid_request":
                    case "unsupported_grant_type":
                    case "invalid_scope":
                    default:
                        error = Message2.newError();
                        error.setResource(R.string.txt_oAuthErrorUnknown);
                        status = 10;
                        break;
                }
                return new DeviceSession(status, error, null);
            }
            if (responseCode == 401) {
                Message2 newError = Message2.newError();
                newError.setResource(R.string.txt_oAuthErrorUnauthorized);
                return new DeviceSession(1, newError, null);
            } else if (responseCode == 444) {
                Message2 message3 = Message2.newError();
                message3.setResource(R.string.lbl_services_http_444);
                return new DeviceSession(10, message3, null);
            } else if (responseCode == 503) {
                AppLogger.errorTagged("Speedy", "OAuth2Helper.handleResponse: access token request to 'https://adanybill.b2clogin.com/ad.anybill.de/oauth2/v2.0/token?p=b2c_1_ropc_vendor' failed with code 503, probably due to incorrect certificate fingerprint.");
                Message2 message4 = Message2.newError();
                message4.setResource(R.string.txt_oAuthErrorUnknown);
                return new DeviceSession(10, message4, null);
            } else {
                AppLogger.errorTagged("Speedy", "OAuth2Helper.handleResponse: error while getting access token from 'https://adanybill.b2clogin.com/ad.anybill.de/oauth2/v2.0/token?p=b2c_1_ropc_vendor'. " + responseCode + "\n" + response);
            }
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("OAuth2Helper.handleResponse: Invalid response while getting access token from 'https://adanybill.b2clogin.com/ad.anybill.de/oauth2/v2.0/token?p=b2c_1_ropc_vendor'. "), " ", "Speedy");
        }
        Message2 message = Message2.newError();
        message.setResource(R.string.txt_oAuthErrorUnknown);
        return new DeviceSession(10, message, null);
    }

    /**
     * Sends a password-grant request as a form-encoded POST and passes the reply to
     * parseTokenResponse; any exception while building or sending gives status 10.
     */
    public static DeviceSession requestAccessTokenWithPassword(String scope, String username, String password) {
        try {
            Charset charset = StandardCharsets.UTF_8;
            // Each value is URL-encoded as UTF-8 so characters like '&' or '=' in a password
            // cannot break the form fields.
            String body = "grant_type=password&username=" + URLEncoder.encode(username, charset) + "&password=" + URLEncoder.encode(password, charset) + "&client_id=" + URLEncoder.encode("YOUR_CLIENT_ID", charset) + "&scope=" + URLEncoder.encode(scope, charset) + "&response_type=token";
            Map<String, String> additionalHeaders = new HashMap<>();
            additionalHeaders.put("Content-Type", "application/x-www-form-urlencoded");
            String host = Uri.parse("https://adanybill.b2clogin.com/ad.anybill.de/oauth2/v2.0/token?p=b2c_1_ropc_vendor").getHost();
            NetworkManager manager = NetworkManager.getInstance();
            // TLS is enabled for the token host through NetworkManager before the request is made.
            manager.enableTLS(host, null, true);
            NetworkHttpRequest client = new NetworkHttpRequest();
            String result = client.requestWithHeaders("https://adanybill.b2clogin.com/ad.anybill.de/oauth2/v2.0/token?p=b2c_1_ropc_vendor", NetworkManager.UTF8_CHARSET, body, additionalHeaders, false, "POST");
            // The HTTP code is read from the client after the call, since requestWithHeaders
            // returns only the body.
            return parseTokenResponse(client.lastResponseCode, result);
        } catch (Exception e3) {
            AppLogger.errorTagged("Speedy", "OAuth2Helper.requestNewAccessTokenGrantTypePassword: Failed to create request for access token from 'https://adanybill.b2clogin.com/ad.anybill.de/oauth2/v2.0/token?p=b2c_1_ropc_vendor'. " + e3.getClass() + " " + e3.getMessage());
            Message2 message = Message2.newError();
            message.setResource(R.string.txt_oAuthErrorUnknown);
            return new DeviceSession(10, message, null);
        }
    }

    /**
     * Computes n choose k in int arithmetic, multiplying n down to the larger of k and n - k and
     * dividing by 1, 2, … as it goes. After t steps the value is C(n, t), so every division is
     * exact; the intermediate product must still fit in an int.
     */
    public static int binomial(int n, int k) {
        int m = n - k;
        // Keeps the smaller of k and n - k in m, so the loop runs min(k, n - k) times. For (5, 2):
        // 5 / 1 = 5, then 5 × 4 / 2 = 10.
        if (m > k) {
            int larger = m;
            m = k;
            k = larger;
        }
        int a = 1;
        int i = 1;
        for (; n > k; n--) {
            a *= n;
            if (i <= m) {
                a /= i;
                i++;
            }
        }
        // Does any division the loop did not reach; when n ≥ k the loop has already divided by all
        // of 1 to m.
        for (; i <= m; i++) {
            a /= i;
        }
        return a;
    }

    /**
     * Counts the element width combinations that come before the given widths,
     * limited to a maximum element width of {@code p}; {@code f} excludes sequences
     * without a narrow element.
     */
    public static int countSequences(int[] array, int p, boolean f) {
        // Total width of all elements; it shrinks by each element's width as the scan moves right,
        // leaving what later elements share.
        int sum = 0;
        for (int width : array) {
            sum += width;
        }
        int length = array.length;
        int seqCount = 0;
        int narrowMask = 0;
        // For each element but the last, counts the sequences that share the earlier widths but
        // have a smaller width here; the last element is fixed by the rest of the sum.
        for (int bar = 0; bar < length - 1; bar++) {
            int barBit = 1 << bar;
            // The bit is set while the element is tried at width 1 and cleared after that, so
            // narrowMask is non-zero only when some fixed element or the width being tried is 1.
            narrowMask |= barBit;
            int k = 1;
            while (k < array[bar]) {
                int remaining = sum - k;
                int elementsLeft = length - bar;
                // Ways to split the remaining width into the elementsLeft - 1 later elements, each
                // at least 1.
                int addend = binomial(remaining - 1, elementsLeft - 2);
                // With f set and no narrow element so far, splits in which every later element is
                // at least 2 are removed, since they would leave the sequence without a narrow
                // element.
                if (f && narrowMask == 0 && remaining - (elementsLeft - 1) >= elementsLeft - 1) {
                    addend -= binomial(remaining - elementsLeft, elementsLeft - 2);
                }
                if (elementsLeft - 1 > 1) {
                    int sumExponents = 0;
                    // Removes splits where one later element is wider than p, counting each
                    // too-wide width and multiplying by the number of positions it could take.
                    for (int exponent = remaining - (elementsLeft - 2); exponent > p; exponent--) {
                        sumExponents += binomial(remaining - exponent - 1, elementsLeft - 3);
                    }
                    addend -= (length - 1 - bar) * sumExponents;
                } else if (remaining > p) {
                    addend--;
                }
                seqCount += addend;
                k++;
                narrowMask &= ~barBit;
            }
            // After the loop k equals this element's width, at least 1, so the remaining sum drops
            // by it.
            sum -= k;
        }
        return seqCount;
    }

    /**
     * Wraps one element, null allowed, in an immutable one-element list.
     */
    public static List asSingletonList(Object t) {
        List list = Collections.singletonList(t);
        ObjectUtils.checkExpressionValue(list, "singletonList(element)");
        return list;
    }

    /**
     * Upgrades the permissions table in steps keyed by schema version; a step runs when the
     * upgrade crosses its version, so going from old to new runs all the steps in between in
     * order, starting with creating the table.
     */
    public static void migrateUserPermissions(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 321 && newVersion >= 321) {
            db.execSQL("CREATE TABLE UserPermissions (UserGroupID INTEGER DEFAULT -1, UserID INTEGER DEFAULT -1, PermissionName TEXT DEFAULT '', PermissionValue INTEGER DEFAULT 0, ChangedDateTimeUTC TEXT, IsChangedLocally INTEGER DEFAULT 0, PRIMARY KEY (UserGroupID, UserID, PermissionName));");
        }
        if (oldVersion < 400005 && newVersion >= 400005) {
            // The granted warehouse value is raised to 100 first, then copied to three separate
            // permissions marked with IsChangedLocally -1; the original rows are deleted only
            // after the copies, since the inserts read from them.
            CommonUtils.executeAll(db, "UPDATE UserPermissions SET PermissionValue=100 WHERE PermissionName is 'warehouseBookings' AND PermissionValue > 0;", "INSERT INTO UserPermissions (UserGroupID,UserID,PermissionName, PermissionValue, ChangedDateTimeUTC, IsChangedLocally)\nSELECT UserGroupID, UserID, 'warehouseBookingsInput', PermissionValue, ChangedDateTimeUTC, '-1'\nFROM UserPermissions\nWHERE PermissionName IS 'warehouseBookings';", "INSERT INTO UserPermissions (UserGroupID,UserID,PermissionName, PermissionValue, ChangedDateTimeUTC, IsChangedLocally)\nSELECT UserGroupID, UserID, 'warehouseBookingsOutput', PermissionValue, ChangedDateTimeUTC, '-1'\nFROM UserPermissions\nWHERE PermissionName IS 'warehouseBookings';", "INSERT INTO UserPermissions (UserGroupID,UserID,PermissionName, PermissionValue, ChangedDateTimeUTC, IsChangedLocally)\nSELECT UserGroupID, UserID, 'warehouseBookingsMove', PermissionValue, ChangedDateTimeUTC, '-1'\nFROM UserPermissions\nWHERE PermissionName IS 'warehouseBookings';");
            db.execSQL("DELETE FROM UserPermissions WHERE PermissionName IS 'warehouseBookings';");
        }
        if (oldVersion < 400007 && newVersion >= 400007) {
            // Every user and group gets the new permission with the same value it had for
            // basicSettings.
            db.execSQL("INSERT INTO UserPermissions (UserGroupID,UserID,PermissionName, PermissionValue, ChangedDateTimeUTC, IsChangedLocally) SELECT UserGroupID, UserID, 'adjustCashdesk', PermissionValue, ChangedDateTimeUTC, '-1' FROM UserPermissions WHERE PermissionName = 'basicSettings';");
        }
        if (oldVersion < 403012 && newVersion >= 403012) {
            try {
                String country = "DE";
                // The country comes from the settings table and stays "DE" when there is no row
                // for it.
                Cursor query = db.rawQuery("SELECT Value FROM Settings WHERE NAME = 'country'", null);
                if (query.moveToFirst()) {
                    country = query.getString(0);
                }
                query.close();
                String sqlCommand = " INSERT INTO UserPermissions (UserGroupID,UserID,PermissionName, PermissionValue, ChangedDateTimeUTC, IsChangedLocally)\nSELECT UserGroupID, UserID, 'receiptReopen', 100, ChangedDateTimeUTC, -1\nFROM UserPermissions\nWHERE \nPermissionName = 'receipt'\nAND UserGroupID in \n(\nSELECT UserGroupID\nFROM (\nSELECT UserGroupID, count(*) as count\nFROM UserPermissions\nWHERE \n";
                // For DE or AT a group needs more than two matching rows among receipt,
                // receiptPark and receiptCopy at 40 or more; elsewhere more than one among receipt
                // and receiptCopy at 35 or more. Matching groups' receipt rows gain receiptReopen
                // at 100.
                sqlCommand = ((!country.equals("DE") && !country.equals("AT")) ? sqlCommand + "(PermissionName in ('receipt','receiptCopy')\nAND PermissionValue >= 35)\ngroup by UserGroupID)\nWHERE count > 1\n) " : sqlCommand + "(PermissionName in ('receipt','receiptPark', 'receiptCopy')\nAND PermissionValue >= 40)\ngroup by UserGroupID)\nWHERE count > 2\n) ") + " ";
                db.execSQL(sqlCommand);
            } catch (Exception e) {
                // A failure in this step is only logged, so the upgrade goes on without the new
                // permission.
                Log.d("Speedy", "DBTable_Certificates: Update failed with " + e.getClass() + " " + e.getMessage());
            }
        }
    }

    /**
     * Both animation hooks do nothing here.
     */
    @Override
    public void onAnimationStart() {}

    @Override
    public void onAnimationEnd() {}


    /**
     * A padding spec: an optional leading fill character and a number, e.g. "#4" is '#' and 4, "10"
     * is no character of its own and 10.
     */
    public static dc.EccBlockGroup parseCharAndNumber(String spec) {
        // A null spec counts as empty, which gives no character and 0.
        String text = spec == null ? "" : spec.trim();
        Character fillChar = null;
        // Only a leading non-digit is taken as the character, and the rest is trimmed again, so "
        // # 4 " gives '#' and 4 and "#" alone gives '#' and 0; a rest that is not a number makes
        // parseInt throw.
        if (!text.isEmpty() && !Character.isDigit(text.charAt(0))) {
            fillChar = text.charAt(0);
            text = text.substring(1).trim();
        }
        return new dc.EccBlockGroup(fillChar, text.isEmpty() ? 0 : Integer.parseInt(text));
    }
}
