/*
 * Holds a fixed kind tag and two untyped slots, first and second, and uses them for many unrelated
 * roles chosen by whatever the constructor stored. The roles are CFF font DICT, INDEX and charset
 * reading, zxing BitMatrix geometry, polynomial arithmetic over a 929 field, Reed-Solomon encoding
 * with a growing generator cache, receipt text templating, a bounded result cache, and several
 * Android and payment callbacks. Each instance method casts the slots to the types its role needs,
 * so calling a method meant for another kind fails with ClassCastException. Template rendering
 * runs formatText, then runTemplateChain for each matching group, then applyTemplates recursively,
 * which calls collectItems and resolveValue for each leaf.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;
import android.view.ActionMode;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;

import com.brideto.cashbox.view.basicsettings.CreditsActivity;

import app.dispatch.ActionFunction;
import app.dispatch.ByteList;
import dispatch.Dispatcher;

import java.io.EOFException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.xmlpull.v1.XmlPullParserException;

import rules.Condition2;
import rules.MergeMode;

import androidx.core.view.ViewPropertyAnimatorCompat;

/**
 * Every callback interface is implemented by this one class, so each override reads whatever
 * objects its matching constructor placed in first and second. kind never changes after
 * construction, but both slots are public and mutable, and buildConnectionError clears first after
 * use.
 */
public final class TypedHolder implements webview.ReadyListener, connection.StreamProvider,
        actionmode.ModeCallback,
        functions.TaskFunction,
        app.receipt.position.BookingCallback {

    /**
     * Tag that toString reads to pick a rendering. Some constructors fix it (3, 4, 6, 9, 16, 18
     * and 23), while the rest take it from the caller. Values without a toString case fall back to
     * Object.toString.
     */
    public final int kind;
    public Object first;
    public Object second;

    /**
     * Leaves both slots null. The boolean only gives this constructor a signature distinct from
     * TypedHolder(int), which does fill the slots, and it is not read.
     */
    public TypedHolder(int kind, boolean whatever) {
        this.kind = kind;
    }

    public TypedHolder(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Fills the same fields as the three-argument constructor but takes second first. The trailing
     * boolean only separates the two signatures.
     */
    public TypedHolder(Object second, Object first, int kind, boolean whatever) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    /**
     * Counts how often each point was seen in a raw map of point to Integer, relying on the
     * point's equals and hashCode for the lookup. A missing key starts at 1 and an existing count
     * of 3 becomes 4. A value of another type in the map fails the Integer cast.
     */
    public static void incrementCount(HashMap responseCounts, com.google.zxing.ResultPoint pdfPoint) {
        Integer count = (Integer) responseCounts.get(pdfPoint);
        if (count == null) {
            // first time we see this point
            count = 1;
        } else {
            // increment the count by 1
            count += 1;
        }
        // put the new count in the map
        responseCounts.put(pdfPoint, count);
    }

    /**
     * Kind 18 holder: second keeps the formatter, which toString prints, and first gets a new
     * plain Object that no other instance shares.
     */
    public TypedHolder(app.log3.ScopedFormatter formatter) {
        this.kind = 18;
        Object o = new Object();
        first = o;
        second = formatter;
    }

    /**
     * Reads one DICT entry: operand values are collected until the first operator byte, and the
     * result pairs those operands with the operator found for its key. The lead byte picks the
     * encoding: 0 to 21 are operators, 28 and 29 fixed-size integers, 30 a nibble-coded real, 32
     * to 254 compact integers, and 22 to 27, 31 and 255 are rejected. Callers repeat the call to
     * walk a whole DICT. For bytes 139, 140, 5 the operands are [0, 1] and the operator key is 5.
     */
    public static FeatureVersion parseDict(CffInputStream dataInput) throws IOException {
        FeatureVersion properties = new FeatureVersion();
        properties.operands = new ArrayList<Number>();
        properties.operator = null;
        while (true) {
            // peek next byte
            int b0 = dataInput.readUnsignedByte();

            // An operator byte ends the entry. 12 is an escape that combines with the following
            // byte into a two-byte key, so 12 then 7 and a plain 7 name different operators.
            if (b0 >= 0 && b0 <= 21) {
                // operator
                // create key
                FontNav key;
                // 2-byte key
                if (b0 == 12) {
                    int b1 = dataInput.readUnsignedByte();
                    key = new FontNav(b0, b1);
                } else {
                    // 1-byte key
                    key = new FontNav(b0);
                }

                // put operator and operands in properties
                properties.operator = (HexUtil) HexUtil.BY_KEY.get(key);
                // Returning here leaves the stream just after the operator, ready for the next
                // entry.
                return properties;
            } else if (b0 == 28 || b0 == 29) {
                // number (integer or real)
                properties.operands.add(readDictNumber(dataInput, b0));
            } else if (b0 == 30) {
                // real number
                List<Number> nums = properties.operands;
                // A real number is a run of 4-bit codes: digits 0 to 9, then 10 '.', 11 'E', 12
                // 'E-', 13 reserved, 14 '-' and 15 end. The text is rebuilt from them and then
                // parsed, so bytes 0xE2, 0xA2, 0x5F give -2.25.
                StringBuilder sb = new StringBuilder();
                boolean done = false;
                // an exponent marker was written and no digit has followed it yet
                boolean exponentMissing = false;
                // an exponent marker was already written
                boolean hasExponent = false;
                while (!done) {
                    // Each byte holds two codes, the high nibble first (values / 16) and then the
                    // low one (values % 16). Setting done only stops further bytes from being
                    // read, so the low nibble of the byte that carries the end code is still
                    // handled in the same pass.
                    for (int values = dataInput.readUnsignedByte(), i = 0; i < 2; i++) {
                        int v;
                        if (i == 0) {
                            v = values / 16;
                        } else {
                            v = values % 16;
                        }
                        switch (v) {
                            case 10:
                                // '.'
                                sb.append(".");
                                break;
                            case 11:
                                // 'E'
                                if (hasExponent) {
                                    Log.w("PdfBox-Android", "duplicate 'E' ignored after " + sb);
                                    break;
                                } else {
                                    sb.append("E");
                                    exponentMissing = true;
                                    hasExponent = true;
                                    break;
                                }
                            case 12:
                                // 'E-'
                                if (hasExponent) {
                                    Log.w("PdfBox-Android", "duplicate 'E-' ignored after " + sb);
                                    break;
                                } else {
                                    sb.append("E-");
                                    exponentMissing = true;
                                    hasExponent = true;
                                    break;
                                }
                            // Code 13 adds nothing to the text.
                            case 13:
                                // reserved
                                break;
                            case 14:
                                // '-'
                                sb.append("-");
                                break;
                            case 15:
                                // end
                                done = true;
                                break;
                            default:
                                // A digit is appended as text and clears exponentMissing, since
                                // the exponent now has at least one digit.
                                if (v >= 0 && v <= 9) {
                                    sb.append(v);
                                    exponentMissing = false;
                                } else {
                                    throw new IllegalArgumentException(logging.ExceptionLogger.concat(v, "illegal nibble "));
                                }
                                break;
                        }
                    }
                }

                // complete a trailing exponent marker so the text can be parsed
                if (exponentMissing)
                    sb.append("0");

                // A trailing marker such as 1E has already become 1E0 above, because
                // Double.parseDouble rejects an exponent without digits. An entry holding only the
                // end code leaves the text empty and yields 0.0.
                double value;
                if (sb.length() == 0) {
                    value = 0d;
                } else {
                    try {
                        value = Double.parseDouble(sb.toString());
                    } catch (NumberFormatException ex) {
                        // Text that still fails to parse, such as -- or 1.2.3, is reported as an
                        // IOException carrying the parse error, like the other DICT read failures.
                        throw new IOException(ex);
                    }
                }
                nums.add(value);
            } else if (b0 >= 32 && b0 <= 254) {
                // Compact integers go through readDictNumber, which reads a second byte only for
                // lead bytes 247 to 254.
                properties.operands.add(readDictNumber(dataInput, b0));
            } else {
                // Reached for 22 to 27, 31 and 255, which no branch above accepts.
                throw new IOException(logging.ExceptionLogger.concat(b0, "invalid DICT data b0 byte: "));
            }
        }
    }

    /**
     * Reads an INDEX as raw byte arrays: entry i spans offsets[i] to offsets[i + 1], so offsets 1,
     * 4, 6 give two entries of 3 and 2 bytes, read back to back. An INDEX with a count of zero
     * returns null rather than an empty array, so callers must null-check.
     */
    public static byte[][] readIndexEntries(CffInputStream dataInput) throws IOException {
        byte[][] entries = null;
        int[] offsets = readOffsets(dataInput);
        if (offsets != null) {
            entries = new byte[offsets.length - 1][];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = dataInput.readBytes(offsets[i + 1] - offsets[i]);
            }
        }
        return entries;
    }

    /**
     * Reads the INDEX header and its offset array: a 16-bit count, the offset size in bytes, then
     * count + 1 big-endian offsets of that size. A zero count returns null and reads nothing more.
     * Each offset must not exceed the buffer length, or IOException is thrown.
     */
    public static int[] readOffsets(CffInputStream dataInput) throws IOException {
        int count = dataInput.readCard16();
        if (count == 0) {
            return null;
        }

        int offSize = dataInput.readOffSize();
        int[] offsets = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            int offset = 0;

            // read big-endian value (size depends on offSize)
            for (int j = 0; j < offSize; j++) {
                // Shifting before each OR builds the value most significant byte first. With
                // offSize 2, bytes 0x01, 0x05 give 261; with offSize 3, bytes 0x00, 0x01, 0x00
                // give 256.
                offset <<= 8;
                offset |= dataInput.readUnsignedByte();
            }

            // value is invalid if greater length of data part of buffer
            if (offset > dataInput.buffer.length) {
                throw new IOException(aavax.xml.stream.a_2.f(offset, "illegal offset value ", " in CFF font"));
            }
            offsets[i] = offset;
        }

        return offsets;
    }

    /**
     * Decodes the integer forms of a DICT operand from its lead byte b0. 28 reads 16 bits and
     * sign-extends them through the short cast, so 0xFF 0xFE gives -2, and 29 reads a 4-byte int.
     * 32 to 246 encode b0 - 139 directly (32 is -107, 246 is 107). 247 to 250 add one byte for 108
     * to 1131, so 247 then 0 is 108. 251 to 254 give -108 to -1131, so 254 then 255 is -1131. Any
     * other byte throws IllegalArgumentException.
     */
    public static Integer readDictNumber(CffInputStream dataInput, int b0) throws EOFException {
        if (b0 == 28) {
            return (int) (short) dataInput.readCard16();
        } else if (b0 == 29) {
            return dataInput.readInt();
        } else if (b0 >= 32 && b0 <= 246) {
            return b0 - 139;
        } else if (b0 >= 247 && b0 <= 250) {
            return (b0 - 247) * 256 + dataInput.readUnsignedByte() + 108;
        } else if (b0 >= 251 && b0 <= 254) {
            return -(b0 - 251) * 256 - dataInput.readUnsignedByte() - 108;
        } else {
            // size checks were done when calling this method
            throw new IllegalArgumentException();
        }
    }

    /**
     * Copies the private dictionary values into a map with a fixed insertion order of 17 keys,
     * matching the initial capacity. Array and boolean entries come from getArray and getBoolean.
     * Numeric entries pass a second argument to getNumber, such as 0.039625 for BlueScale, 7 for
     * BlueShift and 0.06 for ExpansionFactor, while StdHW and StdVW pass null.
     */
    public static LinkedHashMap buildFontInfoMap(ThreadNamer thisFont) {
        LinkedHashMap fontInfo = new LinkedHashMap(17);
        fontInfo.put("BlueValues", thisFont.getArray("BlueValues"));
        fontInfo.put("OtherBlues", thisFont.getArray("OtherBlues"));
        fontInfo.put("FamilyBlues", thisFont.getArray("FamilyBlues"));
        fontInfo.put("FamilyOtherBlues", thisFont.getArray("FamilyOtherBlues"));
        fontInfo.put("BlueScale", thisFont.getNumber("BlueScale", 0.039625));
        fontInfo.put("BlueShift", thisFont.getNumber("BlueShift", 7));
        fontInfo.put("BlueFuzz", thisFont.getNumber("BlueFuzz", 1));
        fontInfo.put("StdHW", thisFont.getNumber("StdHW", null));
        fontInfo.put("StdVW", thisFont.getNumber("StdVW", null));
        fontInfo.put("StemSnapH", thisFont.getArray("StemSnapH"));
        fontInfo.put("StemSnapV", thisFont.getArray("StemSnapV"));
        fontInfo.put("ForceBold", thisFont.getBoolean("ForceBold"));
        fontInfo.put("LanguageGroup", thisFont.getNumber("LanguageGroup", 0));
        fontInfo.put("ExpansionFactor", thisFont.getNumber("ExpansionFactor", 0.06));
        fontInfo.put("initialRandomSeed", thisFont.getNumber("initialRandomSeed", 0));
        fontInfo.put("defaultWidthX", thisFont.getNumber("defaultWidthX", 0));
        fontInfo.put("nominalWidthX", thisFont.getNumber("nominalWidthX", 0));
        return fontInfo;
    }

    /**
     * Reads an INDEX as text. Each entry's length is the difference between consecutive offsets,
     * and its bytes are decoded as ISO-8859-1, one char per byte. A count of zero returns null. A
     * negative length, which arises when an offset is smaller than the one before it, throws
     * IOException naming both offsets.
     */
    public static String[] readStringIndex(CffInputStream dataInput) throws IOException {
        String[] strings = null;
        int[] offsets = readOffsets(dataInput);
        if (offsets != null) {
            strings = new String[offsets.length - 1];
            for (int i = 0; i < strings.length; i++) {
                int length = offsets[i + 1] - offsets[i];
                if (length < 0) {
                    throw new IOException("Negative index data length + " + length + " at " + i + ": offsets[" + (i + 1) + "]=" + offsets[i + 1] + ", offsets[" + i + "]=" + offsets[i]);
                }
                strings[i] = new String(dataInput.readBytes(length), text.Charsets.ISO_8859_1);
            }
        }
        return strings;
    }

    /**
     * Samples a dimensionX by dimensionY grid from the image through a perspective transform. The
     * source corners are the grid's pixel centres at 0.5 and dimension - 0.5, paired in order with
     * topLeft, bottomLeft, bottomRight and topRight. zxing's own NotFoundException is rethrown as
     * the shared detector.NotFoundException.INSTANCE, so callers handle a single exception type.
     */
    public static com.google.zxing.common.BitMatrix sampleQuad(com.google.zxing.common.BitMatrix image, com.google.zxing.ResultPoint topLeft, com.google.zxing.ResultPoint topRight, com.google.zxing.ResultPoint bottomRight, com.google.zxing.ResultPoint bottomLeft, int dimensionX, int dimensionY) throws detector.NotFoundException {
        float dimMinusThreeFloat = dimensionX - 0.5f;
        float dimMinusThreeFloatY = dimensionY - 0.5f;
        com.google.zxing.common.PerspectiveTransform transform =
                com.google.zxing.common.PerspectiveTransform.quadrilateralToQuadrilateral(
                        0.5f,
                        0.5f,
                        dimMinusThreeFloat,
                        0.5f,
                        dimMinusThreeFloat,
                        dimMinusThreeFloatY,
                        0.5f,
                        dimMinusThreeFloatY,
                        topLeft.getX(),
                        topLeft.getY(),
                        bottomLeft.getX(),
                        bottomLeft.getY(),
                        bottomRight.getX(),
                        bottomRight.getY(),
                        topRight.getX(),
                        topRight.getY());
        // sampled by zxing's grid sampler; a quad outside the image is not found
        try {
            return com.google.zxing.common.GridSampler.getInstance().sampleGrid(image, dimensionX, dimensionY, transform);
        } catch (com.google.zxing.NotFoundException e) {
            throw detector.NotFoundException.INSTANCE;
        }
    }

    /**
     * Renders the template in holder.first against the field values and returns the receipt text.
     * It first gives fields a formatter built from the template's overrides, then checks the width
     * and creates a Scope around a LayoutState. It then walks the template's groups, calling
     * runTemplateChain for each accepted group the scope owns. Setup failures become
     * PaymentException with code 2, or code 5 for a narrow width. Every throwable leaves through
     * sneakyThrow, and the scope is released on every path.
     */
    public static String formatText(TypedHolder holder, app.barcode.FieldMap fields, Integer receiptWidth, rules.Selector defaultSelector, int mode) {
        try {
            // Bit value 4 in mode drops the default selector, so mode 4 or 6 makes every isOwner
            // check below use null.
            if ((mode & 4) != 0) {
                defaultSelector = null;
            }
            Locale templateLocale = ((rules.Template) holder.first).locale;
            // Only the layout direction is compared here, so a template locale of another language
            // with the same direction passes. The full locale match is enforced at the formatter
            // check below.
            if (templateLocale != null && locales.LocaleInfo.layoutDirectionOf(templateLocale) != fields.layoutDirection) {
                throw new IllegalArgumentException(((rules.Template) holder.first).locale + " !~ " + fields.locale);
            }

            // The formatter is built once per FieldMap. Later calls with the same fields reuse it
            // and skip the locale and pattern resolution.
            if (fields.formatter == null) {
                ByteList companion = app.barcode.ReceiptFormatter.Companion;
                app.barcode.ReceiptFormatter delegate = ByteList.forLocale(fields.locale);
                rules.Template template = (rules.Template) holder.first;
                app.barcode.FormatSettings defaults = delegate.settings;
                app.barcode.CurrencyStyle style = template.currencyStyle;
                Locale locale = template.locale;

                // The template's prefix and suffix, when set, are resolved into date and time
                // formats against the default formatter's locale; a null source keeps the default
                // pattern.
                DateFormat datePattern = null;
                Object dateSource = template.prefix;
                if (dateSource != null) {
                    datePattern = companion.resolveDateFormat(defaults.locale, dateSource, null);
                }
                DateFormat timePattern = null;
                Object timeSource = template.suffix;
                if (timeSource != null) {
                    timePattern = companion.resolveTimeFormat(defaults.locale, timeSource, null);
                }
                Integer currencyStyle = null;
                if (style != null) {
                    currencyStyle = style.getId();
                }
                // A dedicated formatter is created only when at least one override differs from
                // the defaults, and each missing override falls back to its default. A template
                // that changes only the currency style therefore keeps the default locale, date
                // and time formats.
                if (((locale != null && !locale.equals(defaults.locale)) || (datePattern != null && !datePattern.equals(defaults.dateFormat)) || (timePattern != null && !timePattern.equals(defaults.timeFormat))) || ((currencyStyle != null && currencyStyle != defaults.currencyStyle.getId()))) {
                    delegate = new app.barcode.ReceiptFormatter(
                            new app.barcode.FormatSettings(locale != null ? locale : defaults.locale, datePattern != null ? datePattern : defaults.dateFormat, timePattern != null ? timePattern : defaults.timeFormat, style != null ? style : defaults.currencyStyle)
                    );
                }
                // The chosen formatter's locale must equal the field locale. A template locale
                // that differs from fields.locale therefore throws IllegalArgumentException here,
                // even after passing the direction check above.
                if (!support.types.ObjectUtils.areEqual(fields.locale, delegate.settings.locale)) {
                    throw new IllegalArgumentException(fields.locale + " != " + delegate.settings.locale);
                }
                if (fields.formatter != null && !fields.formatter.equals(delegate)) {
                    throw new IllegalStateException(fields.formatter + " != " + delegate);
                }
                fields.formatter = delegate;
                fields.update(fields.values);
            }

            // Snapshot of the field map's modification count. Every group compares against it, so
            // changing fields while formatting aborts with ConcurrentModificationException.
            final int mods = fields.modCount;
            // receiptWidth is unboxed here, so a null width throws NullPointerException, which
            // leaves through the outer catch unchanged.
            final int paddingWidth = receiptWidth;
            layout.LayoutState sb;
            try {
                rules.Template template = (rules.Template) holder.first;
                final int max = template.width;
                // The width must be at least the template's width. This failure uses code 5;
                // any other setup failure is wrapped with code 2.
                if (paddingWidth < max) {
                    // For a template width of 40 and a receipt width of 32 this throws code 5. The
                    // catch below rethrows it as is instead of wrapping it as code 2.
                    throw new app.barcode.PaymentException(null, "illegal receipt width: " + paddingWidth + " < " + max + " chars", null, 5);
                }
                // The output builder's initial capacity is the size of the map held by
                // template.lazyMap.
                int size = ((Map) ((base.LazyValue) template.lazyMap).getValue()).size();
                sb = new layout.LayoutState(paddingWidth, new StringBuilder(size));
            } catch (final app.barcode.PaymentException d1) {
                throw d1;
            } catch (final Throwable t2) {
                throw new app.barcode.PaymentException(null, null, t2, 2);
            }

            // The scope carries the holder, fields, width and layout state through all template
            // calls. Its owner, failure and depth are updated per group below.
            final app.barcode.Scope scope = new app.barcode.Scope(holder, fields, paddingWidth, sb);
            try {
                final Iterator iterator = ((rules.Template) holder.first).groups.iterator();
                int noMatch = 0;
                rules.Selector selector = null;
                int i = 0;
                while (true) {
                    final boolean hasNext = iterator.hasNext();
                    int matching = 1;
                    if (!hasNext) {
                        break;
                    }

                    final Object next = iterator.next();
                    int nextIndex = i + 1;
                    // Group indices start at 1, since scope.depth gets i + 1. A counter that has
                    // wrapped negative aborts instead of producing a bad index.
                    if (i < 0) {
                        collections.CollectionUtils.throwIndexOverflow();
                        throw null;
                    }

                    final rules.Group template = (rules.Group) next;

                    if (fields.modCount != mods) {
                        throw new ConcurrentModificationException(String.valueOf(fields));
                    }

                    selector = template.getSelector();
                    // A group matches only when its selector is accepted both for the session
                    // context and for a null context.
                    if (!app.network.CommonUtils.isAccepted(selector, scope.session.context) || !app.network.CommonUtils.isAccepted(selector, null)) {
                        matching = 0;
                    }

                    if (matching != 0) {
                        // When the selector changes, any previous group is cleared from failure
                        // and the new selector becomes owner. If the scope then owns the default
                        // selector, collectItems runs once with no extra attributes and failure is
                        // cleared again.
                        if (!support.types.ObjectUtils.areEqual(selector, scope.owner)) {
                            if (scope.owner != null) {
                                scope.failure = null;
                            }
                            scope.owner = selector;
                            if (scope.isOwner(defaultSelector)) {
                                final List nestedResult = (List) holder.collectItems(scope, java.util.Collections.emptyList()).first;
                                scope.failure = null;
                            }
                        }

                        // failure holds the current group while its chain runs. collectItems and
                        // applyTemplates read it as the fallback owning template.
                        scope.depth = nextIndex;
                        scope.failure = template;
                        // Groups are rendered only when the scope owns the default selector. A
                        // matching group that is not owned still updates owner, depth and failure.
                        if (scope.isOwner(defaultSelector)) {
                            holder.runTemplateChain(scope);
                        }
                    }
                    i = nextIndex;
                }

                // After the loop, the last group's selector decides: if it is accepted in both
                // contexts and the scope owns the default selector, the current group is cleared.
                // noMatch stays 0, so a rejected selector leaves failure set.
                if ((app.network.CommonUtils.isAccepted(selector, scope.session.context) && app.network.CommonUtils.isAccepted(selector, null) ? 1 : noMatch) != 0 && scope.isOwner(defaultSelector)) {
                    scope.failure = null;
                }

                try {
                    if (false) {
                        throw (app.barcode.PaymentException) null;
                    }
                    // The rendered text is whatever the templates appended to the layout state's
                    // output builder.
                    return ((layout.LayoutState) scope.data).output.toString();
                } catch (final app.barcode.PaymentException d2) {
                    throw d2;
                } catch (final Throwable t) {
                    throw new app.barcode.PaymentException(scope, null, t, 2);
                }
            } finally {
                // The scope is released on every exit path, including PaymentException and
                // ConcurrentModificationException.
                scope.release();
            }
        } catch (Throwable var32) {
            // sneakyThrow rethrows the caught throwable itself, so callers see the original
            // PaymentException or runtime exception rather than a wrapper.
            throw sneakyThrow(var32);
        }
    }

    /**
     * Euclidean distance between the two points, rounded to an int by AppUtils.roundHalfUp.
     */
    public static int distance(com.google.zxing.ResultPoint pattern1, com.google.zxing.ResultPoint pattern2) {
        return app.ui.helpers.AppUtils.roundHalfUp(com.google.zxing.ResultPoint.distance(pattern1, pattern2));
    }

    /**
     * Coefficients are stored highest degree first, so degree d sits at index length - 1 - d. For
     * [3, 0, 5], meaning 3x^2 + 5, degree 0 reads index 2 and returns 5. A degree above
     * getDegree() gives a negative index and throws.
     */
    public int getCoefficient(int degree) {
        int[] coefficients = (int[]) this.second;
        return coefficients[coefficients.length - 1 - degree];
    }

    /**
     * The degree follows from the array length because the polynomial constructor trims leading
     * zeros; the zero polynomial [0] has degree 0.
     */
    public int getDegree() {
        return ((int[]) this.second).length - 1;
    }

    /**
     * Looks up a DICT entry by name and reads its first operand as a string ID through
     * readStandardString. An absent entry, or one without operands, gives null.
     */
    public String getStringEntry(ThreadNamer font, String baseName) throws IOException {
        FeatureVersion grammar = font.getEntry(baseName);
        if (grammar != null && grammar.hasOperands()) {
            return readStandardString(grammar.getNumber(0).intValue());
        }
        return null;
    }

    /** The counted money of a money count (kind 15). */
    public double getTotal() {
        return sumWeights();
    }

    public double sumWeights() {
        // Sum of count times price over the list (the counted money); an empty list gives 0.0.
        double sum = 0.0;
        // For lines (count 2, price 1.5) and (count 1, price 0.2) the sum is 3.0 + 0.2 = 3.2.
        // second must be the list that addEntry fills.
        for (app.pricing.PriceLine weightPair : ((ArrayList<app.pricing.PriceLine>) second)) {sum += weightPair.count * weightPair.price;}
        return sum;
    }

    /**
     * A point counts as inside when 0 <= x < width and 0 < y < height of the image in first.
     */
    public boolean isInsideBounds(com.google.zxing.ResultPoint point) {
        float x = point.getX();
        float y = point.getY();
        return x >= 0 && x < ((com.google.zxing.common.BitMatrix) this.first).getWidth() && y > 0 && y < ((com.google.zxing.common.BitMatrix) this.first).getHeight();
    }

    /**
     * Checking only the leading coefficient is enough because the polynomial constructor trims
     * leading zeros, leaving [0] as the only form of zero.
     */
    public boolean isZero() {
        return ((int[]) this.second)[0] == 0;
    }

    /**
     * Multiplies every coefficient by scalar in the field. A scalar of 0 returns the field's
     * shared zero polynomial, and 1 returns this same instance, so the result may be the receiver
     * itself. Other scalars produce a new kind 23 holder, which trims leading zeros.
     */
    public TypedHolder scaleByExponent(int scalar) {
        int[] coefficients = (int[]) this.second;
        app.galois.GaloisField929 field = (app.galois.GaloisField929) first;
        if (scalar == 0) {
            return field.zero;
        }
        if (scalar == 1) {
            return this;
        }
        int size = coefficients.length;
        int[] product = new int[size];
        for (int i = 0; i < size; i++) {
            product[i] = field.multiply(coefficients[i], scalar);
        }
        return new TypedHolder(field, product);
    }

    /**
     * Multiplies two polynomials over the same field by convolution: each pair of coefficients at
     * i and j adds its field product into slot i + j, so lengths 3 and 2 give a 4-slot result.
     * Mixing fields throws. A zero operand returns the field's zero polynomial without running the
     * loop.
     */
    public TypedHolder multiply(TypedHolder other) {
        app.galois.GaloisField929 field = (app.galois.GaloisField929) this.first;
        if (!field.equals(other.first)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (this.isZero() || other.isZero()) {
            return field.zero;
        }

        final int[] at = (int[]) this.second;
        final int length = at.length;
        final int[] at1 = (int[]) other.second;
        final int length1 = at1.length;
        final int[] product = new int[length + length1 - 1];

        for (int i = 0; i < length; ++i) {
            final int a = at[i];

            for (int j = 0; j < length1; ++j) {
                final int n = i + j;
                product[n] = field.add(product[n], field.multiply(a, at1[j]));
            }
        }

        return new TypedHolder(field, product);
    }

    /**
     * Ends an action mode in this order: the wrapped framework callback is told first, a pending
     * popup show is removed, and a fade-out of the mode view starts. The app callback then gets
     * onSupportActionModeFinished, and the mode is cleared before insets and the back callback are
     * updated.
     */
    public void destroyActionMode(androidx.appcompat.view.ActionMode mode) {
        androidx.emoji2.text.u_2 callbackWrapper = (androidx.emoji2.text.u_2) this.first;
        ((ActionMode.Callback) callbackWrapper.i).onDestroyActionMode(callbackWrapper.D(mode));

        compat.DelegateImpl delegate = (compat.DelegateImpl) this.second;

        if (delegate.actionModePopup != null) {
            delegate.window.getDecorView().removeCallbacks(delegate.showActionModePopup);
        }

        if (delegate.actionModeView != null) {
            // A fade still running from an earlier mode is cancelled, so two animations never
            // drive the same view's alpha.
            ViewPropertyAnimatorCompat previous = delegate.fadeAnim;
            if (previous != null) {
                previous.cancel();
            }

            // fade the action mode view out
            ViewPropertyAnimatorCompat anim = viewcompat.ViewHelper.animate(delegate.actionModeView);
            anim.alpha(0.0f);

            // The new animation is stored before its listener is attached, so a later mode start
            // can cancel it through fadeAnim.
            delegate.fadeAnim = anim;

            anim.setListener(new compat.FadeOutListener(2, this));
        }
        ((compat.SupportCallback) delegate.appCompatCallback).onSupportActionModeFinished(delegate.actionMode);
        // actionMode is cleared only after the finished callback, so the callback still receives
        // the ending mode.
        delegate.actionMode = null;

        ViewGroup decorView = delegate.subDecor;
        WeakHashMap weakHashMap = viewcompat.ViewHelper.ANIMATORS;
        viewcompat.InsetsHelper.requestApplyInsets(decorView);

        delegate.updateBackCallback();
    }

    /**
     * Requests new insets on the sub-decor, then forwards to the wrapped framework callback with a
     * wrapped mode and a wrapped menu. Menu wrappers are cached per framework menu in the
     * wrapper's map, so repeated prepare calls for the same menu reuse one MenuWrapperICS.
     */
    public boolean prepareActionMode(androidx.appcompat.view.ActionMode callback, Menu menu) {
        ViewGroup decorView = ((compat.DelegateImpl) this.second).subDecor;
        WeakHashMap weakHashMap = viewcompat.ViewHelper.ANIMATORS;
        viewcompat.InsetsHelper.requestApplyInsets(decorView);

        androidx.emoji2.text.u_2 callbackWrapper = (androidx.emoji2.text.u_2) this.first;

        ActionMode.Callback wrappedCallback = (ActionMode.Callback) callbackWrapper.i;
        androidx.appcompat.view.SupportActionModeWrapper modeWrapper = callbackWrapper.D(callback);
        arraymaps.SimpleMap menuCache = (arraymaps.SimpleMap) callbackWrapper.t;
        Menu wrappedMenu = (Menu) menuCache.get(menu);
        if (wrappedMenu == null) {
            wrappedMenu = new androidx.appcompat.view.menu.MenuWrapperICS((Context) callbackWrapper.r, (androidx.appcompat.view.menu.MenuBuilder) menu);
            menuCache.put(menu, wrappedMenu);
        }
        return wrappedCallback.onPrepareActionMode(modeWrapper, wrappedMenu);
    }

    /**
     * Result code 0 carries a Typeface, and a task holding it is posted. Any other code posts a
     * task holding that code instead. Both are handed to the handler in second rather than run
     * directly.
     */
    public void onTypefaceResult(fontload.TypefaceResult result) {
        final fontload.CallbackHandler handler = (fontload.CallbackHandler) this.second;
        final app.misc.TaggedAdapter callbackWrapper = (app.misc.TaggedAdapter) this.first;
        int resultCode = result.result;
        if (resultCode == 0) {
            final Typeface typeface = result.typeface;
            handler.execute(new app.handlers.BackgroundTask(callbackWrapper, typeface, 14, false));
            return;
        }
        handler.execute(new androidx.fragment.app.p_2(callbackWrapper, resultCode));
    }

    /**
     * Reads a constraint set element from the parser's current event and stores the parsed
     * constraints under the set's id in the SparseArray held in second. Only the first attribute
     * named id is used; without one, nothing is parsed or stored.
     */
    public void loadConstraintSet(Context context, XmlResourceParser parser) {
        constraints.ConstraintSetData constraintSet2 = new constraints.ConstraintSetData();

        int attrSize = parser.getAttributeCount();

        for (int i = 0; i < attrSize; i++) {
            String attrName = parser.getAttributeName(i);
            String attrValue = parser.getAttributeValue(i);

            if ((attrName != null) && (attrValue != null)) {
                if ("id".equals(attrName)) {
                    int id = -1;
                    // A value such as @+id/header is resolved by name through
                    // Resources.getIdentifier. That call returns 0 rather than -1 for an unknown
                    // name, so the numeric fallback below runs only for values without a slash.
                    if (attrValue.contains("/")) {
                        String str2 = attrValue.substring(attrValue.indexOf('/') + 1);
                        id = context.getResources().getIdentifier(str2, "id", context.getPackageName());
                    }

                    if (id == -1) {
                        if (attrValue.length() > 1) {
                            // For a value without a slash, the text after the first character is
                            // parsed as a number, so @12 gives 12. Non-numeric text throws
                            // NumberFormatException, which the catches below do not handle, so it
                            // reaches the caller.
                            id = Integer.parseInt(attrValue.substring(1));
                        } else {
                            Log.e("ConstraintLayoutStates", "error in parsing id");
                        }
                    }

                    try {
                        int eventType = parser.getEventType();
                        constraints.ConstraintEntry constraint = null;

                        // Parsing continues from the current event. Each Constraint, Barrier,
                        // Guideline or ConstraintOverride start tag begins a new entry. The nested
                        // Transform, Motion, PropertySet, Layout and custom-attribute tags fill
                        // parts of it and throw if no entry is open.
                        parsing:
                        while (eventType != XmlResourceParser.END_DOCUMENT) {
                            switch (eventType) {
                                case XmlResourceParser.START_DOCUMENT:
                                    parser.getName();
                                    break;
                                case XmlResourceParser.START_TAG:
                                    switch (parser.getName()) {
                                        case "Constraint":
                                            constraint = constraints.ConstraintSetData.fillFromAttributeList(context, Xml.asAttributeSet(parser), false);
                                            break;
                                        case "Barrier":
                                            constraint = constraints.ConstraintSetData.fillFromAttributeList(context, Xml.asAttributeSet(parser), false);
                                            constraint.layout.helperType = 1;
                                            break;
                                        case "Guideline":
                                            constraint = constraints.ConstraintSetData.fillFromAttributeList(context, Xml.asAttributeSet(parser), false);
                                            constraint.layout.isGuideline = true;
                                            break;
                                        case "Transform":
                                            if (constraint != null) {
                                                constraint.transform.fillFromAttributes(context, Xml.asAttributeSet(parser));
                                            } else {
                                                throw new RuntimeException(
                                                        "XML parser error must be within a Constraint "
                                                                + parser.getLineNumber());
                                            }

                                            break;
                                        case "Motion":
                                            if (constraint != null) {
                                                constraint.motion.fillFromAttributes(context, Xml.asAttributeSet(parser));
                                            } else {
                                                throw new RuntimeException(
                                                        "XML parser error must be within a Constraint "
                                                                + parser.getLineNumber());
                                            }

                                            break;
                                        case "PropertySet":
                                            if (constraint != null) {
                                                constraint.propertySet.fillFromAttributes(context, Xml.asAttributeSet(parser));
                                            } else {
                                                throw new RuntimeException(
                                                        "XML parser error must be within a Constraint "
                                                                + parser.getLineNumber());
                                            }

                                            break;
                                        case "Layout":
                                            if (constraint != null) {
                                                constraint.layout.fillFromAttributes(context, Xml.asAttributeSet(parser));
                                            } else {
                                                throw new RuntimeException(
                                                        "XML parser error must be within a Constraint "
                                                                + parser.getLineNumber());
                                            }

                                            break;
                                        case "CustomAttribute":
                                        case "CustomMethod":
                                            if (constraint != null) {
                                                constraints.CustomAttributes.parse(context, parser, constraint.customAttributes);
                                            } else {
                                                throw new RuntimeException(
                                                        "XML parser error must be within a Constraint "
                                                                + parser.getLineNumber());
                                            }

                                            break;

                                        case "ConstraintOverride":
                                            constraint = constraints.ConstraintSetData.fillFromAttributeList(context, Xml.asAttributeSet(parser), true);
                                            break;
                                    }

                                    break;
                                case XmlResourceParser.END_TAG:
                                    String tagName = parser.getName();
                                    // End tags are matched case-insensitively, unlike start tags.
                                    // Closing a guideline, constraint or constraintoverride stores
                                    // the entry under its view id and resets it; closing
                                    // constraintset stops the loop.
                                    switch (tagName.toLowerCase(Locale.ROOT)) {
                                        case "guideline":
                                        case "constraint":
                                        case "constraintoverride":
                                            constraintSet2.constraints.put(constraint.viewId, constraint);
                                            constraint = null;
                                            break;
                                        case "constraintset":
                                            // the set is complete, stop parsing
                                            break parsing;
                                    }

                                    break;
                            }

                            eventType = parser.next();
                        }
                    } catch (XmlPullParserException e) {
                        // XML and IO errors are only logged, and the constraints gathered so far
                        // are still stored below.
                        Log.e("ConstraintSet", "Error parsing XML resource", e);
                    } catch (IOException e) {
                        Log.e("ConstraintSet", "Error parsing XML resource", e);
                    }

                    ((SparseArray) this.second).put(id, constraintSet2);

                    // Only the first id attribute is handled; the attribute loop ends here.
                    break;
                }
            }
        }
    }

    /**
     * Runs once payment may be complete. It shows the exit screen on the customer display and
     * records a zero payment when the receipt is still open but checkPaid(true) reports it paid.
     * If the receipt is then paid and read-only, it optionally parks it, commits the database and
     * closes the command. Commit runs before close, and nothing is closed while the receipt is in
     * any other status.
     */
    public void performCloseAfterPayment(app.cashbox.dialog.ActionCommand command) {
        app.log.AppLogger.info("Command_ReceiptCashLessDirect.performCloseAfterPayment was called");
        com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManager.instance.showExitScreen();

        app.receipt.Receipt receipt;
        receipt = (app.receipt.Receipt) this.second;
        if (receipt.status == app.async.ReceiptStatus.OPEN && receipt.checkPaid(true)) {
            receipt.pay(0.0);
        }
        if (receipt.status == app.async.ReceiptStatus.PAYED_READONLY) {
            if (app.settings3.SettingKey.ENABLE_RECEIPT_AUTO_PARK_AFTER_PAYMENT.isEnabled()) {
                command.park(-1L);
            }

            app.database.DBManager.commit();

            command.close();
        }
    }

    @Override
    public Dispatcher getTracker() {
        return (Dispatcher) this.first;
    }

    /**
     * Subtracts other from this. Each coefficient c of other becomes its additive inverse (929 -
     * c) % 929, so 5 becomes 924 and 0 stays 0, and the result is added to this with add2. A zero
     * other returns this unchanged; both must share the same field.
     */
    public TypedHolder negate(TypedHolder other) {
        if (!((app.galois.GaloisField929) this.first).equals(other.first)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (other.isZero()) {
            return this;
        }
        app.galois.GaloisField929 field = (app.galois.GaloisField929) other.first;
        final int[] otherCoefficients = (int[]) other.second;
        final int size = otherCoefficients.length;
        final int[] negated = new int[size];

        for (int i = 0; i < size; ++i) {
            final int coefficient = otherCoefficients[i];
            negated[i] = (929 - coefficient) % 929;
        }

        return this.add2(new TypedHolder(field, negated));
    }

    /**
     * Marks the web resource as loaded before calling O() on the object in second, so anything
     * that call triggers sees the flag already set.
     */
    @Override
    public void onReady() {
        ((app.webview.WebViewResource) this.first).loaded = true;
        ((androidx.emoji2.text.u_2) this.second).O();
    }

    /**
     * Prints a partial date-time through the printer in first, into a buffer pre-sized with the
     * printer's length estimate. A holder without a printer throws UnsupportedOperationException.
     */
    public String renderForPrint(time.ReadablePartial tag) {
        timeformat.DateTimePrinter drawable = (timeformat.DateTimePrinter) this.first;
        if (drawable == null) {
            throw new UnsupportedOperationException("Printing not supported");
        } else {
            StringBuffer stringBuffer = new StringBuffer(drawable.estimatePrintedLength(tag));
            drawable.printTo(stringBuffer, tag);
            return stringBuffer.toString();
        }
    }

    @Override
    public void onPrinterStatus(boolean status) {
    }

    /**
     * Reads the connection preface, then frames until nextFrame returns false, passing this holder
     * as the frame handler. The connection in second is closed with codes (1, 9) after a normal
     * end and (2, 2) plus the exception after an IOException. Any other throwable closes it with
     * (3, 3) and is rethrown. The reader is closed quietly on every path.
     */
    @Override
    public Object runTask() {
        net.Connection logger = (net.Connection) this.second;
        net.FrameReader reader = (net.FrameReader) this.first;
        try {
            reader.readPreface(this);
            while (reader.nextFrame(this, false)) {
            }
        } catch (IOException e) {
            logger.close(2, 2, e);
            io.IoUtils.closeQuietly(reader);
            return util.pair.UnitType.INSTANCE;
        } catch (Throwable e) {
            logger.close(3, 3, null);
            io.IoUtils.closeQuietly(reader);
            throw e;
        }
        logger.close(1, 9, null);
        io.IoUtils.closeQuietly(reader);
        return util.pair.UnitType.INSTANCE;
    }

    /**
     * Implements a modified Bresenham line algorithm
     */
    public app.util.IndexedPair countTransitions(com.google.zxing.ResultPoint from, com.google.zxing.ResultPoint to) {
        // Counts colour changes in the image in first along the segment from from to to, and
        // returns them paired with both points. The pixel at to is not sampled. For a horizontal
        // run of black, black, white, black, white before to, the count is 3.
        com.google.zxing.common.BitMatrix image = (com.google.zxing.common.BitMatrix) this.first;

        int fromX = (int) from.getX();
        int fromY = (int) from.getY();
        int toX = (int) to.getX();
        int toY = (int) to.getY();

        // Steep segments swap x and y, so the loop always steps one pixel along the longer axis;
        // image.get swaps them back when sampling.
        final boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (steep) {
            int temp = fromX;
            fromX = fromY;
            fromY = temp;
            temp = toX;
            toX = toY;
            toY = temp;
        }

        int dX = Math.abs(toX - fromX);
        int dY = Math.abs(toY - fromY);

        // The Bresenham error term starts at -dX/2 so y steps roughly halfway between rows. Once y
        // has reached toY, the next y step ends the walk even if x has not arrived.
        int error = -dX / 2;
        int yStep = fromY < toY ? 1 : -1;
        int xStep = fromX < toX ? 1 : -1;

        int transitions = 0;
        boolean inBlack = image.get(steep ? fromY : fromX, steep ? fromX : fromY);
        int x = fromX;
        int y = fromY;
        while (x != toX) {
            boolean isBlack = image.get(steep ? y : x, steep ? x : y);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }

            error += dY;

            if (error > 0) {
                if (y == toY) {
                    break;
                }
                y += yStep;
                error -= dX;
            }
            x += xStep;
        }

        return new app.util.IndexedPair(from, to, transitions);
    }

    /**
     * Fill character for padding, masking and splitting: the group's own fillChar first, then the
     * delimiter of the template in first, then '*'.
     */
    public char getFillChar(dc.EccBlockGroup group) {
        Character c = group.fillChar;
        if (c != null) {
            return c;
        }

        c = ((rules.Template) this.first).delimiter;
        return c != null ? c : '*';
    }

    /**
     * Evaluates a polynomial at a given value.
     *
     * @param a value at which to evaluate the polynomial
     * @return evaluation of the polynomial at a
     */
    public int evaluateAt(int a) {
        app.galois.GaloisField929 field = (app.galois.GaloisField929) this.first;
        int[] more = (int[]) second;
        if (a == 0) {
            // Just return the x^0 coefficient
            return getCoefficient(0);
        }
        if (a == 1) {
            // Just the sum of the coefficients
            int result = 0;
            for (int i : more) {
                result = field.add(result, i);
            }
            return result;
        }
        // Horner's rule from the highest coefficient down: [c0, c1, c2] is evaluated as (c0·a +
        // c1)·a + c2, each step using the field's multiply and add.
        int result = more[0];
        for (int i = 1, size = more.length; i < size; i++) {
            result = field.add(field.multiply(a, result), more[i]);
        }
        return result;
    }

    /**
     * Picks the most specific template being rendered, trying authResult, card, amount, failure
     * and then owner, and fails through Scope.fail$default when all are null. Its attributes are
     * merged with attrs, duplicates by equality are removed, and the rest are ordered. The first
     * VariableAttribute is returned separately, and the list keeps the non-variable attributes,
     * the first of each name only.
     */
    public util.pair.Pair collectItems(app.barcode.Scope scope, List attrs) {
        rules.Annotated current = scope.authResult;
        rules.VariableAttribute variable = null;
        if (current == null) {
            current = scope.card;
            if (current == null) {
                current = scope.amount;
                if (current == null) {
                    current = scope.failure;
                    if (current == null) {
                        current = scope.owner;
                        if (current == null) {
                            app.barcode.Scope.fail$default(scope, null, 3);
                            throw null;
                        }
                    }
                }
            }
        }
        // merge the attributes of the current template with the given ones
        Collection values = current.attributes.values();
        LinkedHashSet uniqueAttributes;
        if (values instanceof Collection) {
            uniqueAttributes = new LinkedHashSet<>((Collection) values);
        } else {
            uniqueAttributes = new LinkedHashSet<>();
            support.collections.Collections2.copyInto(values, uniqueAttributes);
        }

        // attrs is added after the template's own attributes, so an attribute present in both
        // keeps the template's position.
        uniqueAttributes.addAll(attrs);
        ArrayList finalAttributes = support.collections.Collections2.toArrayList(support.collections.Collections2.ordered((List) support.collections.Collections2.toList(uniqueAttributes)));

        // keep the first variable attribute aside; drop variable attributes and repeated names from the list
        HashSet existing = new HashSet<>();
        // For [variable v1, pad named a, variable v2, upper named a] the list becomes [pad named
        // a] and v1 is returned. Any later attribute with a name already seen is removed.
        Iterator it = finalAttributes.iterator();
        while (it.hasNext()) {
            rules.Attribute2 attribute = (rules.Attribute2) it.next();
            if (attribute instanceof rules.VariableAttribute) {
                if (variable == null) {
                    variable = (rules.VariableAttribute) attribute;
                }
            } else if (existing.add(attribute.name)) {
                continue;
            }
            it.remove();
        }
        return new util.pair.Pair(finalAttributes, variable);
    }

    /**
     * Stores result with the current time under key in the LinkedHashMap in second, holding the
     * lock on this that toString also takes. Past 64 entries the eldest inserted entry is evicted;
     * re-putting an existing key replaces its value but keeps its original place in that order.
     * Returns the replaced pair, or the default pair in first when the key was new; for a kind 20
     * holder that default is Pair(0L, null).
     */
    public util.pair.Pair cacheResult(app.VersionBound key, Boolean result) {
        util.pair.Pair previous;
        synchronized (this) {
            previous = ((LinkedHashMap<app.VersionBound, util.pair.Pair>) this.second).put(key, new util.pair.Pair(System.currentTimeMillis(), result));
            if (((LinkedHashMap<app.VersionBound, util.pair.Pair>) this.second).size() > 64) {
                Iterator<Map.Entry<app.VersionBound, util.pair.Pair>> iterator = (((LinkedHashMap<app.VersionBound, util.pair.Pair>) this.second).entrySet()).iterator();
                iterator.next();
                iterator.remove();
            }
        }
        return previous != null ? previous : (util.pair.Pair) first;
    }

    /**
     * Delegates to buildConnectionError, using the failure as the message key.
     */
    public Exception createError(app.service.ServiceManager manager, ComponentName name, app.connection.ClientConnection clientConnection, app.service.ConnectionException failure) {
        return buildConnectionError(manager, name, clientConnection, failure);
    }

    /**
     * Builds the exception reported when a service connection fails and notifies the callback in
     * first at most once. The message and any underlying exception come from resolveMessage on the
     * manager in second. A code, reason and source are chosen from the connection state, and the
     * detail text gets the service name appended. connector.failWith has the final say; when it
     * returns null, the resolved exception or a new one is returned instead.
     */
    public Exception buildConnectionError(app.service.ServiceManager connectionState, ComponentName name, app.connection.ClientConnection clientConnection, Object key) {
        util.pair.Pair resolved = ((app.service.ServiceManager) this.second).resolveMessage(key, Boolean.TRUE);
        String message = (String) resolved.first;
        Exception failure = (Exception) resolved.second;
        app.connection.ClientConnector connector = connectionState.connector;
        Object detail;
        if (failure != null) {
            detail = failure;
        } else {
            detail = message;
        }
        errors.ErrorSource remote = errors.ErrorSource.REMOTE;
        Integer remoteReason = 75;
        app.service.ServiceManager connectorState = connector.connectionManager;
        Exception noException = null;
        tuples.Triplet codes;
        // Without a client connection the error is local. Binder state 0 gives code 400 with
        // reason 74 when a component is set and 72 otherwise; any other state gives 410. With a
        // connection the error is remote with reason 75, code 490 when a session id exists and 480
        // when not.
        if (clientConnection == null) {
            int binderState = connectorState.binder.getState();
            int defaultReason = 72;
            util.pair.Pair localCodes;
            if (binderState == 0) {
                Integer unboundCode = 400;
                binding.BinderState binder = connectorState.binder;
                int bindReason;
                synchronized (binder) {
                    // The component is read under the binder's lock.
                    bindReason = binder.component != null ? 74 : defaultReason;
                }
                localCodes = new util.pair.Pair(unboundCode, bindReason);
            } else {
                state.ConnectionStatus status;
                if (detail instanceof state.ConnectionStatus) {
                    status = (state.ConnectionStatus) detail;
                } else {
                    status = null;
                }
                // Reason 72 applies only when the detail is a ConnectionStatus whose reason is
                // UNUSABLE; a plain string detail or any other reason gives 73.
                int statusReason = (status != null ? status.reason : null) != app.service.ConnectionEvent.UNUSABLE ? 73 : defaultReason;
                Integer boundCode = 410;
                localCodes = new util.pair.Pair(boundCode, statusReason);
            }
            int localCode = ((Number) localCodes.first).intValue();
            int localReason = ((Number) localCodes.second).intValue();
            codes = new tuples.Triplet(localCode, localReason, errors.ErrorSource.LOCAL);
        } else if (connector.sessionId != null) {
            codes = new tuples.Triplet(490, remoteReason, remote);
        } else {
            codes = new tuples.Triplet(480, remoteReason, remote);
        }
        int code = ((Number) codes.first).intValue();
        int reason = ((Number) codes.second).intValue();
        errors.ErrorSource source = (errors.ErrorSource) codes.third;
        // An exception detail is replaced by its message when it has one, so a cause with message
        // timeout on service S is described as timeout (S).
        Exception cause = detail instanceof Exception ? (Exception) detail : noException;
        if (cause != null) {
            String causeMessage = cause.getMessage();
            if (causeMessage != null) {
                detail = causeMessage;
            }
        }
        String serviceName = connector.connectionManager.name;
        String description = detail + " (" + serviceName + ")";
        boolean bound;
        if (clientConnection != null) {
            bound = clientConnection.isBound();
        } else {
            bound = false;
        }
        Exception error = connector.failWith(code, description, reason, source == errors.ErrorSource.LOCAL ? app.payment.Location.LOCAL : app.payment.Location.REMOTE, bound, cause);
        // When failWith returns null, the resolved exception is used. If there is none, a new
        // IllegalStateException is made without a connection and a RemoteException with one, both
        // carrying the resolved message.
        if (error == null) {
            if (failure == null) {
                if (clientConnection == null) {
                    failure = new IllegalStateException(message);
                } else {
                    failure = new RemoteException(message);
                }
            }
        } else {
            failure = error;
        }
        app.connection.ServiceConnectionCallback callback = (app.connection.ServiceConnectionCallback) this.first;
        // The callback is cleared after notifying, so a second failure on this holder returns its
        // exception without calling onFailure again.
        if (callback != null) {
            callback.onFailure(name, clientConnection, failure);
            this.first = null;
        }
        return failure;
    }

    /**
     * Applies the attributes to the field text in list order; a null value is treated as "".
     * Processing stops as soon as the text equals scope.ignoreTag. Handled attributes are removed
     * from attrs when the iterator allows it, so later stages only see what is left.
     */
    public app.barcode.Token resolveValue(app.barcode.Scope scope, String fieldValue, List attrs) {
        Iterator attrIter = attrs.iterator();
        String s = fieldValue == null ? "" : fieldValue;
        String data = scope.ignoreTag;
        app.barcode.FieldMap fieldMap = scope.session;

        if (!s.equals(data)) {
            while (attrIter.hasNext()) {
                final rules.Attribute2 attr = (rules.Attribute2) attrIter.next();
                boolean removable = false;
                boolean handled;

                applied:
                {
                    // A locale attribute blanks the text when it does not fit the field locale.
                    // With a blank language only regions are compared, with a blank region only
                    // languages, and otherwise both must match. For field locale de_AT, attribute
                    // de or de_AT keeps the text while de_CH clears it.
                    if (attr instanceof rules.LocaleAttribute) {
                        final Locale attrLocale = ((rules.LocaleAttribute) attr).locale;
                        final String attrLanguage = attrLocale.getLanguage();
                        final String attrRegion = attrLocale.getCountry();
                        final String fieldLanguage = fieldMap.locale.getLanguage();
                        final String fieldRegion = fieldMap.locale.getCountry();
                        if (text.TextUtils2.isBlank(attrLanguage) ? !support.types.ObjectUtils.areEqual(attrRegion, fieldRegion)
                                : text.TextUtils2.isBlank(attrRegion) ? !attrLanguage.equals(fieldLanguage)
                                : !attrLanguage.equals(fieldLanguage) || !attrRegion.equals(fieldRegion)) {
                            s = "";
                        }
                    } else if (!(attr instanceof rules.MandatoryMode)) {
                        // A blank value becomes the ignore tag, which ends the loop at the check
                        // below and leaves the remaining attributes in attrs.
                        if (attr instanceof rules.OptionalMode) {
                            if (text.TextUtils2.isBlank(s)) {
                                s = data;
                            }
                        } else if (attr instanceof rules.DefaultAttribute) {
                            if (text.TextUtils2.isBlank(s)) {
                                s = ((rules.DefaultAttribute) attr).value;
                            }
                        } else if (attr instanceof rules.RemoveAttribute) {
                            s = ((rules.RemoveAttribute) attr).pattern.matcher(s).replaceAll("");
                        } else if (attr instanceof rules.ExcludeAttribute) {
                            // ExcludeAttribute clears the text when the condition result differs
                            // from its expected value. RegexMatcher below does the opposite and
                            // clears it when they agree.
                            Condition2 condAttr = ((rules.ExcludeAttribute) attr).condition;
                            if (condAttr.matches(fieldMap, s) != condAttr.expected()) {
                                s = "";
                            }
                        } else if (!(attr instanceof rules.RegexMatcher)) {
                            if (attr instanceof rules.UppercaseFormat) {
                                s = s.toUpperCase(fieldMap.locale);
                            } else if (attr instanceof rules.LowercaseFormat) {
                                s = s.toLowerCase(fieldMap.locale);
                            } else if (attr instanceof rules.PadStart) {
                                dc.EccBlockGroup group = ((rules.PadStart) attr).padding;
                                s = text.TextUtils2.padStart(s, group.count, getFillChar(group));
                            } else if (attr instanceof rules.PadEnd) {
                                dc.EccBlockGroup group = ((rules.PadEnd) attr).padding;
                                s = text.TextUtils2.padEnd(s, group.count, getFillChar(group));
                            } else if (attr instanceof rules.MaskStart) {
                                dc.EccBlockGroup group = ((rules.MaskStart) attr).padding;
                                // Keeps the first count characters and masks the rest up to the
                                // original length: 123456 with count 2 and fill * becomes 12****.
                                s = text.TextUtils2.padEnd(text.TextUtils2.take(group.count, s), s.length(), getFillChar(group));
                            } else if (attr instanceof rules.DefaultPadEnd) {
                                // Keeps the last count characters, padded at the start back to the
                                // original length: 123456 with count 4 becomes **3456. A count
                                // above the length keeps everything, and a negative count throws.
                                dc.EccBlockGroup group = ((rules.DefaultPadEnd) attr).padding;
                                int count = group.count;
                                if (count < 0) {
                                    String message = aavax.xml.stream.a_2.f(count, "Requested character count ", " is less than zero.");
                                    throw new IllegalArgumentException(message.toString());
                                }
                                int length = s.length();
                                if (count > length) {
                                    count = length;
                                }
                                String tail = s.substring(length - count);
                                s = text.TextUtils2.padStart(tail, s.length(), getFillChar(group));
                            } else if (attr instanceof rules.SplitAttribute) {
                                // Cuts the text into pieces of count characters joined by the fill
                                // character: 12345678 with size 3 and a space fill becomes 123 456
                                // 78. A size of 0 or less leaves the text as is.
                                dc.EccBlockGroup group = ((rules.SplitAttribute) attr).group;
                                int size = group.count;
                                if (size > 0) {
                                    if (size <= 0) {
                                        String message = aavax.xml.stream.a_2.f(size, "size ", " must be greater than zero.");
                                        throw new IllegalArgumentException(message.toString());
                                    }

                                    int length = s.length();
                                    int chunks = length / size;
                                    int extra = length % size == 0 ? 0 : 1;
                                    ArrayList parts = new ArrayList<>(chunks + extra);
                                    int next;
                                    for (int start = 0; start >= 0 && start < length; start = next) {
                                        next = start + size;
                                        CharSequence part = s.subSequence(start, next >= 0 && next <= length ? next : length);
                                        parts.add(part.toString());
                                    }
                                    s = support.collections.Collections2.joinToString(parts, String.valueOf(getFillChar(group)), null, null, null, 62);
                                }
                            } else if (attr instanceof rules.FormatAttribute) {
                                // The attribute value is a java.util.Formatter pattern applied to
                                // the text in the formatter's locale; %10s, for example,
                                // right-aligns it in ten columns. Without a formatter on the field
                                // map the text is unchanged.
                                app.barcode.ReceiptFormatter formatter = fieldMap.formatter;
                                if (formatter != null) {
                                    Formatter formatted = new Formatter(formatter.settings.locale).format(((rules.FormatAttribute) attr).value, s);
                                    if (formatted != null) {
                                        Appendable out = formatted.out();
                                        if (out != null) {
                                            String result = out.toString();
                                            if (result != null) {
                                                s = result;
                                            }
                                        }
                                    }
                                }
                            } else if (attr instanceof rules.FunctionAttribute) {
                                for (String alias : ((rules.FunctionAttribute) attr).names) {
                                    try {
                                        if (((output.OutputFormatter) scope.config.second).functions.get(alias) != null) {
                                            throw new ClassCastException();
                                        }
                                    } catch (Throwable ignored) {
                                    }

                                    if (support.types.ObjectUtils.areEqual(s, data)) {
                                        break;
                                    }
                                }
                            } else if (!(attr instanceof rules.UnknownAttribute) && !(attr instanceof rules.VariableAttribute)) {
                                // Unknown and variable attributes are consumed without effect, as
                                // is MandatoryMode above. Any other attribute type stays unhandled
                                // and remains in attrs for later stages.
                                handled = false;
                                break applied;
                            }
                        } else {
                            Condition2 condAttr = ((rules.RegexMatcher) attr).condition;
                            if (condAttr.matches(fieldMap, s) == condAttr.expected()) {
                                s = "";
                            }
                        }
                    }
                    handled = true;
                }

                // Reaching the ignore tag stops processing before removal, so the attribute that
                // produced it stays in attrs.
                if (support.types.ObjectUtils.areEqual(s, data)) {
                    break;
                }

                if (handled) {
                    // Removal is skipped only for iterators marked as mapped without also being
                    // marked mutable.
                    if (!(attrIter instanceof markers.MappedMarker) || attrIter instanceof markers.MutableIteratorMarker) {
                        removable = true;
                    }
                    if (removable) {
                        attrIter.remove();
                    }
                }
            }
        }

        return scope.tokenFor(s);
    }

    /**
     * The command is held weakly, so one that has already been collected is skipped. After a
     * successful booking, the digital receipt is shown when a driver exists and the setting allows
     * it; otherwise performCloseAfterPayment runs directly. lastReceiptId is reset to -1 whatever
     * the outcome.
     */
    @Override
    public void onBookingFinished(boolean paymentSuccess) {
        app.log.AppLogger.info("Command_ReceiptCashLessDirect.onPaymentStatusChange was called with paymentSuccess: " + paymentSuccess);
        app.cashbox.dialog.ActionCommand commandReceiptCashLessDirect = (app.cashbox.dialog.ActionCommand) ((WeakReference) this.first).get();
        if (paymentSuccess && commandReceiptCashLessDirect != null) {
            if (app.receipts.DigitalReceiptDriverManager.isDriverAvailable() && app.settings3.SettingKey.DIGITAL_RECEIPT_SHOW_ON_CASHBOX_DISPLAY.isEnabled()) {
                app.notification.MultiModeDialog multiModeDialog = new app.notification.MultiModeDialog(commandReceiptCashLessDirect.contextActivity, 0);
                multiModeDialog.showDigitalReceipt((app.receipt.Receipt) this.second, new app.pelsavio.DismissHandler(this, commandReceiptCashLessDirect, 12));
            } else {
                performCloseAfterPayment(commandReceiptCashLessDirect);
            }
        }
        app.cashbox.dialog.ReceiptPaymentCommand.lastReceiptId = -1L;
    }

    /**
     * Renders baseTemplates from startIndex to the end and returns a token holding the flattened
     * results. Each child gets a filtered copy of baseAttributes based on its position and kind.
     * Sequence, Property and SpacerToken each have a branch that pushes an AmountSet onto
     * scope.extras, resolves attributes with collectItems, and pops it again. A skipped child ends
     * the whole expansion with a null token unless the parent is a Group.
     */
    public app.barcode.Token applyTemplates(app.barcode.Scope scope, List baseTemplates, int startIndex, List baseAttributes, rules.Sequence addTemplate) {
        try {
            rules.Sequence parentTemplate = addTemplate;
            LinkedList scopeStack = scope.extras;
            output.OutputFormatter formatter = (output.OutputFormatter) this.second;

            // We need to collect items here, because label prefixes should be affected by children
            ArrayList resultItems = new ArrayList<>(baseTemplates.size() - startIndex);
            // The capacity above is size - startIndex, so startIndex may not exceed the list size,
            // since ArrayList rejects a negative capacity. For an empty list lastIndex is -1 and
            // an empty result list is returned.
            int lastIndex = baseTemplates.size() - 1;
            if (startIndex <= lastIndex) {
                int i = startIndex;
                while (true) {
                    rules.Annotated template = (rules.Annotated) baseTemplates.get(i);
                    boolean isFirst = (i == startIndex);
                    boolean isLast = (i == lastIndex);
                    List templateAttributes;

                    // Position decides which inherited attributes a child sees. A nested Sequence
                    // gets all but variables, and an only child gets all. Among several children,
                    // the first keeps start-side ones such as PadStart and MaskStart but drops
                    // PadEnd and DefaultPadEnd, and the last does the reverse. Middle children
                    // lose both sides and SplitAttribute. With PadStart and PadEnd over three
                    // fields, the first is padded at the start and the last at the end.
                    if (!baseAttributes.isEmpty()) {
                        if (template instanceof rules.Sequence) {
                            templateAttributes = new ArrayList<>();

                            // inherited attributes
                            for (Object templateAttribute : baseAttributes) {
                                if (!(templateAttribute instanceof rules.VariableAttribute)) {
                                    templateAttributes.add(templateAttribute);
                                }
                            }
                        } else if (!isFirst) {
                            templateAttributes = new ArrayList<>();
                            if (isLast) {
                                for (Object templateAttribute : baseAttributes) {
                                    if (!(templateAttribute instanceof rules.VariableAttribute) &&
                                            !(templateAttribute instanceof rules.FunctionAttribute) &&
                                            !(templateAttribute instanceof MergeMode) &&
                                            !(templateAttribute instanceof rules.EdgeAttribute) &&
                                            !(templateAttribute instanceof rules.BoundaryAttribute) &&
                                            !(templateAttribute instanceof rules.PadStart) &&
                                            !(templateAttribute instanceof rules.MaskStart)) {
                                        templateAttributes.add(templateAttribute);
                                    }
                                }
                            } else {
                                for (Object templateAttribute : baseAttributes) {
                                    if (!(templateAttribute instanceof rules.VariableAttribute) &&
                                            !(templateAttribute instanceof rules.FunctionAttribute) &&
                                            !(templateAttribute instanceof MergeMode) &&
                                            !(templateAttribute instanceof rules.EdgeAttribute) &&
                                            !(templateAttribute instanceof rules.BoundaryAttribute) &&
                                            !(templateAttribute instanceof rules.PadStart) &&
                                            !(templateAttribute instanceof rules.PadEnd) &&
                                            !(templateAttribute instanceof rules.MaskStart) &&
                                            !(templateAttribute instanceof rules.DefaultPadEnd) &&
                                            !(templateAttribute instanceof rules.SplitAttribute)) {
                                        templateAttributes.add(templateAttribute);
                                    }
                                }
                            }
                        } else if (!isLast) {
                            templateAttributes = new ArrayList<>();
                            for (Object templateAttribute : baseAttributes) {
                                if (!(templateAttribute instanceof rules.VariableAttribute) &&
                                        !(templateAttribute instanceof rules.FunctionAttribute) &&
                                        !(templateAttribute instanceof MergeMode) &&
                                        !(templateAttribute instanceof rules.EdgeAttribute) &&
                                        !(templateAttribute instanceof rules.BoundaryAttribute) &&
                                        !(templateAttribute instanceof rules.PadEnd) &&
                                        !(templateAttribute instanceof rules.DefaultPadEnd)) {
                                    templateAttributes.add(templateAttribute);
                                }
                            }
                        } else {
                            templateAttributes = baseAttributes;
                        }
                    } else {
                        templateAttributes = baseAttributes;
                    }

                    app.barcode.Token chunk;
                    if (template instanceof rules.Sequence) {
                        rules.Sequence sequence = (rules.Sequence) template;
                        // The parent and the inherited attributes are pushed before collecting, so
                        // nested lookups see this level; the matching pop runs after the children
                        // are transformed.
                        scopeStack.push(new app.barcode.AmountSet(addTemplate, templateAttributes));
                        // scope.amount makes this sequence the current template for collectItems.
                        scope.amount = sequence;

                        // collect items for current context
                        util.pair.Pair items = collectItems(scope, templateAttributes);
                        List elementsAttributes = (List) items.first;
                        rules.VariableAttribute variable = (rules.VariableAttribute) items.second;

                        // anchor is the stack depth including this level's entry; it is handed to
                        // TextTransformer together with the boundary attributes.
                        int anchor = scopeStack.size();

                        ArrayList groupAttrs = new ArrayList<>();
                        for (Object obj : elementsAttributes) {
                            if (obj instanceof rules.BoundaryAttribute) {
                                groupAttrs.add(obj);
                            }
                        }

                        // Children are rendered recursively from index 0 with the merged
                        // attributes, and this sequence as their parent.
                        app.barcode.Token childResult = applyTemplates(scope, sequence.items, 0, elementsAttributes, sequence);
                        List childTokens = (List) childResult.value;
                        boolean skipped = childResult.skipped;
                        app.dispatch.TextTransformer transformer = new app.dispatch.TextTransformer(scope, childTokens, groupAttrs, anchor);
                        Object transformed;
                        try {
                            if (false) {
                                throw (app.barcode.PaymentException) null;
                            }
                            transformed = transformer.e(formatter);
                        } catch (app.barcode.PaymentException d1) {
                            throw d1;
                        } catch (Throwable t2) {
                            throw new app.barcode.PaymentException(scope, null, t2, 2);
                        }
                        List collectedTokens = (List) transformed;
                        // The sequence's variable is bound to the token only when the transform
                        // produced exactly one; otherwise it is registered with null.
                        scope.register(variable, collectedTokens.size() == 1 ? collectedTokens.get(0) : null);
                        // Restores the current sequence: none under a Group, otherwise the parent
                        // sequence.
                        scope.amount = addTemplate instanceof rules.Group ? null : parentTemplate;
                        scopeStack.pop();

                        if (skipped) {
                            chunk = scope.tokenFor(null);
                        } else {
                            chunk = scope.tokenFor(collectedTokens);
                        }
                    } else if (template instanceof rules.Property) {
                        rules.Property pair = (rules.Property) template;
                        TreeMap customAttributes = pair.attributes;

                        // card marks this property as the current template for collectItems and is
                        // cleared once its value is rendered.
                        scope.card = pair;

                        // Set item list for current context
                        rules.Sequence owner = scope.amount;
                        scopeStack.push(new app.barcode.AmountSet(owner == null ? scope.failure : owner, templateAttributes));

                        // collect items for current context
                        util.pair.Pair items = collectItems(scope, templateAttributes);
                        List elementsAttributes = (List) items.first;
                        rules.VariableAttribute variable = (rules.VariableAttribute) items.second;

                        app.barcode.FieldMap map = scope.session;
                        // Chooses the field text. A missing key gives null. In value mode the raw
                        // value is used, or null when the lookup fails. Otherwise the field's
                        // label is used, and without one the key with underscores turned into
                        // spaces, unless an optional attribute is present. For key total_sum with
                        // no label the text is total sum.
                        String fieldKey = app.helper.CashboxUtils.stripVariablePrefix(pair.name);
                        String fieldValue;
                        if (map.values.containsKey(fieldKey)) {
                            app.barcode.FieldValue field = map.lookup(fieldKey);
                            if (field == null) {
                                if (!pair.valueMode && (rules.Attribute2) customAttributes.get("optional") == null) {
                                    fieldValue = text.TextReplace.replace(fieldKey, "_", " ");
                                } else {
                                    fieldValue = null;
                                }
                            } else {
                                String label = field.getText();
                                fieldValue = field.getRawValue();
                                if (!pair.valueMode) {
                                    if (label != null) {
                                        fieldValue = label;
                                    } else if ((rules.Attribute2) customAttributes.get("optional") == null) {
                                        fieldValue = text.TextReplace.replace(fieldKey, "_", " ");
                                    } else {
                                        fieldValue = null;
                                    }
                                }
                            }
                        } else {
                            fieldValue = null;
                        }

                        // resolveValue removes the attributes it handles from the list, so
                        // applyAttributes receives only the rest.
                        app.barcode.Token resolved = resolveValue(scope, fieldValue, elementsAttributes);
                        String tokenValue = (String) resolved.value;
                        boolean skipped = resolved.skipped;
                        output.TextChunk finalTokenValue;
                        if (skipped) {
                            finalTokenValue = null;
                        } else {
                            try {
                                if (false) {
                                    throw (app.barcode.PaymentException) null;
                                }
                                finalTokenValue = new output.TextChunk(tokenValue, new char[0], 6);
                                output.OutputFormatter.applyAttributes(scope, finalTokenValue, elementsAttributes);
                            } catch (app.barcode.PaymentException d1) {
                                throw d1;
                            } catch (Throwable t3) {
                                throw new app.barcode.PaymentException(scope, null, t3, 2);
                            }
                        }

                        // A skipped value neither binds the variable nor contributes a chunk
                        // value.
                        if (!skipped) {
                            scope.register(variable, finalTokenValue);
                        }

                        scope.card = null;
                        scopeStack.pop();

                        chunk = scope.tokenFor(finalTokenValue);
                    } else {
                        if (!(template instanceof rules.SpacerToken)) {
                            // Any template that is not a Sequence, Property or SpacerToken stops
                            // rendering through the scope's failure path.
                            app.barcode.Scope.fail$default(scope, "unknown template: " + template, 2);
                            throw null;
                        }
                        rules.SpacerToken pair = (rules.SpacerToken) template;
                        // A spacer's fixed text goes through the same attribute pipeline as a
                        // property value, with authResult marking it as the current template.
                        scope.authResult = pair;
                        rules.Sequence owner = scope.amount;
                        scopeStack.push(new app.barcode.AmountSet(owner == null ? scope.failure : owner, templateAttributes));

                        // collect items for current context
                        util.pair.Pair items = collectItems(scope, templateAttributes);
                        List elementsAttributes = (List) items.first;
                        rules.VariableAttribute variable = (rules.VariableAttribute) items.second;

                        app.barcode.Token resolved = resolveValue(scope, pair.text, elementsAttributes);
                        String tokenValue = (String) resolved.value;
                        boolean skipped = resolved.skipped;
                        output.TextChunk finalValue;
                        if (skipped) {
                            finalValue = null;
                        } else {
                            try {
                                if (false) {
                                    throw (app.barcode.PaymentException) null;
                                }
                                finalValue = new output.TextChunk(tokenValue, new char[0], 6);
                                output.OutputFormatter.applyAttributes(scope, finalValue, elementsAttributes);
                            } catch (app.barcode.PaymentException d1) {
                                throw d1;
                            } catch (Throwable t2) {
                                throw new app.barcode.PaymentException(scope, null, t2, 2);
                            }
                        }

                        if (!skipped) {
                            scope.register(variable, finalValue);
                        }

                        scope.authResult = null;
                        scopeStack.pop();

                        chunk = scope.tokenFor(finalValue);
                    }

                    Object chunkValue = chunk.value;
                    // Collections returned by nested sequences are added element by element, so
                    // the final token holds one flat list.
                    if (chunk.skipped) {
                        // a skipped item ends the expansion unless the parent is a group
                        if (!(addTemplate instanceof rules.Group)) {
                            return scope.tokenFor(null);
                        }
                    } else if (chunkValue instanceof Collection) {
                        resultItems.addAll((Collection) chunkValue);
                    } else {
                        resultItems.add(chunkValue);
                    }
                    if (i == lastIndex) {
                        break;
                    }
                    i++;
                }
            }
            return scope.tokenFor(resultItems);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Renders the group in scope.failure. The attribute stack is emptied, the group's items are
     * expanded from index 1 with no inherited attributes and the group as parent, and the
     * resulting token list is laid out by RowLayout with the formatter in second. A layout failure
     * other than PaymentException becomes code 2. scope.failure must be set before the call, as
     * formatText does.
     */
    public void runTemplateChain(app.barcode.Scope scope) throws app.barcode.PaymentException {
        scope.extras.clear();

        output.OutputFormatter formatter = (output.OutputFormatter) second;
        rules.Sequence contextList = scope.failure;

        final List tokenValue = (List) applyTemplates(scope, contextList.items, 1, java.util.Collections.emptyList(), contextList).value;

        app.connection.RowLayout tf = new app.connection.RowLayout(scope, tokenValue);

        Object o1;
        try {
            if (false) {
                throw (app.barcode.PaymentException) null;
            }
            o1 = tf.create(formatter);
        } catch (final app.barcode.PaymentException d1) {
            throw d1;
        } catch (final Throwable t2) {
            throw new app.barcode.PaymentException(scope, null, t2, 2);
        }

        ((Number) o1).intValue();
    }

    /**
     * Adds two polynomials by aligning their lowest-degree ends: the longer array's extra leading
     * coefficients are copied, and the overlapping tail is added slot by slot. [1, 2, 3] plus [4,
     * 5] gives [1, 2 + 4, 3 + 5] under field addition. A zero operand returns the other operand
     * itself, and the constructor trims any leading zeros the sum creates.
     */
    public TypedHolder add2(TypedHolder other) {
        app.galois.GaloisField929 field = (app.galois.GaloisField929) this.first;
        if (!field.equals(other.first)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (this.isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }

        int[] smallerCoefficients = (int[]) this.second;
        int[] largerCoefficients = (int[]) other.second;
        if (smallerCoefficients.length > largerCoefficients.length) {
            int[] temp = smallerCoefficients;
            smallerCoefficients = largerCoefficients;
            largerCoefficients = temp;
        }
        int[] sumDiff = new int[largerCoefficients.length];
        int lengthDiff = largerCoefficients.length - smallerCoefficients.length;

        System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);

        for (int i = lengthDiff; i < largerCoefficients.length; i++) {
            sumDiff[i] = (field.add(smallerCoefficients[i - lengthDiff], largerCoefficients[i]));
        }
        return new TypedHolder(field, sumDiff);
    }

    /**
     * Appends a priced line to the list in second, which sumWeights totals.
     */
    public void addEntry(app.pricing.PriceLine entry) {
        ((ArrayList) this.second).add(entry);
    }

    /**
     * Renders by kind. 0 and 17 wrap the string in second, 6 lists nine goal values, 10 delegates
     * to a describer, and 18 prints the formatter. 19 shows the template and output formatter, 20
     * prints the cache size and entries under the same lock as cacheResult, and 23 prints the
     * polynomial.
     */
    @Override
    public String toString() {
        switch (kind) {
            case 0:
                {
                    return eu.elnerex.mapi.opi.ch.a_2.i(new StringBuilder().append(TypedHolder.class.getSimpleName()).append("["), (String) this.second, "]");
                }
            case 6:
                {
                    String res = "[ ";
                    if ((app.solver.SolverVariable) this.first != null) {
                        for (int index = 0; index < 9; ++index) {
                            res = aavax.xml.stream.a_2.n(res).append(((app.solver.SolverVariable) this.first).goalValues[index]).append(" ").toString();
                        }
                    }

                    return aavax.xml.stream.a_2.o(res, "] ").append((app.solver.SolverVariable) this.first).toString();
                }
            case 10:
                {
                    return app.tls.AbstractConverter.describe(this, new Object[]{"FailureMarshaller"}, false);
                }
            case 17:
                {
                    return logging.ExceptionLogger.join("LangSysRecord[langSysTag=", (String) this.second, "]");
                }
            case 18:
                return String.valueOf((app.log3.ScopedFormatter) this.second);
            case 19:
                {
                    return "Formatter[" + ((rules.Template) this.first) + "; " + ((output.OutputFormatter) this.second) + "]";
                }
            case 20:
                {
                    String text;
                    synchronized (this) {
                        Set entries = ((LinkedHashMap) this.second).entrySet();
                        String prefix = ((LinkedHashMap) this.second).size() + "=[";
                        text = support.collections.Collections2.joinToString((Collection) entries, ", ", prefix, "]", ActionFunction.ENTRY_FORMAT, 24);
                    }
                    return text;
                }
            // Terms run from the highest degree down and zero coefficients are skipped. A
            // coefficient of 1 is printed only for the constant term, so [1, 0, 3, 1] prints x^3 +
            // 3x + 1.
            case 23:
                {
                    StringBuilder result = new StringBuilder(getDegree() * 8);
                    for (int degree = getDegree(); degree >= 0; degree--) {
                        int coefficient = getCoefficient(degree);
                        if (coefficient != 0) {
                            if (coefficient < 0) {
                                result.append(" - ");
                                coefficient = -coefficient;
                            } else {
                                if (result.length() > 0) {
                                    result.append(" + ");
                                }
                            }
                            if (degree == 0 || coefficient != 1) {
                                result.append(coefficient);
                            }
                            if (degree != 0) {
                                if (degree == 1) {
                                    result.append('x');
                                } else {
                                    result.append("x^");
                                    result.append(degree);
                                }
                            }
                        }
                    }
                    return result.toString();
                }
            default:
                return super.toString();
        }
    }

    /**
     * Estimates the module size from two finder pattern centres by measuring the black-white-black
     * run through each one along the line joining them. A NaN from one side, meaning that scan did
     * not finish its run, is handled by using the other side alone.
     */
    public float computeModuleSize(com.google.zxing.ResultPoint pattern1, com.google.zxing.ResultPoint pattern2) {
        int x1 = (int) pattern1.getX();
        int y1 = (int) pattern1.getY();
        int x2 = (int) pattern2.getX();
        int y2 = (int) pattern2.getY();
        float moduleSize1 = measureSpan(x1, y1, x2, y2);
        float moduleSize2 = measureSpan((int) pattern2.getX(), y2, (int) pattern1.getX(), y1);
        if (Float.isNaN(moduleSize1)) {
            return moduleSize2 / 7.0f;
        }
        if (Float.isNaN(moduleSize2)) {
            return moduleSize1 / 7.0f;
        }
        // Average them, and divide by 7 since we've counted the width of 3 black modules,
        // and 1 white and 1 black module on either side. Ergo, divide sum by 14.
        return (moduleSize1 + moduleSize2) / 14.0f;
    }

    @Override
    public pages.PageStream getPageStream() {
        return (pages.PageStream) this.second;
    }

    /**
     * Dismisses the dialog before anything else. Settings are reloaded and a toast shown only
     * while the owning activity is not finishing.
     */
    public void onEvent(app.files2.Message2 event) {
        ((app.model.tse.AlertDialog) this.first).dismiss();
        Activity owner = (CreditsActivity) ((app.dialogs.DialogDismissListener) this.second).owner;
        int state = CreditsActivity.dialogState;
        if (!owner.isFinishing()) {
            app.settings3.SettingKey.reload();
            app.ui.helpers.AppUtils.showMessageToast(owner, event, 0);
        }
    }

    /**
     * Encodes {@code toEncode}, which must consist of dataBytes bytes, and then appends
     * {@code ecBytes} error correction bytes to the end of {@code toEncode}. ({@code toEncode} must
     * therefore be large enough not to fill it, and must in fact have a length of
     * {@code dataBytes + ecBytes}).
     *
     * @param toEncode codewords to encode, plus extra space to write ECC at end
     * @param ecBytes  the number of error correction bytes to append
     * @throws IllegalArgumentException if error correction bytes is not "reasonable" for the RS code
     */
    public void encodeReedSolomon(int[] toEncode, int ecBytes) {
        app.reedsolomon.GaloisField field = (app.reedsolomon.GaloisField) first;

        // Both parts must be non-empty: for a 10-word array and ecBytes 4, the first 6 words are
        // data and the last 4 receive the remainder.
        if (ecBytes == 0) {
            throw new IllegalArgumentException("No error correction bytes");
        }
        final int dataBytes = toEncode.length - ecBytes;
        if (dataBytes <= 0) {
            throw new IllegalArgumentException("No data bytes provided");
        }

        // Missing generators are built in order. Generator d is generator d - 1 times (x +
        // alpha^(d - 1 + generatorBase)), taken from the field's exponent table, and each is kept
        // for later calls.
        final ArrayList<app.reedsolomon.Polynomial> generators = (ArrayList<app.reedsolomon.Polynomial>) this.second;
        // Build up the generator polynomial iteratively
        if (ecBytes >= generators.size()) {
            app.reedsolomon.Polynomial lastGenerator = (app.reedsolomon.Polynomial) logging.ExceptionLogger.fromEnd(generators, 1);
            for (int d = generators.size(); d <= ecBytes; d++) {
                app.reedsolomon.Polynomial nextGenerator = lastGenerator.multiply(
                        new app.reedsolomon.Polynomial(field, new int[]{1, field.expTable[d - 1 + field.generatorBase]})
                );
                generators.add(nextGenerator);
                lastGenerator = nextGenerator;
            }
        }
        app.reedsolomon.Polynomial generator = generators.get(ecBytes);

        int[] infoCopy = new int[dataBytes];
        System.arraycopy(toEncode, 0, infoCopy, 0, dataBytes);

        if (infoCopy.length == 0) {
            throw new IllegalArgumentException();
        }
        int firstNonZero = 0;
        // Leading zero data words are dropped to form the data polynomial, and all-zero data
        // becomes [0].
        while (firstNonZero < infoCopy.length && infoCopy[firstNonZero] == 0) {
            firstNonZero++;
        }
        if (firstNonZero == infoCopy.length) {
            infoCopy = new int[]{0};
        } else {
            int[] coefficients = new int[infoCopy.length - firstNonZero];
            System.arraycopy(infoCopy, firstNonZero, coefficients, 0, coefficients.length);
            infoCopy = coefficients;
        }

        if (ecBytes < 0) {throw new IllegalArgumentException();}

        // Copying into a longer array with ecBytes trailing zeros multiplies the data polynomial
        // by x^ecBytes before the division.
        int[] destAuper = new int[infoCopy.length + ecBytes];
        for (int i = 0, destAuperAupersize = infoCopy.length; i < destAuperAupersize; i++) {
            int coefficient = infoCopy[i];
            destAuper[i] = field.multiply(coefficient, 1);
        }

        int[] coefficients = destAuper;
        app.reedsolomon.Polynomial info = new app.reedsolomon.Polynomial(field, coefficients);

        if (!field.equals(generator.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        if (generator.isZero()) {
            throw new IllegalArgumentException("Divide by 0");
        }

        app.reedsolomon.Polynomial quotient = field.zero;
        app.reedsolomon.Polynomial remainder = info;

        int denominatorLeadingTerm = generator.getCoefficient(generator.degree());
        int inverseDenominatorLeadingTerm = field.inverse(denominatorLeadingTerm);

        // Long division by the generator: each step cancels the remainder's leading term, and only
        // the remainder is written out.
        while (
                remainder.degree() >= generator.degree() &&
                        !remainder.isZero()
        ) {
            int degreeDifference = remainder.degree() - generator.degree();
            int scale = field.multiply(remainder.getCoefficient(remainder.degree()), inverseDenominatorLeadingTerm);
            app.reedsolomon.Polynomial term = generator.multiplyByMonomial(degreeDifference, scale);
            app.reedsolomon.Polynomial iterationQuotient = field.buildMonomial(degreeDifference, scale);
            quotient = quotient.addOrSubtract(iterationQuotient);
            remainder = remainder.addOrSubtract(term);
        }

        app.reedsolomon.Polynomial m = remainder;

        int[] coeffients = m.coefficients;
        // A remainder shorter than ecBytes is right-aligned. With ecBytes 4 and a 3-word
        // remainder, toEncode[dataBytes] is set to 0 and the remainder fills the last three slots.
        int zeroCount = ecBytes - coeffients.length;

        int padding = zeroCount;
        for (int i = 0; i < padding; ++i) {
            toEncode[dataBytes + i] = 0;
        }

        System.arraycopy(coeffients, 0, toEncode, dataBytes + zeroCount, coeffients.length);
    }

    /**
     * Walks from one point towards another and measures how far the colour runs reach: state 0
     * scans black, state 1 white, and state 2 black again. It returns the distance from the start
     * to the pixel where state 2 ends. If the walk ends while still in state 2, the distance to
     * the end point is used; ending in state 0 or 1 gives NaN.
     */
    public float measureLineLength(int fromX, int fromY, int toX, int toY) {
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (steep) {
            int temp = fromX;
            fromX = fromY;
            fromY = temp;
            temp = toX;
            toX = toY;
            toY = temp;
        }

        int dX = Math.abs(toX - fromX);
        int dY = Math.abs(toY - fromY);

        int startX = fromX;
        int startY = fromY;
        int error = -dX / 2;
        int stepX = fromX < toX ? 1 : -1;
        int stepY = fromY < toY ? 1 : -1;
        // Extending toX by one step makes the end pixel itself part of the walk.
        toX += stepX;

        // In black pixels, looking for white, first or second time.
        int staze = 0;
        double length;
        while (fromX != toX) {
            int realX = steep ? fromY : fromX;
            int realY = steep ? fromX : fromY;

            // Does current pixel mean we have moved white to black or vice versa?
            // Scanning black in state 0,2 and white in state 1, so if we find the wrong
            // color, advance to next state or end if we are in state 2 already.
            if ((staze == 1) == ((com.google.zxing.common.BitMatrix) this.first).get(realX, realY)) {
                if (staze == 2) {
                    int diffX = fromX - startX;
                    int diffY = fromY - startY;
                    length = Math.sqrt((diffY * diffY + diffX * diffX));
                    return (float) length;
                }
                staze++;
            }

            error += dY;
            if (error > 0) {
                if (fromY == toY) {
                    break;
                }
                fromY += stepY;
                error -= dX;
            }
            fromX += stepX;
        }
        if (staze == 2) {
            int diffX = toX - startX;
            int diffY = toY - startY;
            length = Math.sqrt((diffY * diffY + diffX * diffX));
        } else {
            length = Float.NaN;
        }
        return (float) length;
    }

    /**
     * Measures the finder run through the start point in both directions: once towards to, and
     * once along the mirrored line away from it, clipped at the image border. The two measurements
     * share the start pixel, so 1 is subtracted from their sum.
     */
    public float measureSpan(int fromX, int fromY, int toX, int toY) {
        com.google.zxing.common.BitMatrix matrix = (com.google.zxing.common.BitMatrix) this.first;
        float finderWidth1 = measureLineLength(fromX, fromY, toX, toY);

        float mirrorScaleX = 1f;
        int otherToX = fromX - (toX - fromX);
        // When the mirror leaves the image, the line is shortened proportionally. From x = 4
        // towards x = 14 the mirror end is -6, so it is cut to x = 0 and the y offset is scaled by
        // 4 / 10 = 0.4.
        if (otherToX < 0) {
            mirrorScaleX = fromX / (float) (fromX - otherToX);
            otherToX = 0;
        } else if (otherToX >= matrix.getWidth()) {
            mirrorScaleX = (matrix.getWidth() - 1 - fromX) / (float) (otherToX - fromX);
            otherToX = matrix.getWidth() - 1;
        }

        // The mirrored y uses the x scale. If it still leaves the image, the x end is shortened
        // again by the y scale at the next step.
        int aux = (int) (fromY - (toY - fromY) * mirrorScaleX);
        float mirrorScaleY;
        int otherToY = 0;
        if (aux < 0) {
            mirrorScaleY = fromY / (float) (fromY - aux);
        } else if (aux >= matrix.getHeight()) {
            mirrorScaleY = (matrix.getHeight() - 1 - fromY) / (float) (aux - fromY);
            otherToY = matrix.getHeight() - 1;
        } else {
            otherToY = aux;
            mirrorScaleY = 1f;
        }

        otherToX = (int) ((otherToX - fromX) * mirrorScaleY + fromX);

        float finderWidth2 = measureLineLength(fromX, fromY, otherToX, otherToY);

        return finderWidth1 + finderWidth2 - 1f;
    }

    /**
     * Attempts to locate an alignment pattern in a limited region of the image, which is
     * guessed to contain it.
     *
     * @param overallEstModuleSize estimated module size so far
     * @param estAlignmentX        x coordinate of center of area probably containing alignment pattern
     * @param estAlignmentY        y coordinate of above
     * @return {@link alignment.AlignmentPattern} if found
     * @throws detector.NotFoundException if no pattern was found
     */
    public alignment.AlignmentPattern findFinderPattern(
            float overallEstModuleSize, int estAlignmentX, int estAlignmentY, float rectangularity)
            throws detector.NotFoundException {
        // Look for an alignment pattern (3 modules in size) around where it
        // should be
        int allowance = (int) (rectangularity * overallEstModuleSize);
        // The search box is the estimate plus or minus allowance, clipped to the image. It must
        // span at least three modules in each direction, or no pattern can fit.
        int alignmentAreaLeftX = Math.max(0, estAlignmentX - allowance);
        com.google.zxing.common.BitMatrix image = (com.google.zxing.common.BitMatrix) this.first;
        int alignmentAreaWidth = Math.min(image.getWidth() - 1, estAlignmentX + allowance) - alignmentAreaLeftX;
        float minimumSize = 3.0f * overallEstModuleSize;
        if (alignmentAreaWidth < minimumSize) {
            throw detector.NotFoundException.INSTANCE;
        }
        int alignmentAreaTopY = Math.max(0, estAlignmentY - allowance);
        int alignmentAreaHeight = Math.min(image.getHeight() - 1, estAlignmentY + allowance) - alignmentAreaTopY;
        if (alignmentAreaHeight < minimumSize) {
            throw detector.NotFoundException.INSTANCE;
        }

        com.google.zxing.common.BitMatrix matrix;
        alignment.AlignmentFinder alignmentFinder =
                new alignment.AlignmentFinder(
                        matrix = (com.google.zxing.common.BitMatrix) this.first,
                        alignmentAreaLeftX,
                        alignmentAreaTopY,
                        alignmentAreaWidth,
                        alignmentAreaHeight,
                        overallEstModuleSize,
                        (com.google.zxing.ResultPointCallback) this.second);
        int width = alignmentFinder.width;
        int startX = alignmentFinder.startX;
        int maxX = width + startX;
        int height = alignmentFinder.height;
        int middleY = height / 2 + alignmentFinder.startY;
        int[] stateCount = new int[3];
        // Rows are tried from the middle outwards: middle, middle - 1, middle + 1, middle - 2 and
        // so on.
        for (int iGen = 0; iGen < height; iGen++) {
            // Search from middle outwards
            int y = ((iGen & 0x01) == 0 ? (iGen + 1) / 2 : -((iGen + 1) / 2)) + middleY;
            stateCount[0] = 0;
            stateCount[1] = 0;
            stateCount[2] = 0;

            // Skip white pixels until the first black one
            int x;
            for (x = startX; x < maxX && !matrix.get(x, y); x++) {
            }
            // stateCount holds white, black and white run lengths. After a failed check at a new
            // black run, the last white run becomes the first and counting restarts in the black
            // state.
            int currentState = 0;
            for (; x < maxX; x++) {
                if (matrix.get(x, y)) {
                    // Black pixel
                    if (currentState == 1) { // Counting black pixels
                        stateCount[1]++;
                    } else if (currentState == 2) { // A winner?
                        if (alignmentFinder.foundPatternCross(stateCount)) { // Yes
                            alignment.AlignmentPattern confirmed = alignmentFinder.handlePossibleCenter(y, stateCount, x);
                            if (confirmed != null) {
                                return confirmed;
                            }
                        }
                        stateCount[0] = stateCount[2];
                        stateCount[1] = 1;
                        stateCount[2] = 0;
                        currentState = 1;
                    } else {
                        stateCount[++currentState]++;
                    }
                } else { // White pixel
                    if (currentState == 1) { // Counting black pixels
                        currentState++;
                    }
                    stateCount[currentState]++;
                }
            }
            // A run that ends at the box edge is still checked, with maxX as its end position.
            if (alignmentFinder.foundPatternCross(stateCount)) {
                alignment.AlignmentPattern confirmed = alignmentFinder.handlePossibleCenter(y, stateCount, maxX);
                if (confirmed != null) {
                    return confirmed;
                }
            }
        }

        // Nothing was confirmed; fall back to the first candidate, if any
        ArrayList possibleCenters = alignmentFinder.possibleCenters;
        if (possibleCenters.isEmpty()) {
            throw detector.NotFoundException.INSTANCE;
        }
        return (alignment.AlignmentPattern) possibleCenters.get(0);
    }

    /**
     * Kind 9 Reed-Solomon encoder: first holds the field and second the generator cache. The cache
     * is seeded with the constant polynomial 1, so index d always holds the generator of degree d.
     */
    public TypedHolder(app.reedsolomon.GaloisField field) {
        this.kind = 9;
        this.first = field;

        ArrayList<app.reedsolomon.Polynomial> al = new ArrayList<app.reedsolomon.Polynomial>();
        this.second = al;
        al.add(new app.reedsolomon.Polynomial(field, new int[]{1}));
    }

    /**
     * Kind 23 polynomial over the 929 field, with coefficients highest degree first. Leading zeros
     * are stripped so the first entry is non-zero except in the zero polynomial: [0, 0, 5, 1]
     * becomes [5, 1] and [0, 0] becomes [0]. An empty array throws. An array without a leading
     * zero is stored as given.
     */
    public TypedHolder(app.galois.GaloisField929 field, int[] coefficients) {
        this.kind = 23;
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.first = field;
        int coefficientsLength = coefficients.length;
        if (coefficientsLength > 1 && coefficients[0] == 0) {
            // Leading term must be non-zero for anything except the constant polynomial "0"
            int firstNonZero = 1;
            while (firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == coefficientsLength) {
                this.second = new int[]{0};
            } else {
                int[] trimmed = new int[coefficientsLength - firstNonZero];
                this.second = trimmed;
                System.arraycopy(coefficients,
                        firstNonZero,
                        trimmed,
                        0,
                        trimmed.length);
            }
        } else {
            this.second = coefficients;
        }
    }

    /**
     * Kind 6: the snapshot goes into second and first stays null.
     */
    public TypedHolder(androidx.constraintlayout.solver.PriorityGoalRow snapshot) {
        this.kind = 6;
        this.second = snapshot;
    }

    /**
     * Kind 14 also builds a RectangleDetector for the image into second, which can throw
     * NotFoundException. Every other kind only stores the image in first.
     */
    public TypedHolder(com.google.zxing.common.BitMatrix image, int kind) throws detector.NotFoundException {
        this.kind = kind;
        switch (kind) {
            case 14:
                first = image;
                second = new rect.RectangleDetector(image);
                return;
            default:
                first = image;
                return;
        }
    }

    /**
     * Kind 20 sets up the cache used by cacheResult: first is its default Pair(0L, null) and
     * second the insertion-ordered map. Any other kind gets an empty list in second, as addEntry
     * and sumWeights expect.
     */
    public TypedHolder(int kind) {
        this.kind = kind;
        switch (kind) {
            case 20:
                first = new util.pair.Pair(0L, null);
                second = new LinkedHashMap<>();
                return;
            default:
                first = null;
                second = new ArrayList<>();
                return;
        }
    }

    /**
     * Kind 16 payment callback: the command is held through a WeakReference so this holder does
     * not keep it reachable, and the receipt is held directly.
     */
    public TypedHolder(app.cashbox.dialog.ReceiptPaymentCommand command, app.receipt.Receipt receipt) {
        this.kind = 16;
        this.first = new WeakReference<>(command);
        this.second = receipt;
    }

    /**
     * Kind 3 holds either a view Animation in first or, from the other constructor, an AnimatorSet
     * in second; the other slot is null.
     */
    public TypedHolder(Animation animation) {
        this.kind = 3;
        this.first = animation;
        this.second = null;
    }

    public TypedHolder(Animator animator) {
        this.kind = 3;
        this.first = null;
        AnimatorSet set = new AnimatorSet();
        this.second = set;
        set.play(animator);
    }

    /**
     * Kind 4: attaches an emoji text watcher to the EditText and installs a shared Editable
     * factory. The factory is created once under EditableFactory.LOCK with a second null check
     * inside, so concurrent first uses build only one. Failure to find the DynamicLayout watcher
     * class is ignored, and the factory is still installed.
     */
    public TypedHolder(EditText editText) {
        this.kind = 4;
        this.first = editText;
        emoji.EmojiTextWatcher watcher = new emoji.EmojiTextWatcher(editText);
        this.second = watcher;
        editText.addTextChangedListener(watcher);
        if (emoji.EditableFactory.instance == null) {
            Object lock = emoji.EditableFactory.LOCK;
            synchronized (lock) {
                if (emoji.EditableFactory.instance == null) {
                    emoji.EditableFactory factory = new emoji.EditableFactory();
                    try {
                        emoji.EditableFactory.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false,
                                emoji.EditableFactory.class.getClassLoader());
                    } catch (Throwable ignored) {
                    }
                    emoji.EditableFactory.instance = factory;
                }
            }
        }
        editText.setEditableFactory(emoji.EditableFactory.instance);
    }

    public void onResult(app.files2.Message2 message) {
        showCredits(message);
    }

    /**
     * Sets the message of the dialog in first to the text CreditsActivity builds from the received
     * data and the owning activity in second.
     */
    public void showCredits(app.files2.Message2 publicData) {
        ((app.model.tse.AlertDialog) this.first).setMessage(CreditsActivity.buildInfoText((CreditsActivity) ((app.dialogs.DialogDismissListener) this.second).owner, publicData));
    }

    /**
     * Reads a String by its SID: standard strings first, then the font's own String Index.
     *
     * @param index The SID index value.
     * @return The SID string value.
     * @throws IOException If the index is negative.
     */
    public String readStandardString(int index) throws IOException {
        if (index < 0)
            throw new IOException("Invalid negative index when reading a string");
        // SIDs 0 to 390 are the standard strings; from 391 on they index the font's own strings in
        // first, so 391 reads strings[0]. An index past the end, or a missing string array,
        // returns text built from the index instead of failing.
        if (index <= 390) {
            return com.tom_roush.fontbox.cff.CFFStandardString.getName(index);
        }
        String[] strings = (String[]) first;
        if (strings != null) {
            int customIndex = index - 391;
            if (customIndex < strings.length) {
                return strings[customIndex];
            }
        }
        return logging.ExceptionLogger.concat(index, "SID");
    }

    /**
     * Reads a supplement table: a count byte, then for each entry a one-byte code and a two-byte
     * SID. Each SID is resolved through readStandardString and registered on the font under its
     * code, and the entries are also kept in font.supplements in read order.
     */
    public void readCharset(CffInputStream charsetData, AccessMode font) throws IOException {
        font.supplements = new AccessToken[charsetData.readUnsignedByte()];
        for (int i = 0; i < font.supplements.length; i++) {
            AccessToken charsetEntry = new AccessToken(0);
            charsetEntry.code = charsetData.readUnsignedByte();
            readStandardString(charsetEntry.sid = charsetData.readCard16());
            font.supplements[i] = charsetEntry;
            font.addSupplement(charsetEntry.code, readStandardString(charsetEntry.sid));
        }
    }

    /**
     * The cast to T is erased, so the throwable is thrown unchanged, even when checked, without
     * callers declaring it. The RuntimeException return type only lets callers write throw
     * sneakyThrow(t) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
