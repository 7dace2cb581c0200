package app.log2;

import java.util.Arrays;
import java.util.Locale;

import app.dispatch.ActionFunction;
import logging.LevelFilter;
import logging.ValueRenderer;

/**
 * Renders a primitive array log argument (byte[], int[] or char[]) as its elements, e.g.
 * "[1, 2, 3]", instead of the array's identity. converter is the conversion registered for the
 * array type; any other value is rendered with String.valueOf.
 */
public final class ArrayStringFormatter implements ValueRenderer {
    public final ActionFunction converter;

    public ArrayStringFormatter(ActionFunction converter) {
        this.converter = converter;
    }

    @Override
    public final String format(Locale locale, LevelFilter filter, int index, String format, Object value, boolean lowerCase, Integer width) {
        if (value instanceof byte[]) {
            return Arrays.toString((byte[]) value);
        }
        if (value instanceof int[]) {
            return Arrays.toString((int[]) value);
        }
        if (value instanceof char[]) {
            return Arrays.toString((char[]) value);
        }
        return String.valueOf(value);
    }
}
