package a;

import java.util.Arrays;

import ac.DateTimeFormatter;
import ac.x_2;
import datetime.DateTimeFieldType;
import dateformat.DateFormatter;
import time.Clock;
import time.DateTime;
import vb.e_2;

/**
 * Builds date-time formatters beyond a plain pattern: a pattern followed by a variable number of
 * fraction-of-second digits (v), or a parser that tries several patterns in turn (o). u0 gives the
 * formatter.
 */
public final class a_2 {

    /** What the builder was made for; 1 is a formatter builder. */
    public final int kind;
    private final StringBuilder pattern = new StringBuilder();
    private int minFractionDigits = -1;
    private int maxFractionDigits = -1;
    private x_2[] parsers;

    public a_2(int kind) {
        this.kind = kind;
    }

    /** Appends the fields of a pattern (SimpleDateFormat syntax). */
    public a_2 appendPattern(String text) {
        pattern.append(text);
        return this;
    }

    /** Appends a decimal field of minDigits to maxDigits digits; only the fraction of second (e_2.P). */
    public a_2 v(DateTimeFieldType fieldType, int minDigits, int maxDigits) {
        if (fieldType != e_2.P) {
            throw new IllegalArgumentException("Unsupported field: " + fieldType);
        }
        minFractionDigits = Math.max(minDigits, 1);
        maxFractionDigits = Math.max(maxDigits, minFractionDigits);
        return this;
    }

    /** Makes the formatter a parser that tries each of these in turn. */
    public a_2 o(x_2[] alternatives) {
        parsers = alternatives.clone();
        return this;
    }

    /** The formatter built so far. */
    public DateTimeFormatter u0() {
        if (parsers != null) {
            DateTimeFormatter[] formatters = new DateTimeFormatter[parsers.length];
            for (int i = 0; i < parsers.length; i++) {
                formatters[i] = parsers[i].parser;
            }
            return new AlternativesParser(formatters, null);
        }
        if (minFractionDigits > 0) {
            return new FractionFormatter(pattern.toString(), null, minFractionDigits, maxFractionDigits);
        }
        return new DateTimeFormatter(pattern.toString(), null);
    }

    /** A pattern followed by the fraction of the second, in minDigits to maxDigits digits. */
    static final class FractionFormatter extends DateTimeFormatter {
        private final int minDigits;
        private final int maxDigits;

        FractionFormatter(String pattern, Clock zone, int minDigits, int maxDigits) {
            super(pattern, zone);
            this.minDigits = minDigits;
            this.maxDigits = maxDigits;
        }

        @Override
        public String format(DateTime dateTime) {
            StringBuilder digits = new StringBuilder(String.format("%03d", Math.floorMod(dateTime.millis, 1000L)));
            while (digits.length() < maxDigits) {
                digits.append('0');
            }
            digits.setLength(maxDigits);
            // trailing zeros are left out, down to minDigits
            int length = digits.length();
            while (length > minDigits && digits.charAt(length - 1) == '0') {
                length--;
            }
            return super.format(dateTime) + digits.substring(0, length);
        }

        @Override
        public DateTime parse(String text) {
            String value = text.trim();
            int end = value.length();
            int start = end;
            while (start > 0 && Character.isDigit(value.charAt(start - 1))) {
                start--;
            }
            int count = end - start;
            if (count < minDigits || count > maxDigits) {
                throw new IllegalArgumentException("Invalid format: \"" + text + "\"");
            }
            String fraction = (value.substring(start) + "00").substring(0, 3);
            return super.parse(value.substring(0, start)).plusMillis(Long.parseLong(fraction));
        }

        @Override
        public DateTimeFormatter h(Clock newZone) {
            return new FractionFormatter(pattern, newZone, minDigits, maxDigits);
        }

        @Override
        public DateFormatter withZone(Clock newZone) {
            return h(newZone);
        }
    }

    /** Parses with the first of several formatters that accepts the text; it prints nothing. */
    static final class AlternativesParser extends DateTimeFormatter {
        private final DateTimeFormatter[] formatters;

        AlternativesParser(DateTimeFormatter[] formatters, Clock zone) {
            super(formatters.length > 0 ? formatters[0].pattern : "", zone);
            this.formatters = formatters;
        }

        @Override
        public DateTime parse(String text) {
            IllegalArgumentException failure = new IllegalArgumentException("Invalid format: \"" + text + "\"");
            for (DateTimeFormatter formatter : formatters) {
                try {
                    return (zone != null ? formatter.h(zone) : formatter).parse(text);
                } catch (IllegalArgumentException e) {
                    failure.addSuppressed(e);
                }
            }
            throw failure;
        }

        @Override
        public String format(DateTime dateTime) {
            throw new UnsupportedOperationException("Printing not supported: " + Arrays.toString(formatters));
        }

        @Override
        public DateTimeFormatter h(Clock newZone) {
            return new AlternativesParser(formatters, newZone);
        }

        @Override
        public DateFormatter withZone(Clock newZone) {
            return h(newZone);
        }
    }
}
