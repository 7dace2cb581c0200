/*
 * Wraps a value so that java.util.Formatter can render it through a ValueRenderer, applying the
 * Formattable flags, width and precision. formatTo expands a collection into delimited items when
 * ListStyle.delimiters is set, and otherwise formats the whole value. formatValue renders each
 * piece, then truncates it, changes its case and pads it.
 */
package app.log3;

import lists.ListStyle;
import logapi.ValueRenderer;
import java.util.Collection;
import java.util.Formattable;
import java.util.Formatter;
import java.util.Locale;
import java.util.Objects;
import base.Result2;

public final class FormattableValue implements Formattable {

    public final Object value;
    public final ValueRenderer renderer;
    public final IntLeveler leveler;
    public final int index;
    public final String fmt;

    public FormattableValue(final IntLeveler leveler, final int index, final String fmt, final ValueRenderer renderer, final Object value) {
        this.leveler = leveler;
        this.index = index;
        this.fmt = fmt;
        this.renderer = renderer;
        this.value = value;
    }

    @Override
    public void formatTo(final Formatter formatter, final int flags, final int width, final int precision) {
        final Object value = this.value;
        Collection<?> list = (value instanceof Collection) ? (Collection<?>) value : null;
        if (list != null) {
            formatter.locale();
            // Start, end and separator used when the value is a collection.
            final Result2 lf = ListStyle.delimiters;
            // When delimiters is null, a collection falls through and is rendered as one value
            // with a null index.
            if (lf != null) {
                final String start = (String) lf.first;
                final String finish = (String) lf.second;
                final String separator = (String) lf.third;
                // start, separator and finish are passed to format as format strings, so any '%'
                // in them is interpreted by the Formatter.
                formatter.format(start);
                int index = 0;
                for (final Object item : list) {
                    if (index > 0) formatter.format(separator);
                    // index is the item's position in the collection and is separate from the
                    // field this.index that is also handed to the renderer.
                    formatValue(item, formatter, flags, width, precision, index);
                    index++;
                }
                formatter.format(finish);
                return;
            }
        }
        formatValue(value, formatter, flags, width, precision, null);
    }

    @Override
    public String toString() {
        // Returns the value's own text, or "null" when the value or its toString result is null.
        final Object noValue = this.value;
        if (noValue != null) {
            final String text = noValue.toString();
            if (text != null) {
                return text;
            }
        }
        return "null";
    }

    public void formatValue(final Object value, final Formatter formatter, final int flags, final int width, final int precision, final Integer index) {
        String input;
        // Bit 4 is FormattableFlags.ALTERNATE ('#'). It is passed to the renderer and selects
        // lower case when UPPERCASE is also set.
        final boolean isLower = (flags & 4) == 4;
        final Locale locale = formatter.locale();
        String text = null;
        if (value != null) {
            try {
                // A throwing renderer and a null result both end up as the text "null". A null
                // value is never passed to the renderer.
                text = renderer.render(locale, leveler, this.index, fmt, value, isLower, index);
            } catch (Throwable ignored) {
                Objects.toString(renderer);
            }
        }
        if (text == null) text = "null";
        // Example: precision 5 with text "abcdefg" keeps "abcd", which the helper combines with
        // "*". Text exactly as long as the precision is cut as well.
        input = (precision != -1 && text.length() >= precision) ?
                aavax.xml.stream.a_2.h(text.substring(0, precision - 1), "*") :
                text;
        // Bit 2 is FormattableFlags.UPPERCASE, so %S upper-cases and %#S lower-cases, using the
        // formatter's locale.
        input = ((flags & 2) == 2) ?
                isLower ? input.toLowerCase(locale) : input.toUpperCase(locale) :
                input;
        final StringBuilder builder = new StringBuilder(input);
        final int curLen = builder.length();
        // Bit 1 is LEFT_JUSTIFY. Width 6 with "ab" gives "ab    " when the flag is set and "
        // ab" when it is not.
        if (curLen < width) {
            final boolean alignLeft = (flags & 1) == 1;
            final int spaces = width - curLen;
            for (int i = 0; i < spaces; i++) {
                if (alignLeft) {
                    builder.append(' ');
                    continue;
                }
                builder.insert(0, ' ');
            }
        }
        // The final text goes through "%s", so a '%' inside rendered values is written literally.
        formatter.format("%s", builder.toString());
    }
}
